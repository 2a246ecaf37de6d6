package ai.ixnevio.core.facade;

/**
 * Interface for the code formatter.
 */
public interface Formatter {

	/**
	 * Formats the code of the specified unformatted string and returns the formatted result.
	 *
	 * @param unformatted The unformatted string representing the code to be formatted.
	 * @return The formatted string of the code.
	 */
	String formatCode(String unformatted);

}

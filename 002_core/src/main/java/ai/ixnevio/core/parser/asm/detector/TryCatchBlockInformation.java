package ai.ixnevio.core.parser.asm.detector;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * One catch handler range in a method; entries sharing start, end and handler are merged into one
 * with several exception types.
 */
@Data
public class TryCatchBlockInformation {

	/**
	 * The ID of the try-block
	 */
	private final int id;

	/**
	 * The exceptions we catch
	 */
	private final List<String> catchExceptions;

	/**
	 * The start instruction index
	 */
	private final int startIndex;

	/**
	 * End (non-inclusive) instruction index
	 */
	private final int endIndex;

	/**
	 * The handler instruction index
	 */
	private final int handlerIndex;
	
	/**
	 * Line number of the try-block start
	 */
	private final int tryBlockStartLineNumber;
	
	/**
	 * Line number found for the end label of the range.
	 */
	private final int tryBlockEndLineNumber;
	
	/**
	 * Line number found for the handler label.
	 */
	private final int tryBlockHandlerLineNumber;

	public TryCatchBlockInformation(int id, int startIndex, int endIndex, int handlerIndex, String catchException, int tryBlockStartLineNumber, int tryBlockEndLineNumber, int tryBlockHandlerLineNumber) {
		this.id = id;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.handlerIndex = handlerIndex;
		// Mutable copy seeded with the first type so later entries for the same range can be
		// appended.
		this.catchExceptions = new ArrayList<>(List.of(catchException));
		this.tryBlockStartLineNumber = tryBlockStartLineNumber;
		this.tryBlockEndLineNumber = tryBlockEndLineNumber;
		this.tryBlockHandlerLineNumber = tryBlockHandlerLineNumber;
	}

	/**
	 * Half-open range: with start 3 and end 7, indices 3 to 6 are covered and 7 is not.
	 */
	public boolean covers(int index) {
		return index >= startIndex && index < endIndex;
	}

	public void addCatchException(String catchException) {
		this.catchExceptions.add(catchException);
	}

}

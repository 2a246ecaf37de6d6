/*
 * Holds string constants shared by the extractors: keys for the expected result, the message and
 * the uuid handling, the "{}" scope marker, and the java.lang package name.
 */
package ai.ixnevio.core.extractor;

import lombok.experimental.UtilityClass;

@UtilityClass
public class ExtractorConstants {
	public static final String EXPECTED_RESULT = "expectedResult";
	public static final String UNIQUE_UUID = "uniqueUuid";
	public static final String MESSAGE_PARAMETER = "message";
	public static final String UNIQUE_UUID_RECALCULATING = "uniqueRUuid";
	public static final String SCOPE = "{}";
	public static final String JAVA_LANG_PACKAGE = "java.lang";

}

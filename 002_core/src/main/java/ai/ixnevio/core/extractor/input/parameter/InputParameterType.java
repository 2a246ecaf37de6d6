/*
 * Kinds of InputParameter; INPUT and STATIC change how InputParameter fills suggested values.
 */
package ai.ixnevio.core.extractor.input.parameter;

public enum InputParameterType {
	CONSTRUCTOR,
	INTERNAL,
	INPUT, 
	LOCAL_VARIABLE,
	FIELD_ACCESS,
	STATIC, 
	FIELD,
	FIELD_WITH_AUTOWIRED,
	STATE_VERIFICATION_PARAMETER,
	STATE_VERIFICATION_FIELD,
	RESULT,
	STATIC_FACTORY_METHOD
}

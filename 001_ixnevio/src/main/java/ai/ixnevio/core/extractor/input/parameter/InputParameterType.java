/*
 * Kinds of input parameter, whose declaration order drives sorting by the type comparator.
 */
package ai.ixnevio.core.extractor.input.parameter;

public enum InputParameterType {
    CONSTRUCTOR,
    STATIC_FACTORY_METHOD,
    INPUT,
    INTERNAL,
    FIELD,
    STATIC,
    LOCAL_VARIABLE,
    FIELD_ACCESS,
    RESULT,
    STATE_VERIFICATION_PARAMETER,
    STATE_VERIFICATION_FIELD
}

/*
 * Builds InputParameter objects through four overloads that differ only in which optional part is
 * set: a method exercised, a field access, an original value uuid, or none of them. Every optional
 * slot not covered by the chosen overload is passed as null. A parameter built here therefore
 * carries at most one of a method exercised and a field access.
 */
package ai.ixnevio.core.input.translator.internal.creator.inputparameter;

import ai.ixnevio.core.extractor.input.exercised.FieldAccess;
import ai.ixnevio.core.extractor.input.exercised.MethodExercised;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.value.Value;

import com.google.inject.Singleton;

@Singleton
public class InputParameterCreatorFactory {

    /**
     * The method exercised goes in the third constructor slot; the original uuid and field access
     * stay null.
     */
    public InputParameter createInputParameter(final String name,
                                               final InputParameterType type,
                                               final MethodExercised me,
                                               final Value value) {
        return new InputParameter(type, name, me, value, null, null);
    }

    /**
     * The field access goes in the last constructor slot, and the method exercised is left null.
     */
    public InputParameter createInputParameter(final String name,
                                               final InputParameterType type,
                                               final FieldAccess fa,
                                               final Value value) {
        return new InputParameter(type, name, null, value, null, fa);
    }

    /**
     * Plain parameter holding only a name, a kind and a value.
     */
    public InputParameter createInputParameter(final String name,
                                               final InputParameterType type,
                                               final Value value) {
        return new InputParameter(type, name, null, value, null, null);
    }

    /**
     * Sets the original value uuid, which the state verification path fills with the entry's name.
     */
    public InputParameter createInputParameter(final String name,
                                               final InputParameterType type,
                                               final Value value,
                                               final String originalValueUuid) {
        return new InputParameter(type, name, null, value, originalValueUuid, null);
    }

}

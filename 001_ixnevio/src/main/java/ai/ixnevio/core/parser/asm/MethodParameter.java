/*
 * Holds one method parameter: its name, variable name, declared and generic type, a stack value,
 * its annotations and a dynamic-call flag. All fields are final and set only by the constructors.
 * Lombok's @Data supplies getters, equals and hashCode, while toString is written by hand.
 */
package ai.ixnevio.core.parser.asm;

import ai.ixnevio.core.parser.asm.analyzer.annotation.AnnotationInformation;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;

import java.util.List;

import lombok.Data;

@Data
public class MethodParameter {

    private final String name;
    private final String variableName;
    private final StackValue parserStackValue;
    private final String type;
    private final String genericType;
    private final List<AnnotationInformation> parameterAnnotations;
    private final boolean stackForDynamicCall;

    /**
     * Argument order differs from field order: type and genericType come before parserStackValue,
     * so positional callers must follow this list.
     */
    public MethodParameter(
            String name,
            String variableName,
            String type,
            String genericType,
            StackValue parserStackValue,
            List<AnnotationInformation> parameterAnnotations,
            boolean stackForDynamicCall
    ) {
        this.name = name;
        this.variableName = variableName;
        this.parserStackValue = parserStackValue;
        this.type = type;
        this.genericType = genericType;
        this.parameterAnnotations = parameterAnnotations;
        this.stackForDynamicCall = stackForDynamicCall;
    }

    public MethodParameter(
            String name,
            String variableName,
            String type,
            String genericType,
            StackValue parserStackValue,
            List<AnnotationInformation> parameterAnnotations
    ) {
        // Constructors without the flag always get stackForDynamicCall as false.
        this(name, variableName, type, genericType, parserStackValue, parameterAnnotations, false);
    }

    @Override
    public String toString() {
        // Leaves out variableName and parameterAnnotations, so two parameters can print alike yet
        // be unequal.
        return "Parameter{" +
                "name='" + name + '\'' +
                ", parserStackValue='" + parserStackValue + '\'' +
                ", type='" + type + '\'' +
                ", genericType=" + genericType +
                ", stackForDynamicCall='" + stackForDynamicCall +
                '\'' +
                '}';
    }
}

/*
 * Holds one method parameter's name, two type strings, an associated stack value, its annotations
 * and a dynamic-call flag, all fixed at construction. References are stored as given, with no
 * copies or null checks.
 */
package ai.ixnevio.core.parser.asm;

import ai.ixnevio.core.parser.asm.analyzer.annotation.AnnotationInformation;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;

import java.util.List;

public class Parameter2 {
    private final String name;
    private final StackValue parserStackValue;
    private final String type;
    private final String genericType;
    private final List<AnnotationInformation> parameterAnnotations;
    private final boolean stackForDynamicCall;
    
    /**
     * Delegates with stackForDynamicCall false.
     */
    public Parameter2(String name, String type, String genericType, StackValue parserStackValue, List<AnnotationInformation> parameterAnnotations) {
        this(name, type, genericType, parserStackValue, parameterAnnotations, false);
    }

    public Parameter2(String name, String type, String genericType, StackValue parserStackValue, List<AnnotationInformation> parameterAnnotations, boolean stackForDynamicCall) {
        this.name = name;
        this.parserStackValue = parserStackValue;
        this.type = type;
        this.genericType = genericType;
        this.parameterAnnotations = parameterAnnotations;
        this.stackForDynamicCall = stackForDynamicCall;
    }

    public String getName() {
        return name;
    }
    
    public String getType() {
        return type;
    }

    public String getGenericType() {
        return genericType;
    }

    public StackValue getParserStackValue() {
        return parserStackValue;
    }

    public boolean isStackForDynamicCall() {
        return stackForDynamicCall;
    }

    /**
     * The stored list itself, not a copy.
     */
    public List<AnnotationInformation> getParameterAnnotations() {
        return parameterAnnotations;
    }

    /**
     * Omits parameterAnnotations and labels itself "Parameter"; genericType is printed without the
     * quotes the other fields get.
     */
    @Override
    public String toString() {
        return "Parameter{" +
                "name='" + name + '\'' +
                ", parserStackValue='" + parserStackValue + '\'' +
                ", type='" + type + '\'' +
                ", genericType=" + genericType +
                ", stackForDynamicCall='" + stackForDynamicCall + '\'' +
                '}';
    }
}

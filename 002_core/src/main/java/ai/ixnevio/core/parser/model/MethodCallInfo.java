/*
 * Describes a method or constructor signature: its name, parameters, return types, thrown
 * exceptions, annotations and try-catch blocks. The constructor builds two signature strings from
 * the parameter value types. The presentable one is always computed. The internal one is computed
 * only when none is given. Both are kept out of JSON.
 */
package ai.ixnevio.core.parser.model;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.parser.asm.util.SignatureUtil;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * Equality covers all fields, including both signature strings and the access modifier.
 */
@EqualsAndHashCode
public class MethodCallInfo {

    @Getter
    private final String name;

    @JsonIgnore
    @Getter
    private final String signature;

    @JsonIgnore
    @Getter
    private final String presentableSignature;

    @Getter
    private final List<ParameterInfo> parameters;

    @Getter
    private final String returnType;

    @Getter
    private final String genericReturnType;

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @Getter
    private final List<String> throwsExceptions;

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @Getter
    private final List<Annotation> methodAnnotations;

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @Getter
    private final List<TryCatchBlock> tryCatchBlocks;

    @JsonIgnore
    @Getter
    private final int accessModifier;

    /**
     * Gives no signature, so the full constructor computes one. Annotations and try-catch blocks
     * become immutable empty lists.
     */
    public MethodCallInfo(String name, List<ParameterInfo> parameters, String returnType, String genericReturnType, List<String> throwsExceptions, int accessModifier) {
        this(name, null, parameters, returnType, genericReturnType, throwsExceptions, List.of(), List.of(), accessModifier);
    }

    public MethodCallInfo(String name, String signature, List<ParameterInfo> parameters, String returnType, String genericReturnType, List<String> throwsExceptions, List<Annotation> methodAnnotations, List<TryCatchBlock> tryCatchBlocks, int accessModifier) {
        this.name = name;
        this.parameters = parameters;
        this.returnType = returnType;
        this.genericReturnType = genericReturnType;
        this.throwsExceptions = throwsExceptions;
        this.methodAnnotations = methodAnnotations;
        this.tryCatchBlocks = tryCatchBlocks;
        // Each parameter gives a type string joined from its value's type and generic type. The
        // list keeps parameter order, and any signature built from it depends on that order.
        List<String> parametersTypes = parameters.stream()
                .map(info -> ClassUtil.fullTypeWithGenericsToString(
                        info.getValue().getValueType(),
                        info.getValue().getGenericValueType())
                )
                .toList();
        // Uses the same types passed through the presentable formatter, and the return type and
        // generic return type formatted the same way.
        this.presentableSignature = SignatureUtil.buildMethodSignature(
                name,
                parametersTypes.stream().map(TypeUtil::toPresentableFormat).toList(),
                ImmutablePair.of(TypeUtil.toPresentableFormat(returnType), TypeUtil.toPresentableFormat(genericReturnType))
        );
        // A non-null signature argument is used as is, and the computed one is skipped. Null falls
        // back to building it from the raw type strings.
        this.signature = signature == null ? SignatureUtil.buildMethodSignature(
                name,
                parametersTypes,
                ImmutablePair.of(returnType, genericReturnType)
        ) : signature;
        this.accessModifier = accessModifier;
    }

    /**
     * Gives, for example, "add(int a,int b)". Each parameter shows its value type and name, and no
     * return type is included.
     */
    @Override
    public String toString() {
        return name + "(" + parameters.stream().map(ParameterInfo::toString).collect(Collectors.joining(",")) + ")";
    }

    /**
     * Formats as name followed by the parameter fingerprints in parentheses, e.g. "run()" when
     * there are no parameters.
     */
    public String buildFingerprint()
    {
        String parameterFingerprints = getParameters().stream()
                .map(ParameterInfo::buildFingerprint)
                .collect(Collectors.joining(","));
        return "%s(%s)".formatted(name, parameterFingerprints);
    }

}

/*
 * Holds what was read from bytecode about one method: its name, descriptor, generic signature,
 * parameters, declared exceptions, access flags and the type variables in scope. Lombok generates
 * the getters, equals/hashCode and a constructor over the final fields. The annotation list starts
 * empty and is filled through its getter after construction. adjustFormalTypesForParameters lines
 * up the method's generic signature with the concrete parameter types of a call, using
 * compareTypes, to find which concrete type each class-level type variable stands for.
 */
package ai.ixnevio.core.parser.asm.metadata;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.parser.asm.MethodParameter;
import ai.ixnevio.core.parser.asm.util.SignatureUtil;
import ai.ixnevio.core.parser.asm.util.SignatureUtilResultArgumentTypes;
import ai.ixnevio.core.parser.asm.util.SignatureUtilResultReturnType;
import ai.ixnevio.core.parser.model.Annotation;
import ai.ixnevio.core.util.TestTypeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

import org.apache.commons.lang3.tuple.ImmutablePair;

@Getter
@EqualsAndHashCode
@RequiredArgsConstructor
public class MethodMetadata {

    private final String name;

    private final String returnType;
    private final String genericReturnType;

    private final List<MethodParameterMetadata> parameters;

    private final List<String> throwsExceptions;
    private final int access;
    private final Set<String> genericVariableTypes;

    private final String desc;

    private final String signature;

    private final Map<String, String> formalTypesMapClass;

    @Setter
    private boolean hasCallToAnotherMethodWithParameters;

    /**
     * Not a constructor argument; MethodMetadataExtractorCache appends to this list through the
     * getter after the object is built.
     */
    private final List<Annotation> methodAnnotations = new ArrayList<>();

    /**
     * Annotation names that isRESTAPIMethod checks for on the method.
     */
    private static final List<String> REST_API_VERBS = Arrays.asList("RequestMapping", "PostMapping", "GetMapping", "PutMapping", "DeleteMapping", "PatchMapping");


    /**
     * True only when the generic return type is itself one of the method's type variables, e.g.
     * "T" when genericVariableTypes contains "T".
     */
    public boolean isGenericReturnTypeVariable()
    {
        return (genericReturnType != null && genericVariableTypes != null && genericVariableTypes.contains(genericReturnType));
    }

    /**
     * Returns an empty map when the class declares no type variables, or when the return-type
     * extraction reports none of them. Parameters are paired with signature arguments by position,
     * so methodParameters must not be longer than the signature's argument list.
     */
    public Map<String,String> adjustFormalTypesForParameters(List<MethodParameter> methodParameters)
    {
        Map<String, String> resultFormalsMap = new HashMap<>();

        if (formalTypesMapClass == null || formalTypesMapClass.isEmpty())
        {
            return resultFormalsMap;
        }

        Set<String> formalsSet = formalTypesMapClass.keySet();

        SignatureUtilResultReturnType signatureUtilResultReturnType = SignatureUtil.extractReturnType(this.desc, this.signature, formalTypesMapClass, true);

        if (signatureUtilResultReturnType.getFormalTypesMap().isEmpty())
        {
            return resultFormalsMap;
        }

        //create a new map with the formals keys mapping one to one, so that all formals are kept in this map
        Map<String, String> formalKeyMap = formalTypesMapClass.keySet().stream().collect(Collectors.toMap(Function.identity(), Function.identity()));

        SignatureUtilResultArgumentTypes argumentsTypesWithGeneric = SignatureUtil.extractArgumentsTypes(this.desc, this.signature, formalKeyMap, false);

        for (int i = 0; i < methodParameters.size(); i++) {
            String type = methodParameters.get(i).getType();
            List<String> generics = ClassUtil.extractGenericsClasses(methodParameters.get(i).getGenericType());

            String signatureParam = argumentsTypesWithGeneric.getArgumentTypes().get(i);
            ImmutablePair<String, String> signaturePair = ClassUtil.extractClassAndGeneric(signatureParam);

            String signatureType = signaturePair.getKey();
            List<String> signatureGenerics = ClassUtil.extractGenericsClasses(signaturePair.getValue());

            //compare base classes
            compareTypes(signatureType, type, resultFormalsMap, formalsSet);

            // Type arguments are paired only when both sides have the same count, e.g. signature
            // Map<K,V> against Map<String,Integer> gives K->String and V->Integer; a count
            // mismatch skips them all.
            for (int j = 0; j < signatureGenerics.size() && signatureGenerics.size() == generics.size(); j++) {
                //compare generics if they represent the same number of classes
                compareTypes(signatureGenerics.get(j), generics.get(j), resultFormalsMap, formalsSet);
            }
        }

        return resultFormalsMap;
    }

    /**
     * When the signature side is an array, both sides are reduced to their element types, so T[]
     * against String[] records T->String. A later match for the same variable overwrites an
     * earlier one.
     */
    private void compareTypes(String signatureType, String type, Map<String, String> formalsMap, Set<String> formals)
    {
        if (TypeUtil.isArray(signatureType))
        {
            signatureType = TypeUtil.arrayType(signatureType);
            type = TypeUtil.arrayType(type);
        }

        if (formals.contains(signatureType))
        {
            formalsMap.put(signatureType, type);
        }
    }

    /**
     * Types are returned in declaration order.
     */
    public List<String> getParametersTypes()
    {
        return parameters.stream().map(MethodParameterMetadata::getType).toList();
    }

    public boolean isRESTAPIMethod()
    {
        return TestTypeUtil.hasAnyAnnotation(getMethodAnnotations(), REST_API_VERBS);
    }

}

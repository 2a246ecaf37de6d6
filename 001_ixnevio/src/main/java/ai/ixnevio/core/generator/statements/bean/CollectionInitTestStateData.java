/*
 * Describes a collection initialization to emit: declared type, variable name, values text,
 * collection type name, generic and enum details, and whether a static factory builds it. Two
 * constructors fill the same immutable fields, and both pass the declaration through ClassUtil
 * first.
 */
package ai.ixnevio.core.generator.statements.bean;

import ai.ixnevio.core.common.util.ClassUtil;

import lombok.EqualsAndHashCode;
import lombok.Value;
import lombok.experimental.NonFinal;

@EqualsAndHashCode(callSuper = true)
@Value
@NonFinal
public class CollectionInitTestStateData extends StateData {

    String collectionTypeDeclaration;
    String variableName;
    String valuesList;
    String collectionType;
    boolean hasGeneric;
    String functionName;
    String enumType;
    boolean staticConstructor;

    /**
     * Takes the collection type as a Class and keeps only its simple name, so ArrayList.class is
     * stored as "ArrayList"; staticConstructor is false here, and a null Class throws
     * NullPointerException.
     */
    public CollectionInitTestStateData(String collectionTypeDeclaration, String variableName, String valuesList,
                                       Class<?> collectionType, boolean hasGeneric, String functionName, String enumType) {
        this.collectionTypeDeclaration = ClassUtil.replaceWildcardWithObjectForNonNestedCase(collectionTypeDeclaration);
        this.variableName = variableName;
        this.valuesList = valuesList;
        this.collectionType = collectionType.getSimpleName();
        this.hasGeneric = hasGeneric;
        this.functionName = functionName;
        this.enumType = enumType;
        this.staticConstructor = false;
    }

    /**
     * Takes the type name as text, stored unchanged, and lets the caller set staticConstructor.
     */
    public CollectionInitTestStateData(String collectionTypeDeclaration, String variableName, String valuesList,
                                       String collectionType, boolean hasGeneric, String functionName, String enumType, boolean staticConstructor) {
        this.collectionTypeDeclaration = ClassUtil.replaceWildcardWithObjectForNonNestedCase(collectionTypeDeclaration);
        this.variableName = variableName;
        this.valuesList = valuesList;
        this.collectionType = collectionType;
        this.hasGeneric = hasGeneric;
        this.functionName = functionName;
        this.enumType = enumType;
        this.staticConstructor = staticConstructor;
    }

}

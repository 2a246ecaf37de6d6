/*
 * Holds what is needed to emit code that creates and fills a collection: declared type, variable
 * name, values text, collection type name, generic flag, function name and enum set type. The two
 * constructors differ only in how the collection type is supplied, and both pass the declaration
 * through ClassUtil before storing it. Every field is final, so Lombok gives getters but no
 * setters.
 */
package ai.ixnevio.core.generator.statements.bean;

import ai.ixnevio.core.common.util.ClassUtil;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class CollectionInitTestStateData extends StateData {

    /*
     * This Constructor will create the collectionType Simple Class Name
     */
    public CollectionInitTestStateData(String collectionTypeDeclaration, String variableName,
            String valuesList, Class<?> collectionClass, boolean hasGeneric,
            String functionName, String enumSetType) {
        this.collectionTypeDeclaration = ClassUtil.replaceWildcardWithObjectForNonNestedCase(
                collectionTypeDeclaration);
        this.variableName = variableName;
        this.valuesList = valuesList;
        // getSimpleName drops the package, so java.util.ArrayList gives "ArrayList".
        this.collectionType = collectionClass.getSimpleName();
        this.hasGeneric = hasGeneric;
        this.functionName = functionName;
        this.enumSetType = enumSetType;
    }

    /**
     * Since the constructors differ only in the fourth parameter's type, a bare null there does
     * not compile without a cast.
     */
    public CollectionInitTestStateData(String collectionTypeDeclaration, String variableName,
            String valuesList, String collectionType, boolean hasGeneric,
            String functionName, String enumSetType) {
        this.collectionTypeDeclaration = ClassUtil.replaceWildcardWithObjectForNonNestedCase(
                collectionTypeDeclaration);
        this.variableName = variableName;
        this.valuesList = valuesList;
        this.collectionType = collectionType; // This Argument Should be a Simple Class Name
        this.hasGeneric = hasGeneric;
        this.functionName = functionName;
        this.enumSetType = enumSetType;
    }

    private final String collectionTypeDeclaration;
    private final String variableName;
    private final String valuesList;
    private final String collectionType;
    private final boolean hasGeneric;
    private final String functionName;
    private final String enumSetType;
}

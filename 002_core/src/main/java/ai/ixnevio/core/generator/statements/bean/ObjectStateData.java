/*
 * Describes one statement about an object: a Mockito spy, a setter call, an assignment or a null
 * assignment. Each factory fixes operatorOrSetterName to "spy", "set" plus the field name, "=" or
 * "NULL" and sets the matching flags. Factories that take a ClassLoader also register imports on
 * the given TestOutputData before the value is built. The constructor is private, so these
 * factories are the only way to get an instance.
 */
package ai.ixnevio.core.generator.statements.bean;

import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.util.ImportManager;
import ai.ixnevio.core.generator.util.TypeNameResolver;
import java.util.ArrayList;
import java.util.List;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class ObjectStateData extends StateData {
    private final String objClass;
    private final String genericType;
    private final String objName;
    private final String operatorOrSetterName;
    private final String classNameOrValue;
    private final List<String> varArgs;
    private final boolean isSpy;
    private final boolean isSetter;
    private final boolean isNewObject;
    private final String methodName;
    private final boolean isArrayContent;

    /**
     * varArgs is copied into a new ArrayList, so the stored list can grow and does not track the
     * caller's array; List.of throws NullPointerException if any element is null.
     */
    private ObjectStateData(String objClass, String genericType, String objName, String operatorOrSetterName, String classNameOrValue,
                            boolean isSpy, boolean isSetter, boolean isNewObject, String methodName, boolean isArrayContent, String... varArgs) {
        this.objClass = objClass;
        this.genericType = genericType;
        this.objName = objName;
        this.operatorOrSetterName = operatorOrSetterName;
        this.classNameOrValue = classNameOrValue;
        this.isSpy = isSpy;
        this.isSetter = isSetter;
        this.isNewObject = isNewObject;
        this.varArgs = new ArrayList<>(List.of(varArgs));
        this.methodName = methodName;
        this.isArrayContent = isArrayContent;
    }

    /**
     * Registers the static Mockito spy import on testOutputData; unlike the resolving assignment
     * factories, objClass and classNameOrValue are stored exactly as given, and genericType stays
     * null.
     */
    public static ObjectStateData createSpy(ClassLoader loader, String objClass, String objName, String classNameOrValue,
                                            String methodName, TestOutputData testOutputData, String... varArgs) {

        final ImportManager importManager = new ImportManager(loader);
        importManager.addStatement("org.mockito.Mockito", "spy", testOutputData);

        return new ObjectStateData(objClass, null, objName, "spy", classNameOrValue,
                true, false, false, methodName, false, varArgs);
    }

    /**
     * The setter name is plain concatenation with no capitalisation: fieldName "Name" gives
     * "setName", but "name" gives "setname". objClass and methodName are left null.
     */
    public static ObjectStateData createSetter(String objName, String fieldName, String classNameOrValue, String... varArgs) {
        return new ObjectStateData(null, null, objName, "set" + fieldName, classNameOrValue,
                false, true, false, null, false, varArgs);
    }

    /**
     * No imports are added and no type names are resolved; every string is stored verbatim.
     */
    public static ObjectStateData createAssignment(String objClass, String objName, String classNameOrValue, boolean isNewObject, String... varArgs) {
        return new ObjectStateData(objClass, null, objName, "=", classNameOrValue,
                false, false, isNewObject, null, false, varArgs);
    }

    /**
     * The operator is "NULL" with no value and empty varArgs, and isNewObject is set to true.
     */
    public static ObjectStateData createNull(String objClass, String objName) {
        return new ObjectStateData(objClass, null, objName, "NULL", null,
                false, false, true, null, false);
    }

    /**
     * Only objClass gets an import, added before both objClass and classNameOrValue go through
     * resolveTypeName, so classNameOrValue is stored in resolved form even though it gets no
     * import.
     */
    public static ObjectStateData createAssignment(ClassLoader loader, String objClass, String objName, String classNameOrValue, String genericType,
                                                   boolean isNewObject, TestOutputData testOutputData, boolean isArrayContent, String... varArgs) {

        final ImportManager importManager = new ImportManager(loader);
        final TypeNameResolver typeNameResolver = new TypeNameResolver(loader);
        importManager.addTypeIfNeeded(objClass, testOutputData);

        final String resolvedObjClass = typeNameResolver.resolveTypeName(objClass, testOutputData);
        final String resolvedClassNameOrValue = typeNameResolver.resolveTypeName(classNameOrValue, testOutputData);

        return new ObjectStateData(resolvedObjClass, genericType, objName, "=", resolvedClassNameOrValue,
                false, false, isNewObject, null, isArrayContent, varArgs);
    }

    /**
     * Does the same work as the overload above, with genericType fixed to null and isArrayContent
     * to false.
     */
    public static ObjectStateData createAssignment(ClassLoader loader, String objClass, String objName, String classNameOrValue,
                                                   boolean isNewObject, TestOutputData testOutputData, String... varArgs) {

        final ImportManager importManager = new ImportManager(loader);
        final TypeNameResolver typeNameResolver = new TypeNameResolver(loader);
        importManager.addTypeIfNeeded(objClass, testOutputData);

        final String resolvedObjClass = typeNameResolver.resolveTypeName(objClass, testOutputData);
        final String resolvedClassNameOrValue = typeNameResolver.resolveTypeName(classNameOrValue, testOutputData);

        return new ObjectStateData(resolvedObjClass, null, objName, "=", resolvedClassNameOrValue,
                false, false, isNewObject, null, false, varArgs);
    }
}

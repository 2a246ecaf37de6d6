/*
 * Describes how a test object comes into being: a spy, a setter call, a plain assignment, a null
 * assignment, or an assignment after registering an import. Each case has its own static factory
 * that fixes the operator text and the flags, so the private constructor is reached only through
 * them. The operator field holds "spy", "=", "NULL" or a setter name, and the class-or-value field
 * holds a class name or a setter value. Factories that take output data also change it, by adding
 * an import or a static import, before the instance is built.
 */
package ai.ixnevio.core.generator.statements.bean;

import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.util.GeneratorClassUtil;
import ai.ixnevio.core.generator.util.ImportUtil;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString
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
     * Private so that only the factories below can set the flag combinations.
     */
    private ObjectStateData(String objClass, String genericType, String objName, String operatorOrSetterName, String simpleClassOrValue, boolean isSpy, boolean isSetter, boolean isNewObject, String methodName, boolean isArrayContent, String... varArgs) {
        this.objClass = objClass;
        this.genericType = genericType;
        this.objName = objName;
        this.operatorOrSetterName = operatorOrSetterName;
        this.classNameOrValue = simpleClassOrValue;
        this.isSpy = isSpy;
        this.isSetter = isSetter;
        this.isNewObject = isNewObject;
        // List.of throws NullPointerException on a null array or element, so every vararg must be
        // non-null; the ArrayList copy keeps the stored list mutable.
        this.varArgs = new ArrayList<>(List.of(varArgs));
        this.methodName = methodName;
        this.isArrayContent = isArrayContent;
    }

    public static ObjectStateData stateDataForSpyObject(String objClass, String objName, String simpleClass, String methodName, TestOutputData outputData, String... varArgs) {
        // Registers the static import of Mockito's spy on the output data before building.
        ImportUtil.addStaticImportStatement("org.mockito.Mockito", "spy", outputData);
        return new ObjectStateData(objClass, null, objName, "spy", simpleClass, true, false, false, methodName, false, varArgs);
    }

    public static ObjectStateData stateDataForSetter(String objName, String operatorOrSetterName, String value, String... varArgs) {
        // The setter name gets a "set" prefix, e.g. "Name" becomes "setName"; the value goes into
        // classNameOrValue, and isSetter is the only flag set.
        return new ObjectStateData(null, null, objName, "set" + operatorOrSetterName, value, false, true, false, null, false, varArgs);
    }

    public static ObjectStateData stateDataForNewObject(String objectClass, String objName, String simpleClass, boolean isNewObject, String... varArgs) {
        return new ObjectStateData(objectClass, null, objName, "=", simpleClass, false, false, isNewObject, null, false, varArgs);
    }

    public static ObjectStateData stateDataForNullObject(String objectClass, String objName) {
        // "NULL" marks a null assignment; isNewObject is true, no value is set and the vararg list
        // is empty.
        return new ObjectStateData(objectClass, null, objName, "NULL", null, false, false, true, null, false);
    }

    public static ObjectStateData stateDataForNewObjectWithImport(String objectClass, String objName, String simpleClass, String genericType, boolean isNewObject, TestOutputData outputData, boolean arrayContent, String... varArgs) {
        // Only the object class is imported here; the simple class is just passed through
        // extractClassNameForImport.
        ImportUtil.addImportStatement(objectClass, outputData);
        return new ObjectStateData(GeneratorClassUtil.extractClassNameForImport(objectClass, outputData), genericType, objName, "=", GeneratorClassUtil.extractClassNameForImport(simpleClass, outputData), false, false, isNewObject, null, arrayContent, varArgs);
    }

    public static ObjectStateData stateDataForNewObjectWithImport(String objectClass, String objName, String simpleClass, boolean isNewObject, TestOutputData outputData, String... varArgs) {
        ImportUtil.addImportStatement(objectClass, outputData);
        // Same as the overload above with genericType null and isArrayContent false.
        return new ObjectStateData(GeneratorClassUtil.extractClassNameForImport(objectClass, outputData), null, objName, "=", GeneratorClassUtil.extractClassNameForImport(simpleClass, outputData), false, false, isNewObject, null, false, varArgs);
    }

}

/*
 * Holds the data for a call on an object in a generated JUnit test: target variable, object,
 * method, parameters and a generics string. The constructor derives the generics from the generic
 * return type and may move array brackets from the class name onto the generics.
 */
package ai.ixnevio.core.generator.statements.bean;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.extractor.TestGeneratorClassNameExtractor;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString
public class ObjectCallDefaultTestJunitStateData extends StateData {

    private String simpleClassName;

    private String varName;

    private final String objectName;

    private final String methodName;

    private final List<String> params;

    private final boolean isGeneric;

    private String generics;

    public ObjectCallDefaultTestJunitStateData(String simpleClassName, String varName, String objectName, String methodName, List<String> params, boolean isGeneric, String genericReturnType, TestOutputData outputData) {
        this.simpleClassName = simpleClassName;
        this.varName = varName;
        this.objectName = objectName;
        this.methodName = methodName;
        this.params = params;
        this.isGeneric = isGeneric;
        // The generics text is computed once here from the generic return type, using an extractor
        // built on the output data.
        this.generics = ClassUtil.extractGenericsForTargetObject(genericReturnType, new TestGeneratorClassNameExtractor(outputData));
        //in case of String[] and String[][]
        if(this.simpleClassName != null && this.simpleClassName.endsWith("[]") && !generics.equals("<>")) {
            // Only one "[]" is moved: "String[][]" with generics "<T>" becomes class "String[]"
            // and generics "<T>[]".
            this.simpleClassName = this.simpleClassName.substring(0,this.simpleClassName.length()-2);
            this.generics = this.generics + "[]";
        }
    }
}

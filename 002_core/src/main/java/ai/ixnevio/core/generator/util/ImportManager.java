/*
 * Decides which types a generated test must import and records them on the TestOutputData. In
 * addTypeIfNeeded, a name accepted by requiresImport becomes an ImportStatement and its resolved
 * class type is checked again. The statement joins the test import set only when TypeReference
 * reports that type as imported. The other public methods feed names into that path or add
 * statements directly.
 */
package ai.ixnevio.core.generator.util;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.statements.ImportStatement;
import ai.ixnevio.core.generator.statements.bean.ImportStateData;
import ai.ixnevio.core.generator.variables.TypeReference;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;

public class ImportManager {

    private final ClassLoader classLoader;

    public ImportManager(ClassLoader classLoader) {

        this.classLoader = classLoader;
    }

    /**
     * Writes straight to the compilation unit rather than to the import statement set, and only
     * when TypeReference marks the name as imported.
     */
    public static void addImportIfNeeded(String name, TestOutputData testOutputData) {

        if (TypeReference.getOrCreate(name, testOutputData).isImported()) {
            testOutputData.getCompilationUnit().addImport(name);
        }
    }

    /**
     * class2 is always added and comes first; class1 is skipped when null.
     */
    public void addTypePair(String class1, String class2, TestOutputData testOutputData) {

        var types = new ArrayList<String>();
        types.add(class2);

        if (class1 != null) {
            types.add(class1);
        }
        addTypes(types, testOutputData);
    }

    /**
     * With removeGeneric, every extracted name loses its angle brackets before import. The
     * returned list is the one that was imported, so callers get the stripped names.
     */
    public List<String> addGenericTypes(String className, TestOutputData testOutputData, boolean removeGeneric) {

        var types = new AtomicReference<>(ClassUtil.extractGenericsClasses(className));
        if (removeGeneric) {
            types.set(types.get().stream().map(s -> s.replace(">", "")).map(s -> s.replace("<", "")).toList());
        }
        if (className != null) {
            types.get().forEach(type -> addTypeIfNeeded(type, testOutputData));
        }
        return types.get();
    }

    public void addTypes(List<String> types, TestOutputData testOutputData) {

        types.forEach(type -> addTypeIfNeeded(type, testOutputData));
    }

    public void addTypeIfNeeded(String name, TestOutputData testOutputData) {

        if (requiresImport(name)) {
            addStatementTypeReference(testOutputData, new ImportStatement(classLoader, name));
        }
    }

    /**
     * Rebuilds the statement from the class type held in its ImportStateData, so the import set
     * receives the resolved type rather than the raw name.
     */
    private void addStatementTypeReference(TestOutputData testOutputData, ImportStatement importStatement) {

        if (importStatement.getStateData() instanceof ImportStateData source) {
            if (requiresImport(source.getClassType())) {
                addStatementIfUsed(
                        testOutputData,
                        new ImportStatement(classLoader, source.getClassType())
                );
            }
        }

    }

    /**
     * Unlike addTypeIfNeeded, this skips the TypeReference check. It records an ImportStatement
     * carrying memberName, such as entry from java.util.Map, whenever requiresImport passes.
     */
    public void addStatement(String type, String memberName, TestOutputData testOutputData) {

        if (requiresImport(type)) {
            testOutputData.getTestImportStatementSet()
                    .add(new ImportStatement(classLoader, type, memberName));
        }
    }

    private static void addStatementIfUsed(TestOutputData testOutputData, ImportStatement importStatement) {

        if (importStatement.getStateData() instanceof ImportStateData source) {
            if (TypeReference.getOrCreate(source.getClassType(), testOutputData).isImported()) {
                testOutputData.getTestImportStatementSet()
                        .add(importStatement);
            }
        }
    }

    /**
     * True for any name TypeUtil does not treat as basic, and also for Java math types.
     */
    private static boolean requiresImport(String name) {

        return !TypeUtil.isBasicType(name) || TypeUtil.isJavaMathType(name);
    }

    /**
     * Only exercised parameter values typed CLASS with a non-blank content string are imported as
     * class names.
     */
    public void addParameterClassTypes(InputParameter inputParameter, TestOutputData testOutputData) {

        inputParameter.getMethodExercised()
                .getParameters()
                .stream()
                .map(ParameterExercised::getValue)
                .filter(value -> value.getIxnevioType().equals(IxnevioType.CLASS))
                .map(value -> value.getContentValue().toString())
                .filter(StringUtils::isNotBlank)
                .forEach(className -> addTypeIfNeeded(className, testOutputData));
    }
}

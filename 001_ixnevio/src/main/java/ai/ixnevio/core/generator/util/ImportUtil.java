/*
 * Records the imports a generated test needs in TestOutputData, either on its compilation unit or
 * in its set of TestImportStatement objects. The public entry points for static calls, generics,
 * type lists and method parameters all funnel into addImportStatement(String, TestOutputData). It
 * drops basic types unless they are java.math types, wraps the type in a TestImportStatement, then
 * reads its ImportStateData and adds a fresh statement only when ClassInfo reports the class
 * unique. Each uniqueness lookup goes through ClassInfo.getOrAddClassInUse, so these calls also
 * register classes in shared output state. Static imports skip that lookup.
 */
package ai.ixnevio.core.generator.util;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.exercised.MethodParameterExercised;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.statements.TestImportStatement;
import ai.ixnevio.core.generator.statements.bean.ImportStateData;
import ai.ixnevio.core.generator.statements.bean.StateData;
import ai.ixnevio.core.generator.variables.ClassInfo;

import java.util.ArrayList;
import java.util.List;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;

@UtilityClass
public class ImportUtil {

    /**
     * Writes to the compilation unit directly rather than to the import statement set, and only
     * for a class ClassInfo reports unique.
     */
    public static void addImportToCompilationUnit(final String type, final TestOutputData outputData) {
        final ClassInfo classInfo = ClassInfo.getOrAddClassInUse(type, outputData);

        if (classInfo.isUnique()) {
            outputData.getCompilationUnit().addImport(type);
        }
    }

    public static void addImportsForStaticCall(final String staticClass, final String returnClassType, final TestOutputData outputData) {
        //import static <<CLASS USING STATIC FUNCTION MOSTLY IN EXPRESSION>>
        //import <<CLASS ACT/STATIC FUNCTION RETURN TYPE>>;

        final List<String> types = new ArrayList<>();
        // The return type is queued before the static class; a null static class is left out.
        types.add(returnClassType);

        if (staticClass != null) {
            types.add(staticClass);
        }

        addImports(types, outputData);
    }

    public static List<String> getGenericsListAndAddImports(final String genericReturnClassType, final TestOutputData outputData,
                                                            boolean isReplace) {
        //import <<CLASS GENERICS>>;
        List<String> generics = ClassUtil.extractGenericsClasses(genericReturnClassType);
        // When isReplace is set, every '<' and '>' is removed from each extracted entry before
        // imports are added and before it is returned.
        if (isReplace)
            generics = generics.stream().map(item -> item.replace(">", ""))
                    .map(item -> item.replace("<", "")).toList();

        // Extraction still runs on a null type, but imports are added only for a non-null one; the
        // list is returned either way.
        if (genericReturnClassType != null) {
            generics.forEach((it) -> addImportStatement(it, outputData));
        }

        return generics;
    }

    public static void addImports(final List<String> types, final TestOutputData outputData) {
        types.forEach(s -> addImportStatement(s, outputData));
    }

    public static void addImportStatement(final String type, final TestOutputData outputData) {
        if (isValidImportType(type)) {
            addParticularImportStatement(outputData, new TestImportStatement(type));
        }
    }

    private static void addParticularImportStatement(final TestOutputData outputData, final TestImportStatement importStatement) {
        final StateData stateData = importStatement.getStateData();

        // The class type stored in the state data is re-validated here, since it may differ from
        // the raw string passed in.
        if (stateData instanceof ImportStateData data && isValidImportType(data.getClassType())) {
            addImportStatement(outputData, new TestImportStatement(data.getClassType()));
        }
    }

    public static void addStaticImportStatement(final String type, final String staticFunctionName, final TestOutputData outputData) {
        if (isValidImportType(type)) {
            // Static imports go straight into the set, with no ClassInfo registration or
            // uniqueness check.
            outputData.getTestImportStatementSet().add(new TestImportStatement(type, staticFunctionName));
        }
    }

    private static void addImportStatement(final TestOutputData outputData, final TestImportStatement importStatement) {
        if (importStatement.getStateData() instanceof ImportStateData importData) {
            final ClassInfo classInfo = ClassInfo.getOrAddClassInUse(importData.getClassType(), outputData);

            // A class ClassInfo reports as not unique gets no import statement.
            if (classInfo.isUnique()) {
                outputData.getTestImportStatementSet().add(importStatement);
            }
        }
    }

    private static boolean isValidImportType(final String importType) {
        // A type is importable when TypeUtil does not count it as basic, or when it is a java.math
        // type even if it is counted as basic.
        return !TypeUtil.isBasicType(importType) ||
                TypeUtil.isJavaMathType(importType);
    }

    public static void addMethodParameterNecessaryImports(final InputParameter inputParameter, final TestOutputData outputData) {
        // Only exercised parameter values tagged CLASS are used; the string form of their content
        // value is taken as the class name, and blank names are skipped.
        inputParameter.getMethodExercised().getParameters().stream()
                .map(MethodParameterExercised::getValue)
                .filter(value -> value.getIxnevioType().equals(IxnevioType.CLASS))
                .map(value -> value.getContentValue().toString())
                .filter(StringUtils::isNotBlank)
                .forEach(className -> ImportUtil.addImportStatement(className, outputData));
    }
}

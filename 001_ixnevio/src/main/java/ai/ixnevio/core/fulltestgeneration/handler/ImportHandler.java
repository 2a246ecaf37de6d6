/*
 * Builds the import list of a generated test compilation unit. It runs input extraction on the
 * class under test and turns each importable value type into a class import plus a wildcard import
 * of its package. It then appends the source unit's imports and fixed Hamcrest, Mockito, Java and
 * JUnit 4 or 5 imports from ImportConstants, and replaces the test unit's imports with the result.
 * Extraction runs with reflection switched off on the project's shared configuration, which stays
 * locked meanwhile. The handler keeps no state and is reached through a lazily created singleton.
 */
package ai.ixnevio.core.fulltestgeneration.handler;

import ai.ixnevio.core.common.constants.ImportConstants;
import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.visitors.ImportExtractorVisitor;
import ai.ixnevio.core.context.ExecutionContextHolder;
import ai.ixnevio.core.extractor.TestInputsExtractor;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.ClassModelCreator;
import ai.ixnevio.core.parser.asm.ClassInformation;
import ai.ixnevio.core.parser.asm.ClassInformationBuilder;
import ai.ixnevio.core.parser.model.ClassModel;
import ai.ixnevio.core.parser.source.TestParserSourceCodeExtractor;
import ai.ixnevio.core.settings.ProjectConfiguration;
import ai.ixnevio.core.settings.ProjectConfigurationProvider;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.NodeList;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class ImportHandler {

    private static ImportHandler instance = null;
    private static final Object mutex = new Object();

    private ImportHandler() {}

    /**
     * The instance is created inside the mutex, so concurrent first calls still create only one
     * handler.
     */
    public static ImportHandler getInstance() {
        synchronized (mutex) {
            if (instance == null) {
                instance = new ImportHandler();
            }
        }
        return instance;
    }

    public void addImportsToTestCode(CompilationUnit sourceCode, CompilationUnit testCode, String fullClassName,
                                      boolean isJUnit5) {
        // Switches useReflection off on the project's shared configuration for input extraction
        // only, then restores the project's own setting. Calls for several methods run in
        // parallel, so they take turns on the configuration to restore the project's value.
        ProjectConfiguration projectConfiguration =
                ProjectConfigurationProvider.getInstance().get(
                        ExecutionContextHolder.get().getProjectId());
        TestInputParameters testInputParameters;
        synchronized (projectConfiguration) {
            Boolean useReflection = projectConfiguration.getUseReflection();
            projectConfiguration.setUseReflection(false);
            try {
                testInputParameters = getInputParameters(fullClassName);
            } finally {
                // Restoring in finally puts back the saved value, null included, even when
                // extraction throws, so this method never leaves the setting forced to false.
                projectConfiguration.setUseReflection(useReflection);
            }
        }
        Set<ImportDeclaration> importDeclarations = getAllImportsFromInputParameters(testInputParameters);
        ImportExtractorVisitor importExtractorVisitor = new ImportExtractorVisitor();
        importExtractorVisitor.visit(sourceCode, null);
        Map<String, List<ImportDeclaration>> sourceImports = importExtractorVisitor.getImports();
        // Flattens the visitor's grouped imports into one list; the map keys are not used here.
        List<ImportDeclaration> sourceImportList = sourceImports.values()
                .stream()
                .flatMap(Collection::stream)
                .toList();
        // Final order: imports derived from input values come first, in no fixed order since they
        // come from a HashSet. The source's imports follow, then the constant groups below.
        NodeList<ImportDeclaration> testImportDeclaration = new NodeList<>();
        testImportDeclaration.addAll(importDeclarations);
        testImportDeclaration.addAll(sourceImportList);

        // Adding test classes imports (Static/Non Static)
        addImports(true, true, ImportConstants.HAMCREST_STATIC_IMPORTS, testImportDeclaration);
        addImports(true, true, ImportConstants.MOCKITO_STATIC_IMPORTS, testImportDeclaration);
        addImports(false, false, ImportConstants.HAMCREST_STATIC_IMPORTS, testImportDeclaration);
        addImports(false, false, ImportConstants.MOCKITO_STATIC_IMPORTS, testImportDeclaration);
        addImports(false, false, ImportConstants.MOCKITO_IMPORTS, testImportDeclaration);
        addImports(false, true, ImportConstants.JAVA_IMPORTS, testImportDeclaration);
        // Only the JUnit version chosen by the caller gets its imports; the Hamcrest, Mockito and
        // Java groups are added either way.
        if (isJUnit5) {
            addImports(true, true, ImportConstants.JUNIT5_STATIC_IMPORTS, testImportDeclaration);
            addImports(false, false, ImportConstants.JUNIT5_STATIC_IMPORTS, testImportDeclaration);
            addImports(false, false, ImportConstants.JUNIT5_IMPORTS, testImportDeclaration);
        } else {
            addImports(true, true, ImportConstants.JUNIT4_STATIC_IMPORTS, testImportDeclaration);
            addImports(false, false, ImportConstants.JUNIT4_STATIC_IMPORTS, testImportDeclaration);
            addImports(false, false, ImportConstants.JUNIT4_IMPORTS, testImportDeclaration);
        }

        testCode.setImports(testImportDeclaration);
    }

    private static Set<ImportDeclaration> getAllImportsFromInputParameters(TestInputParameters testInputParameters) {
        Set<ImportDeclaration> importDeclarations = new HashSet<>();
        // Walks methods, then their paths, then each path's input parameters, and gathers the
        // imports of every parameter into one set.
        testInputParameters.getMethods()
                .forEach(methodInputParameters -> methodInputParameters.getPaths()
                        .forEach(pathInputParameters ->
                                pathInputParameters.getInputParameters()
                                        .forEach(inputParameter ->
                                                getImportsFromInputParameter(inputParameter, importDeclarations))));
        return importDeclarations;
    }

    private static void getImportsFromInputParameter(InputParameter inputParameter,
                                                     Set<ImportDeclaration> importDeclarations) {
        List<Value> inputParameterValues = inputParameter.getAllValues();
        // The value type and the generic value type of each value are each normalized through
        // ClassUtil.getFinalClassName, checked, and imported if eligible, so one value can
        // contribute two types.
        inputParameterValues.stream()
                .filter(value -> isEligibleForImport(ClassUtil.getFinalClassName(value.getValueType(), "[]")))
                .forEach(value -> addImport(importDeclarations, ClassUtil.getFinalClassName(value.getValueType(), "[]")));
        inputParameterValues.stream()
                .filter(value -> isEligibleForImport(ClassUtil.getFinalClassName(value.getGenericValueType(), "[]")))
                .forEach(value -> addImport(importDeclarations, ClassUtil.getFinalClassName(value.getGenericValueType(), "[]")));
    }

    private static void addImport(Set<ImportDeclaration> importDeclarations, String valueType) {
        // Adds the type itself and a wildcard import of the package given by
        // ClassUtil.extractPackageName. The HashSet drops repeats because JavaParser nodes compare
        // by structure.
        importDeclarations.add(new ImportDeclaration(valueType, false, false));
        importDeclarations.add(new ImportDeclaration(ClassUtil.extractPackageName(valueType), false, true));
    }

    private static boolean isEligibleForImport(String valueType) {
        // A name qualifies only if it is non-null, not "void", not BASIC by IxnevioType, and made
        // wholly of letters, digits and dots. A name with '<', '[', '$' or '_' fails the pattern,
        // and so does the empty string.
        return (valueType != null)
                && !valueType.equals("void")
                && IxnevioType.getIxnevioType(valueType) != IxnevioType.BASIC
                && Pattern.matches("[a-zA-Z0-9.]+", valueType);
    }

    public static TestInputParameters getInputParameters(String fullClassName) {
        // Loads the class under test through the execution context's class loader without running
        // its static initializers. ClassInformation is then built from the class's canonical name.
        Class<?> classToGenerateTest = ExecutionContextHolder.get().getClassLoader()
                .safeLoadWithoutInitialize(fullClassName);
        TestParserSourceCodeExtractor.init();
        ClassInformation classInformation =
                new ClassInformationBuilder().build(classToGenerateTest.getCanonicalName());
        // The model is created for the current execution context with an empty list as its last
        // argument, and the extracted parameters are returned through copy().
        ClassModel classModel = new ClassModelCreator().create(ExecutionContextHolder.get(), classInformation, List.of());
        TestInputsExtractor testInputsExtractor = new TestInputsExtractor();
        return testInputsExtractor.extract(classModel).copy();
    }

    private static void addImports(boolean isStatic, boolean isAsterisk, List<String> importNames,
                                   NodeList<ImportDeclaration> importDeclarations) {
        // Each name becomes one ImportDeclaration with the same static and wildcard flags and is
        // appended to the caller's list.
        importNames.forEach(
                imprt -> importDeclarations.add(new ImportDeclaration(imprt, isStatic, isAsterisk))
        );
    }
}

package ai.ixnevio.core.fulltestgeneration;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.extractor.input.exercised.MethodExercised;
import ai.ixnevio.core.extractor.input.exercised.MethodParameterExercised;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.fulltestgeneration.handler.ImportHandler;
import ai.ixnevio.core.fulltestgeneration.request.LLMClientManager;
import ai.ixnevio.core.fulltestgeneration.request.prompt.PromptGenerator;
import ai.ixnevio.core.fulltestgeneration.request.prompt.PromptSourceCodeBuilder;
import ai.ixnevio.core.fulltestgeneration.request.TestFileMetadata;
import ai.ixnevio.core.fulltestgeneration.response.TestFileDetails;
import ai.ixnevio.core.fulltestgeneration.response.TestFileGenerator;
import ai.ixnevio.core.parser.asm.util.SignatureUtil;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseResult;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.visitor.VoidVisitorAdapter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Produces one test file per public method through an LLM call. Each result holds two versions: an
 * enhanced one, which is reparsed, gets imports and a new class name, and the raw LLM text.
 */
@Slf4j
public class TestFileGeneratorService {
    private final TestFileMetadata testConfiguration;
    private final PromptSourceCodeBuilder promptSourceCodeBuilder;

    /**
     * Constructor.
     *
     * @param testConfiguration the test configuration
     */
    public TestFileGeneratorService(TestFileMetadata testConfiguration) {
        this.testConfiguration = testConfiguration;
        promptSourceCodeBuilder = new PromptSourceCodeBuilder(testConfiguration);
    }

    /**
     * Generate a new test file for a public method.
     *
     * @param publicMethod The public method for which a test file needs to be generated
     * @param returnType   The return type of the public method
     * @return The details of the generated test file, or null if the generation of the test file failed
     */
    public TestFileDetails generateTestFileDetails(MethodDeclaration publicMethod, String returnType) {
        String className = this.testConfiguration.clazz().getSimpleName();
        // Input parameters are loaded by fully qualified class name, while prompts and file names
        // use the simple name.
        TestInputParameters testInputParameters = ImportHandler.getInputParameters(
                testConfiguration.clazz().getName());
        // This runs before the null check below, so the builder can receive a null publicMethod.
        String promptMethodSourceCode = promptSourceCodeBuilder.getPromptSourceCodeForPublicMethod(
                testConfiguration.clazz(),
                0, new HashSet<>(),
                publicMethod,
                returnType);
        // If either the prompt source or the method is null, nothing is generated and the caller
        // gets null.
        if (promptMethodSourceCode != null && publicMethod != null) {
            PromptGenerator promptGenerator = PromptGenerator.create(promptMethodSourceCode,
                    testConfiguration.pathToSaveFile(),
                    testConfiguration.generatedTestFilePackage(),
                    className,
                    testConfiguration.clazz().getName(),
                    publicMethod.getName().asString());
            // Signatures come from every path of every method in the loaded parameters, not only
            // from the target method.
            Set<String> methodSignatures = getMethodSignatures(testInputParameters);
            return generateUnitTest(promptGenerator, publicMethod
                    .getName()
                    .asString(), methodSignatures);

        }
        return null;
    }

    /**
     * Get method signatures from the test input parameters.
     *
     * @param testInputParameters
     * @return
     */
    private Set<String> getMethodSignatures(TestInputParameters testInputParameters) {
        // A set, so an identical signature found on several paths is kept once.
        Set<String> methodSignatures = new HashSet<>();
        testInputParameters.getMethods()
                .forEach(methodInputParameters -> methodInputParameters.getPaths()
                        .forEach(pathInputParameters -> findMethodSignatures(pathInputParameters, methodSignatures)));
        return methodSignatures;
    }

    /**
     * Find method signatures.
     *
     * @param pathInputParameters
     * @param methodSignatures
     */
    private void findMethodSignatures(PathInputParameters pathInputParameters,
                                      Set<String> methodSignatures) {
        List<InputParameter> inputParameters = pathInputParameters.getInputParameters();
        for (InputParameter inputParameter : inputParameters) {
            // Only parameters that record an exercised method contribute a signature.
            if (inputParameter.getMethodExercised() != null) {
                MethodExercised methodExercised = inputParameter.getMethodExercised();
                List<MethodParameterExercised> parameters = methodExercised.getParameters();
                List<String> argumentTypes = parameters.stream()
                        .map(p -> {
                            Value realValue = p.getValue();
                            // Each argument type is rendered with its generics from the recorded
                            // value.
                            return ClassUtil.fullTypeWithGenericsToString(realValue.getValueType(),
                                    realValue.getGenericValueType());
                        })
                        .toList();
                Value returnValue = methodExercised.getReturnValue();
                String methodName = "";
                // Static parameters get a "public static " prefix on the name before the signature
                // is built. Other kinds get no modifier.
                if (inputParameter.getType() == InputParameterType.STATIC) {
                    methodName = "public static ";
                }
                methodName = methodName + methodExercised.getName();
                String signature =
                        SignatureUtil.buildMethodSignature(methodName, argumentTypes, returnValue.getValueType(),
                                returnValue.getGenericValueType());
                signature = handleExceptionInMethodSignature(signature,
                        methodExercised.getThrowsExceptions());
                methodSignatures.add(signature);
            }
        }
    }

    /**
     * Handle exception in method signature.
     *
     * @param signature
     * @param throwsExceptions
     * @return method signature with throws exception
     */
    private String handleExceptionInMethodSignature(String signature, List<String> throwsExceptions) {
        // Example: signature S with [IOException, SQLException] becomes "S throws IOException,
        // SQLException". A null or empty list leaves it unchanged.
        if (CollectionUtils.isNotEmpty(throwsExceptions)) {
            return signature + " throws " + String.join(", ", throwsExceptions);
        }
        return signature;
    }

    /**
     * Generates a new unit test for a given public method and input parameters.
     *
     * @param promptGenerator  The PromptGenerator object for generating input statements and output formats.
     * @param methodName       The name of the public method.
     * @param methodSignatures Set of Method Signature
     * @return TestFileDetails object representing the details of the generated test file.
     */
    private TestFileDetails generateUnitTest(PromptGenerator promptGenerator,
                                             String methodName,
                                             Set<String> methodSignatures) {
        // Both parts are trimmed. If either is empty or was only whitespace, the LLM is not called
        // and null is returned.
        String promptStatement = promptGenerator.generateInputStatement().trim();
        String outputFormat = promptGenerator.generatedOutputFormat().trim();
        if (!StringUtils.isEmpty(promptStatement) && !StringUtils.isEmpty(outputFormat)) {
            String llmGeneratedTestCode = generateLLMTestCode(promptStatement, outputFormat, methodSignatures);
            // An empty LLM reply also ends in null rather than an empty test file.
            if (!StringUtils.isEmpty(llmGeneratedTestCode)) {
                return processGeneratedTestCode(llmGeneratedTestCode, promptGenerator, methodName);
            }
        }
        return null;
    }

    /**
     * Generates the LLM test code for a given prompt statement and output format.
     *
     * @param promptStatement  The prompt statement for generating the test code.
     * @param outputFormat     The output format for the generated test code.
     * @param methodSignatures
     * @return The generated LLM test code.
     */
    private String generateLLMTestCode(String promptStatement, String outputFormat, Set<String> methodSignatures) {
        LLMClientManager llmClientManager = new LLMClientManager();
        // A new client manager is created for each call.
        return llmClientManager.getGeneratedTestFile(promptStatement, outputFormat, methodSignatures).trim();
    }

    /**
     * Processes the generated test code and creates a TestFileDetails object.
     *
     * @param llmGeneratedTestCode The generated LLM test code.
     * @param promptGenerator      The PromptGenerator object for generating input statements and output formats.
     * @param methodName           The name of the public method.
     * @return TestFileDetails object representing the details of the generated test file.
     */
    private TestFileDetails processGeneratedTestCode(String llmGeneratedTestCode,
                                                     PromptGenerator promptGenerator,
                                                     String methodName) {
        CompilationUnit compilationUnit = parseGeneratedTestCode(llmGeneratedTestCode);
        // Example: class Foo and method bar give FooBarEnhancedTest, and the raw file becomes
        // FooBarTest.
        String testFileName = promptGenerator.getClassName() + StringUtils.capitalize(methodName) + "EnhancedTest";
        // When the LLM output does not parse, no imports or renaming are applied, and the unparsed
        // text is used for the enhanced file as well.
        if (compilationUnit != null) {
            addImportsAndVisit(compilationUnit, promptGenerator, testFileName);
        }
        return generateTestFileDetails(promptGenerator, compilationUnit, llmGeneratedTestCode, testFileName,
                methodName);
    }

    /**
     * Parses the generated LLM test code into a CompilationUnit object.
     *
     * @param llmGeneratedTestCode The generated LLM test code.
     * @return The parsed CompilationUnit object.
     */
    private CompilationUnit parseGeneratedTestCode(String llmGeneratedTestCode) {
        JavaParser javaParser = new JavaParser();
        ParseResult<CompilationUnit> parseResult = javaParser.parse(llmGeneratedTestCode);
        return parseResult.isSuccessful() ? parseResult.getResult().orElse(null) : null;
    }

    /**
     * Adds imports to the compilation unit and visits the class or interface declaration.
     *
     * @param compilationUnit The CompilationUnit object for the generated test code.
     * @param promptGenerator The PromptGenerator object for generating input statements and output formats.
     * @param testFileName    The name of the test file.
     */
    private void addImportsAndVisit(CompilationUnit compilationUnit, PromptGenerator promptGenerator,
                                    String testFileName) {
        // Imports are taken from the parsed source under test and added to the generated unit.
        ImportHandler.getInstance()
                .addImportsToTestCode(promptSourceCodeBuilder.getSourceCodeCompilationUnit(), compilationUnit
                        , promptGenerator.getImportPath(), true);
        // Renames the generated class so that it matches the enhanced file name.
        new ClassOrInterfaceDeclarationVisitor(testFileName).visit(compilationUnit, null);
    }

    /**
     * Generates a TestFileDetails object representing the details of the generated test file.
     *
     * @param promptGenerator      The PromptGenerator object for generating input statements and output formats.
     * @param compilationUnit      The CompilationUnit object for the generated test code.
     * @param llmGeneratedTestCode The generated LLM test code.
     * @param testFileName         The name of the test file.
     * @param methodName           The name of the public method.
     * @return TestFileDetails object representing the details of the generated test file.
     */
    private TestFileDetails generateTestFileDetails(PromptGenerator promptGenerator, CompilationUnit compilationUnit,
                                                    String llmGeneratedTestCode, String testFileName,
                                                    String methodName) {
        TestFileGenerator testFileGenerator = createTestFileGenerator(promptGenerator, compilationUnit,
                llmGeneratedTestCode, testFileName);
        String rawTestFileName = promptGenerator.getClassName() + StringUtils.capitalize(methodName) + "Test";
        TestFileGenerator rawTestFileGenerator = createRawTestFileGenerator(promptGenerator, llmGeneratedTestCode,
                rawTestFileName);
        // The enhanced name and content come first, then the raw name and content.
        return new TestFileDetails(testFileName, testFileGenerator.getTestContent(), rawTestFileName,
                rawTestFileGenerator.getTestContent());
    }

    /**
     * Creates a TestFileGenerator object for the enhanced test file.
     *
     * @param promptGenerator      The PromptGenerator object for generating input statements and output formats.
     * @param compilationUnit      The CompilationUnit object for the generated test code.
     * @param llmGeneratedTestCode The generated LLM test code.
     * @param testFileName         The name of the test file.
     * @return The TestFileGenerator object for the enhanced test file.
     */
    private TestFileGenerator createTestFileGenerator(PromptGenerator promptGenerator, CompilationUnit compilationUnit,
                                                      String llmGeneratedTestCode, String testFileName) {
        // Falls back to the unparsed LLM text when parsing failed.
        return new TestFileGenerator(promptGenerator.getPathToSaveFile(),
                testFileName, promptGenerator
                .getGeneratedTestFilePackage(), compilationUnit
                != null ? compilationUnit
                .toString() : llmGeneratedTestCode, promptGenerator
                .getImportPath());
    }

    /**
     * Creates a TestFileGenerator object for the raw test file.
     *
     * @param promptGenerator      The PromptGenerator object for generating input statements and output formats.
     * @param llmGeneratedTestCode The generated LLM test code.
     * @param rawTestFileName      The name of the raw test file.
     * @return The TestFileGenerator object for the raw test file.
     */
    private TestFileGenerator createRawTestFileGenerator(PromptGenerator promptGenerator,
                                                         String llmGeneratedTestCode, String rawTestFileName) {
        // The raw file always holds the trimmed LLM text unchanged, under the "Test" suffix name.
        return new TestFileGenerator(promptGenerator.getPathToSaveFile(), rawTestFileName,
                promptGenerator.getGeneratedTestFilePackage(),
                llmGeneratedTestCode, promptGenerator.getImportPath());
    }

    /**
     * Visitor class for modifying ClassOrInterfaceDeclaration nodes.
     */
    @RequiredArgsConstructor
    private static class ClassOrInterfaceDeclarationVisitor extends VoidVisitorAdapter<Void> {
        private final String classOrInterfaceName;

        /**
         * Modifies the ClassOrInterfaceDeclaration node by setting a new name.
         *
         * @param classOrInterfaceDeclaration The ClassOrInterfaceDeclaration node.
         * @param arg                         The argument passed during the visit.
         */
        @Override
        public void visit(ClassOrInterfaceDeclaration classOrInterfaceDeclaration, Void arg) {
            // super.visit is not called, so member types are not traversed and keep their names.
            // Every top-level class or interface in the unit gets this same name.
            classOrInterfaceDeclaration.setName(classOrInterfaceName);
        }
    }
}

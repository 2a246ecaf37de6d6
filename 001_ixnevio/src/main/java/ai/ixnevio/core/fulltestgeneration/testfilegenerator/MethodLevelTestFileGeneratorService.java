/*
 * Builds one LLM-generated test file for a single public method of the configured class.
 * generateTestFileDetails assembles the method's prompt source code and a PromptGeneratorContext,
 * then collects the signatures of every method exercised in the class's recorded input parameters.
 * It hands both to generateMethodLevelUnitTest, which renders the prompt, calls the LLM client and
 * passes any non-empty reply to processGeneratedTestCode. Every failed step yields an empty
 * Optional rather than an exception. The shown code only reads the two fields, and
 * MethodLevelTestGenerationStrategy shares one instance across all of its per-method tasks.
 */
package ai.ixnevio.core.fulltestgeneration.testfilegenerator;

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
import ai.ixnevio.core.fulltestgeneration.request.TestFileMetadata;
import ai.ixnevio.core.fulltestgeneration.request.prompt.PromptGenerator;
import ai.ixnevio.core.fulltestgeneration.request.prompt.PromptGeneratorContext;
import ai.ixnevio.core.fulltestgeneration.request.prompt.PromptSourceCodeBuilder;
import ai.ixnevio.core.fulltestgeneration.request.prompt.TestGenerationPromptType;
import ai.ixnevio.core.fulltestgeneration.response.TestFileDetails;
import ai.ixnevio.core.parser.asm.util.SignatureUtil;

import com.github.javaparser.ast.body.MethodDeclaration;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public class MethodLevelTestFileGeneratorService implements AbstractTestFileGeneratorService {

    private final TestFileMetadata testConfiguration;
    private final PromptSourceCodeBuilder promptSourceCodeBuilder;

    public MethodLevelTestFileGeneratorService(TestFileMetadata testConfiguration, PromptSourceCodeBuilder promptSourceCodeBuilder) {
        this.testConfiguration = testConfiguration;
        this.promptSourceCodeBuilder = promptSourceCodeBuilder;
    }

    /**
     * Returns empty when no prompt source code can be built or the method is null. The input
     * parameters are looked up by the class's binary name before those checks, so that lookup runs
     * even when the result is then discarded.
     */
    public Optional<TestFileDetails> generateTestFileDetails(MethodDeclaration publicMethod, String returnType, List<String> listOfTestMethods, String ixnevioGeneratedTestFilePath) {
        String className = testConfiguration.clazz().getSimpleName();
        TestInputParameters testInputParameters = ImportHandler.getInputParameters(testConfiguration.clazz().getName());
        // Starts the builder at 0 with a new empty set, so nothing from an earlier method's call
        // carries over into this prompt.
        String promptMethodSourceCode = promptSourceCodeBuilder.getPromptSourceCodeForPublicMethod(testConfiguration.clazz(), 0, new HashSet<>(), publicMethod, returnType);
        if (promptMethodSourceCode != null && publicMethod != null) {
            // Every context from this service uses WITH_IXNEVIO_GENERATED_TEST. It pairs the
            // method's prompt source with the path of the existing generated test file and the
            // names of its test methods.
            PromptGeneratorContext promptGeneratorContext = new PromptGeneratorContext(
                promptMethodSourceCode,
                testConfiguration.pathToSaveFile(),
                testConfiguration.generatedTestFilePackage(),
                className,
                testConfiguration.clazz().getName(),
                publicMethod.getName().asString(),
                listOfTestMethods,
                ixnevioGeneratedTestFilePath,
                TestGenerationPromptType.WITH_IXNEVIO_GENERATED_TEST
            );
            PromptGenerator promptGenerator = PromptGenerator.create(promptGeneratorContext);
            // The signatures cover exercised methods recorded on all methods and paths of the
            // class, not only on publicMethod.
            Set<String> methodSignatures = getMethodSignatures(testInputParameters);

            return generateMethodLevelUnitTest(promptGeneratorContext, promptGenerator, publicMethod.getName().asString(), methodSignatures);
        }
        return Optional.empty();
    }

    /**
     * Walks every method and then each of its paths. The HashSet drops duplicates when the same
     * collaborator call is recorded on several paths.
     */
    private Set<String> getMethodSignatures(TestInputParameters testInputParameters) {
        Set<String> methodSignatures = new HashSet<>();
        testInputParameters.getMethods()
            .forEach(methodInputParameters -> methodInputParameters.getPaths()
                .forEach(pathInputParameters -> findMethodSignatures(pathInputParameters, methodSignatures)));

        return methodSignatures;
    }


    /**
     * Only parameters with a recorded exercised method contribute. Each one adds a signature built
     * from the runtime value types of its arguments and its return value, generics included.
     */
    private void findMethodSignatures(PathInputParameters pathInputParameters, Set<String> methodSignatures) {
        List<InputParameter> inputParameters = pathInputParameters.getInputParameters();
        for (InputParameter inputParameter : inputParameters) {
            if (inputParameter.getMethodExercised() != null) {
                MethodExercised methodExercised = inputParameter.getMethodExercised();

                List<MethodParameterExercised> parameters = methodExercised.getParameters();
                List<String> argumentTypes = parameters.stream()
                    .map(parameter -> {
                        Value realValue = parameter.getValue();
                        return ClassUtil.fullTypeWithGenericsToString(realValue.getValueType(), realValue.getGenericValueType());
                    }).toList();

                Value returnValue = methodExercised.getReturnValue();
                String methodName = "";
                // Static calls get the modifier text prepended to the name, so a static exercised
                // method named now becomes "public static now" before the signature is built.
                // Instance calls keep the bare name.
                if (inputParameter.getType() == InputParameterType.STATIC) {
                    methodName = "public static ";
                }
                methodName = methodName + methodExercised.getName();

                String signature = SignatureUtil.buildMethodSignature(
                    methodName,
                    argumentTypes,
                    returnValue.getValueType(),
                    returnValue.getGenericValueType());

                signature = handleExceptionInMethodSignature(signature, methodExercised.getThrowsExceptions());
                methodSignatures.add(signature);
            }
        }
    }

    /**
     * A null or empty list leaves the signature unchanged. For example, a list of IOException and
     * SQLException appends " throws IOException, SQLException".
     */
    private String handleExceptionInMethodSignature(String signature, List<String> throwsExceptions) {
        if (CollectionUtils.isNotEmpty(throwsExceptions)) {
            return signature + " throws " + String.join(", ", throwsExceptions);
        }
        return signature;
    }

    /**
     * Both prompt parts are trimmed first, so whitespace-only text counts as empty and the LLM
     * call is skipped altogether.
     */
    private Optional<TestFileDetails> generateMethodLevelUnitTest(PromptGeneratorContext promptGeneratorContext, PromptGenerator promptGenerator, String methodName, Set<String> methodSignatures) {

        String promptStatement = promptGenerator.generateInputStatement().trim();
        String outputFormat = promptGenerator.generatedOutputFormat().trim();

        if (StringUtils.isEmpty(promptStatement) || StringUtils.isEmpty(outputFormat)) {
            return Optional.empty();
        } else {
            // A new client manager is created for each call, and the exercised-method signatures
            // are sent along with the prompt and the output format.
            LLMClientManager llmClientManager = new LLMClientManager();
            String llmGeneratedTestCode = llmClientManager.getGeneratedTestFile(promptStatement, outputFormat, methodSignatures).trim();
            // A reply that is empty after trimming returns empty instead of producing a test file.
            if (!StringUtils.isEmpty(llmGeneratedTestCode)) {
                return Optional.of(processGeneratedTestCode(promptGeneratorContext, llmGeneratedTestCode, methodName));
            }
        }
        return Optional.empty();
    }
}

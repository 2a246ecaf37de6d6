package ai.ixnevio.core.generator.engine;

import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;
import ai.ixnevio.core.generator.beans.ClassRenderer;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.handlers.DataHandler;
import ai.ixnevio.core.generator.renderer.bean.AbstractRenderer;
import ai.ixnevio.core.generator.renderer.factory.RendererFactory;
import ai.ixnevio.core.generator.stage.InputParametersStageProcessor;
import ai.ixnevio.core.generator.template.UnitTestLibraryTemplate;
import ai.ixnevio.core.generator.util.TemplateFactory;
import ai.ixnevio.core.parser.model.ClassModel;
import ai.ixnevio.core.reconciliator.ReconciliatorUtil;

import com.github.javaparser.ast.CompilationUnit;

import java.io.File;

/**
 * Generates the test source for a class model:
 * <ol>
 *   <li>Creates the output data and the renderer</li>
 *   <li>Builds the generation data and runs the input parameter stage</li>
 *   <li>Runs the registered data handlers and the renderer stages</li>
 *   <li>Returns the rendered output</li>
 * </ol>
 */
public class TestSourceGenerator {

    private final ClassLoader classLoader;
    private final ClassModel classModel;
    private final TestInputParameters inputParameters;
    private final UnitTestLibraryTemplate template;
    private final String packageName;
    private final File sourceFile;
    private final TestInputParameters rendererParameters;
    private final Integer languageLevel;

    public TestSourceGenerator(
            ClassLoader classLoader,
            ClassModel classModel,
            TestInputParameters inputParameters,
            UnitTestLibraryTemplate template,
            String packageName,
            File sourceFile,
            TestInputParameters rendererParameters,
            Integer languageLevel) {
        this.classLoader = classLoader;
        this.classModel = classModel;
        this.inputParameters = inputParameters;
        this.template = template;
        this.packageName = packageName;
        this.sourceFile = sourceFile;
        this.rendererParameters = rendererParameters;
        this.languageLevel = languageLevel;
    }

    public TestSourceGenerator(
            ClassLoader classLoader,
            ClassModel classModel,
            TestInputParameters inputParameters,
            UnitTestLibraryTemplate template,
            File sourceFile,
            TestInputParameters rendererParameters,
            Integer languageLevel) {
        // Takes the package name from the class model instead of a separate argument.
        this(classLoader, classModel, inputParameters, template, classModel.getPackageName(), sourceFile, rendererParameters, languageLevel);
    }

    /**
     * Generates the test source code.
     *
     * @return Generated Java test file as String
     */
    public String generateTestSource() {
        // Each call builds fresh output data, so repeated calls do not share state. The BATCH_JOB
        // system property is read at this point.
        TestOutputData testOutputData = new TestOutputData(classModel.getName(), packageName, TemplateFactory.forJavaVersion(classLoader, languageLevel));

        // The renderer is created before the generation data because the input parameter stage in
        // createGenerationContext receives it.
        AbstractRenderer renderer = RendererFactory.createRenderer(classLoader, template, testOutputData);
        // Build the generation data from the input parameters and the class model
        TestGenerationData testGenerationData = createGenerationContext(classLoader, template, testOutputData, renderer, classModel, inputParameters);
        // Run the registered data handlers
        for (DataHandler handler : testGenerationData.getClassLevelGenerationData().getGenerationConfig().getHandlerRegistry().getRegisteredHandlers()) {
            handler.process(testGenerationData, testOutputData);
        }

        // Run the renderer stages
        renderer.executeStages(testGenerationData, testOutputData);

        // Render the final output
        return new ClassRenderer(sourceFile, testOutputData, template, inputParameters, rendererParameters).render();
    }

    /**
     * Builds the generation data, parsing the existing source file if present,
     * and runs the input parameter stage on it.
     *
     * @return The generation data for the class
     */
    private TestGenerationData createGenerationContext(
            ClassLoader classLoader,
            UnitTestLibraryTemplate template,
            TestOutputData testOutputData,
            AbstractRenderer renderer,
            ClassModel classModel,
            TestInputParameters inputParameters) {
        // With no source file, or a path that does not exist, the compilation unit stays null and
        // the generation data is built without parsed source.
        CompilationUnit compilationUnit = null;
        if (sourceFile != null && sourceFile.exists())
            compilationUnit = ReconciliatorUtil.parseJavaFile(sourceFile);
        TestGenerationData testGenerationData = new TestGenerationData(template, inputParameters, classModel, compilationUnit);
        // Runs before the method returns, so callers always receive generation data that has been
        // through the input parameter stage.
        new InputParametersStageProcessor(classLoader).execute(testGenerationData, testOutputData, renderer);
        return testGenerationData;
    }


}

/*
 * Generates the source of one test class for a target class. It builds a shared TestOutputData and
 * picks the test type: integration when TestTypeUtil reports the target as a controller, unit
 * otherwise. That choice drives both the renderer factory and the final ClassRenderer. A
 * preparation stage builds the TestGenerationData, loading an existing test file into it when one
 * exists on disk. Then every DataHandler registered on the template runs in list order, each
 * appending statements to the same output data. The renderer renders everything, and ClassRenderer
 * turns the result into the returned string. The nine fields are copied once at construction and
 * only read afterwards.
 */
package ai.ixnevio.core.generator.engine;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.di.DependencyInjector;
import ai.ixnevio.core.enums.TestType;
import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;
import ai.ixnevio.core.facade.GeneratorParameters;
import ai.ixnevio.core.generator.beans.ClassRenderer;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.handlers.DataHandler;
import ai.ixnevio.core.generator.renderer.bean.AbstractTestRenderer;
import ai.ixnevio.core.generator.renderer.factory.TestRendererFactory;
import ai.ixnevio.core.generator.stage.TestPreparationStage;
import ai.ixnevio.core.generator.util.VersionUtil;
import ai.ixnevio.core.reconciliator.ReconciliatorUtil;
import ai.ixnevio.core.settings.TestLibraryVersion;
import ai.ixnevio.core.util.TestTypeUtil;
import ai.ixnevio.test.commons.platform.UnitTestLibraryTemplate;

import com.github.javaparser.ast.CompilationUnit;

import java.io.File;
import java.util.List;

public class TestCreationEngine {

    private final String testClassName;
    private final TestInputParameters parameters;
    private final UnitTestLibraryTemplate templateName;
    private final TestLibraryVersion testLibraryVersion;
    private final String testPackageName;
    private final File oldTestFile;
    private final TestInputParameters savedTestInputParams;
    private final Integer javaVersion;
    private final boolean reconcile;

    /**
     * Copies every value out of the parameter bean, so later changes to that bean do not reach an
     * engine that is already built.
     */
    public TestCreationEngine(GeneratorParameters generatorParameters) {
        this.testClassName = generatorParameters.getTestClassName();
        this.parameters = generatorParameters.getParameters();
        this.templateName = generatorParameters.getTemplateName();
        this.testLibraryVersion = generatorParameters.getTestLibraryVersion();
        this.testPackageName = generatorParameters.getTestPackageName();
        this.oldTestFile = generatorParameters.getOldTestFile();
        this.savedTestInputParams = generatorParameters.getSavedTestInputParams();
        this.javaVersion = generatorParameters.getJavaVersion();
        this.reconcile = generatorParameters.isReconcile();
    }

    /**
     * For callers that name no test class (the YAML test generator): the test class is named after
     * the target class with the template's test file suffix, e.g. Foo gives FooIxnevioGeneratedTest
     * for JUnit 5, and an old test file, when given, is merged.
     */
    public TestCreationEngine(TestInputParameters parameters, UnitTestLibraryTemplate templateName,
                              TestLibraryVersion testLibraryVersion, String testPackageName, File oldTestFile,
                              TestInputParameters savedTestInputParams, Integer javaVersion) {
        // The reconcile flag is always passed as true on this path, while the other constructor
        // takes whatever the caller's bean holds.
        this(new GeneratorParameters(ClassUtil.extractClassName(parameters.getTargetClass().getFullClassName())
                + templateName.getTestFileNameSuffix(), parameters, templateName, testLibraryVersion, testPackageName,
                oldTestFile, savedTestInputParams, javaVersion, true));
    }

    /**
     * Each call builds a fresh TestOutputData and TestGenerationData, so nothing from one run
     * carries into the next apart from the final fields.
     */
    public String generate() {
        TestOutputData outputData = new TestOutputData(parameters.getTargetClass().getFullClassName(),
                                                       testPackageName,
                                                       VersionUtil.getLanguageLevelTemplate(javaVersion));

        // Members are injected before the output data is handed to the renderer factory and the
        // handlers, so all of them see the injected collaborators.
        DependencyInjector.getInstance().injectMembers(outputData);

        TestType testType = TestType.UNIT_TEST;

        // Only the full class name of the target decides this; anything that is not a controller
        // stays a unit test.
        if (TestTypeUtil.isController(this.parameters.getTargetClass().getFullClassName())) {
            testType = TestType.INTEGRATION_TEST;
        }

        AbstractTestRenderer abstractTestRenderer = TestRendererFactory.get(this.testClassName,
                                                                            this.templateName,
                                                                            this.testLibraryVersion,
                                                                            outputData,
                                                                            testType == TestType.INTEGRATION_TEST);

        // The handler list below is read from the generation data only after this preparation
        // stage has run on it.
        TestGenerationData testGenerationData = preparationStage(outputData, abstractTestRenderer);

        List<DataHandler> dataHandlers = testGenerationData.getClassLevelGenerationData().getClassMetaData()
                .getTemplate().getRegisteredHandlers();


        // Order matters: the assert-exception handlers remove object-creation statements that
        // earlier handlers placed in a path's statements, so they must come after those handlers.
        for (DataHandler next : dataHandlers) {
            next.process(testGenerationData, outputData);
        }

        // Rendering happens after all handlers, so it sees every statement they added.
        abstractTestRenderer.renderAll(testGenerationData, outputData);

        // The old test file and the saved input parameters are passed through here, so a previous
        // test can be merged into the rendered class.
        return new ClassRenderer(this.oldTestFile, outputData, this.templateName, this.parameters,
                                 this.savedTestInputParams, testType, this.reconcile).render();
    }

    /**
     * Returns the generation data after TestPreparationStage has run on it with the same output
     * data and renderer that generate() uses.
     */
    private TestGenerationData preparationStage(TestOutputData outputData, AbstractTestRenderer abstractTestRenderer) {
        CompilationUnit alreadySavedTestCompilationUnit = null;

        // A null path or a file that is not on disk both leave the saved compilation unit null, so
        // generation proceeds as if there were no earlier test.
        if (null != oldTestFile && oldTestFile.exists()) {
            alreadySavedTestCompilationUnit = ReconciliatorUtil.loadSavedTestFile(oldTestFile);
        }

        TestGenerationData testGenerationData = new TestGenerationData(templateName,
                parameters, alreadySavedTestCompilationUnit,
                parameters.getTargetClass().getFullClassName());

        TestPreparationStage testPreparationStage = new TestPreparationStage();
        testPreparationStage.execute(testGenerationData, outputData, abstractTestRenderer);

        return testGenerationData;
    }

}

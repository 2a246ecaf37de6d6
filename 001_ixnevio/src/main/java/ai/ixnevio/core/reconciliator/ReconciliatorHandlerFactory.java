package ai.ixnevio.core.reconciliator;

import ai.ixnevio.core.context.ExecutionContextHolder;
import ai.ixnevio.core.enums.TestType;
import ai.ixnevio.core.reconciliator.handlers.BeforeAndAfterMethodsReconciliator;
import ai.ixnevio.core.reconciliator.handlers.ClassAnnotationsReconciliator;
import ai.ixnevio.core.reconciliator.handlers.ClassDependenciesReconciliator;
import ai.ixnevio.core.reconciliator.handlers.ImportTestCodeReconciliator;
import ai.ixnevio.core.reconciliator.handlers.MethodAnnotationsReconciliator;
import ai.ixnevio.core.reconciliator.handlers.MethodCommentsReconciliator;
import ai.ixnevio.core.reconciliator.handlers.RetainTestNameChangeReconciliator;
import ai.ixnevio.core.reconciliator.handlers.RetainUserMethodsReconciliator;
import ai.ixnevio.core.reconciliator.handlers.SubClassReconciliator;
import ai.ixnevio.core.reconciliator.handlers.UserChangedMethodReconciliator;
import ai.ixnevio.core.settings.ProjectConfiguration;
import ai.ixnevio.core.settings.ProjectConfigurationProvider;
import ai.ixnevio.core.settings.TestGenerationAction;
import ai.ixnevio.test.commons.platform.UnitTestLibraryTemplate;

import java.util.ArrayList;
import java.util.List;

import lombok.experimental.UtilityClass;

/**
 * For priority of reconcilation the it is in hierarchy of loading.
 */
@UtilityClass
public final class ReconciliatorHandlerFactory {

    /**
     * Handlers run in list order, and each handler depends on the ones before it having run.
     * Reordering changes which class members survive reconciliation.
     */
    public static List<TestCodeReconciliator> getHandlers(UnitTestLibraryTemplate template, final TestType testType) {

        // Returns a new mutable list on every call.
        List<TestCodeReconciliator> testCodeReconciliators = new ArrayList<>();
        // Needs a context with a project id already set in ExecutionContextHolder. The configured
        // action decides whether UserChangedMethodReconciliator is added.
        ProjectConfiguration projectConfiguration = ProjectConfigurationProvider.getInstance().get(ExecutionContextHolder.get().getProjectId());

        //imports can have comments, and it depends on method, hence imports needs to be before methods
		testCodeReconciliators.add(new ImportTestCodeReconciliator());

        // method comments can be in any class
        testCodeReconciliators.add(new MethodCommentsReconciliator());

        //retain the user methods in the any class, kept after method comment because it resolves the method removal during priority
        testCodeReconciliators.add(new RetainUserMethodsReconciliator());

        // class dependencies like autowired should be before method annotations since they can be referred in method annotations
		testCodeReconciliators.add(new ClassDependenciesReconciliator());

        // class annotations will be above class dependencies,if they are before class dependencies comments the class can be removed
		testCodeReconciliators.add(new ClassAnnotationsReconciliator());

        // these are inside method so it depends on method and it needs to be reconciled before the user manual method changes
		testCodeReconciliators.add(new MethodAnnotationsReconciliator());

        //method reconcilations which are overriding, can only be done for the automated path, not codeless
        if(!TestGenerationAction.CODELESS_ACTION.equals(projectConfiguration.getAction()))
            testCodeReconciliators.add(new UserChangedMethodReconciliator(template, testType));

        // sub classes and nested classes needs to be together which handle the modifiers also
        testCodeReconciliators.add(new SubClassReconciliator());

        // BeforeAll and After methods are present in the class level which has both annotation and modifiers
        testCodeReconciliators.add(new BeforeAndAfterMethodsReconciliator(template));

        // Holds eight handlers for the codeless action and nine otherwise.
        return testCodeReconciliators;
    }


    /**
     * Provides a list of test code reconciliators for reconciling yaml files.
     *
     * @return A list of test code reconciliators.
     */
    public static List<TestCodeReconciliator> getYamlReconciliatorHandlers() {
        // YAML reconciliation only carries over renamed test paths. List.of gives an immutable
        // single-element list.
		return List.of(new RetainTestNameChangeReconciliator());
	}

}

/*
 * Supplies the handler list for generating JUnit 5 tests of WebFlux code, overriding only
 * getRegisteredHandlers of the Spring WebMvc JUnit 5 template it extends. Most entries are the
 * same generic and WebMvc handlers, with WebFlux-named handlers used for the act stage and the
 * specific assertion.
 */
package ai.ixnevio.core.generator.template;

import ai.ixnevio.core.generator.handlers.AfterEachDataJunit5Handler;
import ai.ixnevio.core.generator.handlers.AssertExceptionThrownSpringWebMvcHandler;
import ai.ixnevio.core.generator.handlers.BeforeEachDataJunit5Handler;
import ai.ixnevio.core.generator.handlers.BranchCommentsHandler;
import ai.ixnevio.core.generator.handlers.ClassModelDataHandler;
import ai.ixnevio.core.generator.handlers.CreateObjectActStageWebFluxHandler;
import ai.ixnevio.core.generator.handlers.DataHandler;
import ai.ixnevio.core.generator.handlers.DependencyPosTargetCreationArrangeStageDataHandler;
import ai.ixnevio.core.generator.handlers.DependencyPreTargetCreationArrangeStageDataHandler;
import ai.ixnevio.core.generator.handlers.FieldsToMockDataHandler;
import ai.ixnevio.core.generator.handlers.HttpServletRequestWebMvcHandler;
import ai.ixnevio.core.generator.handlers.LocalVariableDependencyDataHandler;
import ai.ixnevio.core.generator.handlers.MockFieldsAtClassLevelHandler;
import ai.ixnevio.core.generator.handlers.PathExceptionsThrownSpringWebMvcHandler;
import ai.ixnevio.core.generator.handlers.SpecificAssertStatementWebFluxHandler;
import ai.ixnevio.core.generator.handlers.SpringWebMvcAfterAllMethodHandler;
import ai.ixnevio.core.generator.handlers.StaticVariablesDataHandler;
import ai.ixnevio.core.generator.handlers.TryStatementForStaticVariablesHandler;

import java.util.Arrays;
import java.util.List;

public class WebFluxJavaJunit5TestTemplate extends SpringWebMvcJavaJUnit5TestTemplate {
	/**
	 * Replaces the parent's handler registration; any other template behaviour comes unchanged
	 * from SpringWebMvcJavaJUnit5TestTemplate.
	 */
	@Override
	public List<DataHandler> getRegisteredHandlers() {
		// Each call builds fresh handler instances in the order written here. Arrays.asList
		// returns a fixed-size list, so a caller that adds or removes a handler gets
		// UnsupportedOperationException, though set still works.
		return Arrays.asList(
				new ClassModelDataHandler(),
				new FieldsToMockDataHandler(),
				new BeforeEachDataJunit5Handler(),
				new AfterEachDataJunit5Handler(),
				new StaticVariablesDataHandler(),
				new LocalVariableDependencyDataHandler(),
				new DependencyPreTargetCreationArrangeStageDataHandler(),
				new DependencyPosTargetCreationArrangeStageDataHandler(),
				new HttpServletRequestWebMvcHandler(),
				new CreateObjectActStageWebFluxHandler(),
				new AssertExceptionThrownSpringWebMvcHandler(),
				new SpecificAssertStatementWebFluxHandler(),
				new TryStatementForStaticVariablesHandler(),
				new PathExceptionsThrownSpringWebMvcHandler(),
				new BranchCommentsHandler(),
				new SpringWebMvcAfterAllMethodHandler(),
				new MockFieldsAtClassLevelHandler()
				);
	} 

}

/*
 * Maps each UnitTestLibraryTemplate constant to a concrete TestTemplate. Every template it creates
 * receives the class loader given at construction, so all of them resolve classes against the same
 * loader.
 */
package ai.ixnevio.core.generator.template.factory;

import ai.ixnevio.core.generator.template.JUnit4Template;
import ai.ixnevio.core.generator.template.JUnit5Template;
import ai.ixnevio.core.generator.template.SpringWebMvcJUnit4Template;
import ai.ixnevio.core.generator.template.SpringWebMvcJUnit5Template;
import ai.ixnevio.core.generator.template.UnitTestLibraryTemplate;
import ai.ixnevio.core.generator.template.bean.TestTemplate;

public class TestTemplateFactory {
	
	private final ClassLoader classLoader;
	
	public TestTemplateFactory(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	public TestTemplate createTemplate(UnitTestLibraryTemplate template) {

		// The switch expression has no default, so it must cover every enum constant to compile. A
		// null argument throws NullPointerException.
		return switch (template) {
			case JUNIT_5 -> new JUnit5Template(classLoader);
			case JUNIT_4 -> new JUnit4Template(classLoader);
			case SPRING_MVC_JUNIT5 -> new SpringWebMvcJUnit5Template(classLoader);
			case SPRING_MVC_JUNIT4 -> new SpringWebMvcJUnit4Template(classLoader);
		};
	}
}

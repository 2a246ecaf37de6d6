/*
 * Produces test source text by building a TestCreationEngine from the parameters and returning its
 * generate result.
 */
package ai.ixnevio.core.facade;

import ai.ixnevio.core.generator.engine.TestCreationEngine;

public class TestCodeGenerator {

	public String generateTestCode(GeneratorParameters generatorParameters) {
		final TestCreationEngine engine = new TestCreationEngine(generatorParameters);
		return engine.generate();
	}

}

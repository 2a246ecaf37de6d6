/*
 * Supplies a TestSourceCodeReader for a test file within a project.
 */
package ai.ixnevio.core.facade;

import ai.ixnevio.core.parser.test.TestSourceCodeReader;

public interface SourceCodeParserFacade {

  TestSourceCodeReader getTestHelper(String projectId, ClassLoader classLoader, String filePath);

}

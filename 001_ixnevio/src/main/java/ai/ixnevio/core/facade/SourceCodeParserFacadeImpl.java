/*
 * Builds the TestSourceCodeReader inside a ContextAwareOperation for the given project and class
 * loader, so the reader's construction runs with that context in effect.
 */
package ai.ixnevio.core.facade;

import ai.ixnevio.core.context.ContextAwareOperation;
import ai.ixnevio.core.context.ContextWrapper;
import ai.ixnevio.core.parser.test.TestSourceCodeReader;

public class SourceCodeParserFacadeImpl implements SourceCodeParserFacade {

  @Override
  public TestSourceCodeReader getTestHelper(String projectId, ClassLoader classLoader, String filePath) {
    return new ContextAwareOperation(new ContextWrapper(projectId, classLoader))
        .execute(() -> new TestSourceCodeReader(filePath));
  }
}

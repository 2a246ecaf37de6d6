/*
 * An immutable record grouping the per-class values for one CI task, from paths and build settings
 * to the facade.
 */
package ai.ixnevio.unit;

import ai.ixnevio.core.cli.facade.TestingServicesFacade;

public record CITaskContext(String ciStatus, String finalProjectRoot, String sourceClass, String modulePath,
							TestingServicesFacade facade, String yamlFilePath, String testFilePath,
							String testClassFilePath, String testingFramework, String testLibraryVersion,
							String pathToSaveGitDiff) {
}

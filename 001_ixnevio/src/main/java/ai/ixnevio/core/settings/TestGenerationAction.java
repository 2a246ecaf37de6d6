/*
 * How test generation was started; ProjectConfiguration defaults to LAUNCHER_ACTION.
 */
package ai.ixnevio.core.settings;

public enum TestGenerationAction {
    GENERATE_TEST_ACTION,
    BATCH_ACTION,
    LAUNCHER_ACTION,
    CODELESS_ACTION
}

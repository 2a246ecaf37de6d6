/*
 * Reuses the JUnit 5 act-stage generation unchanged for TestNG tests.
 */
package ai.ixnevio.core.generator.handlers;

public class CreateObjectActStageTestNgHandler extends CreateObjectActStageJunit5Handler {


}

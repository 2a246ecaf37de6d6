/*
 * Unchecked exception with a fixed message for an unsupported test execution platform.
 */
package ai.ixnevio.test.executor.exception;

public class UnsupportedUnitTestExecutionPlatformException extends RuntimeException{
    public UnsupportedUnitTestExecutionPlatformException(){
        super("Only Junit4/Junit5/TestNg execution platorm are supported");
    }
}

/*
 * Unchecked exception whose fixed message names the three supported frameworks.
 */
package ai.ixnevio.test.commons.exception;

public class UnsupportedTestingFrameworkException extends RuntimeException {

    public UnsupportedTestingFrameworkException() {
        super("Only Junit4/Junit5/TestNg are supported");
    }

}

/*
 * Immutable holder for a Spring Web MVC exception assertion: the exception's class and name plus
 * the statements it covers, read through Lombok-generated getters.
 */
package ai.ixnevio.core.generator.statements.bean;

import ai.ixnevio.core.generator.statements.TestStatement;

import java.util.List;

import lombok.Data;

@Data
public class AssertExceptionThrownSpringWebMvcStateData extends StateData {

    private final String exceptionClass;
    private final String exceptionName;
    /**
     * Stored as given, so the list is shared with the caller.
     */
    private final List<TestStatement> statement;

    public AssertExceptionThrownSpringWebMvcStateData(String exceptionClass, String exceptionName, List<TestStatement> statement) {
        this.exceptionClass = exceptionClass;
        this.exceptionName = exceptionName;
        this.statement = statement;
    }
}

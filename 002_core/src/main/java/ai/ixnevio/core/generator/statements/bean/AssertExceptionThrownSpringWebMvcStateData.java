/*
 * Holds the exception class, exception name and statements for a Spring Web MVC thrown-exception
 * assertion, built by the Lombok constructor in field order.
 */
package ai.ixnevio.core.generator.statements.bean;

import ai.ixnevio.core.generator.statements.Statement2;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class AssertExceptionThrownSpringWebMvcStateData extends StateData {
    private final String exceptionClass;
    private final String exceptionName;
    private final List<Statement2> statement;
}

/*
 * Holds one test method's name and its TestMethodStatus, with Lombok generating the getters.
 */
package ai.ixnevio.core.facade;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class TestMethodResult {
    private String testName;
    private TestMethodStatus status;
}

/*
 * Mocking calls, each given by owning class, method name and parameter count, such as
 * Mockito.mockStatic with one argument.
 */
package ai.ixnevio.core.settings;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum MockingFunction {
    MOCK_STATIC("org.mockito.Mockito", "mockStatic", 1),
    OPEN_MOCKS("org.mockito.MockitoAnnotations", "openMocks", 1);

    private final String fullClassName;
    private final String methodName;
    private final int parameterCount;
}

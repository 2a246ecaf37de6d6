/*
 * Groups a test file, a class name and method names; Lombok generates the constructor and getters.
 */
package ai.ixnevio.core.facade.vo;

import java.io.File;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class MethodsToComment {
    private final File testFile;
    private String className;
    private final List<String> methods;
}

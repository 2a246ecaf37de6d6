/*
 * Holds one instruction of a path: its source line number, its index, its source text and the
 * dependencies used there; Lombok supplies accessors, equals and hashCode.
 */
package ai.ixnevio.core.parser.model;

import ai.ixnevio.core.parser.model.dependency.Dependency;

import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;

@AllArgsConstructor
@Data
public class PathInstruction {

    private final int lineNumber;
    private final int index;
    private final String sourceCode;
    private final List<Dependency> dependencies;

    /**
     * Prints "(line) source -" and then each dependency on its own tab-indented line.
     */
    @Override
    public String toString() {
        return "(" + lineNumber + ") " + sourceCode + " - \n\t" + dependencies.stream()
                .map(dep -> " - " + dep).collect(Collectors.joining("\n\t"));
    }
}

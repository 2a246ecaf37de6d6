/*
 * One instruction on a path: its line number, index, source text and the dependencies it involves.
 * Equality and hash code cover all four fields.
 */
package ai.ixnevio.core.parser.model;

import ai.ixnevio.core.parser.model.dependency.Dependency;

import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
@AllArgsConstructor
public class PathInstruction {

   private final int lineNumber;
   private final int index;
   private final String sourceCode;
   private final List<Dependency> dependencies;

   @Override
   public String toString() {
      // Prints "(line) source -" then each dependency on its own tab-indented line prefixed with "
      // - ".
      return "(" + lineNumber + ") " + sourceCode + " - \n\t"
         + dependencies.stream().map(d -> " - " + d).collect(Collectors.joining("\n\t"));
   }
}

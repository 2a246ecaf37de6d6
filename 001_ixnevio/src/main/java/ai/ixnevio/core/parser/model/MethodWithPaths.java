/*
 * Pairs a method's description with the execution paths found through it, its source range,
 * whether it is static, and an instruction fingerprint. Dependencies of all paths are flattened
 * into one list, and a complexity rating is derived from the path count alone and serialized
 * through its getter.
 */
package ai.ixnevio.core.parser.model;

import ai.ixnevio.core.parser.model.dependency.Dependency;
import ai.ixnevio.core.parser.source.MethodExpressionRange;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;

@Getter
@JsonPropertyOrder({"info", "isStaticMethod", "complexity", "range", "fingerprint", "paths"})
public class MethodWithPaths {

   private final MethodCallInfo info;
   private final MethodExpressionRange range;
   private final List<Path> paths;
   private final String instructionFingerprint;
   // Kept out of JSON while the fingerprint derived from it is still serialized.
   @JsonIgnore
   private final String instructionFingerprintContent;
   private final boolean isStaticMethod;

   public MethodWithPaths(MethodCallInfo methodCallInfo, List<Path> paths, MethodExpressionRange range, boolean isStaticMethod,
                          String instructionFingerprint, String instructionFingerprintContent) {
      this.range = range;
      this.info = methodCallInfo;
      this.paths = paths;
      this.isStaticMethod = isStaticMethod;
      this.instructionFingerprint = instructionFingerprint;
      this.instructionFingerprintContent = instructionFingerprintContent;
   }

   @JsonIgnore
   public List<Dependency> getAllDependencies() {
      // Concatenates each path's full dependency list in path order; a dependency met on several
      // paths appears once per path.
      return paths.stream().map(Path::getAllDependencies).flatMap(Collection::stream).toList();
   }

   // Rating uses path count only: 0 to 7 paths is LOW, 8 to 10 MODERATE, 11 or more HIGH; for
   // example 9 paths gives MODERATE.
   public Complexity getComplexity() {
      if (paths.size() <= 7)
         return Complexity.LOW;
      else if (paths.size() <= 10)
         return Complexity.MODERATE;
      else
         return Complexity.HIGH;
   }

   @Override
   public String toString() {
      return info + "\n" + paths.stream().map(Object::toString).collect(Collectors.joining("\n"));
   }
}

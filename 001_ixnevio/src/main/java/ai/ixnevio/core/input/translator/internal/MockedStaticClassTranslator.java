/*
 * Maps the names of statically mocked classes that call real methods between their full form and
 * their YAML form: toYaml registers each name with ImportsHandler.add, and fromYaml resolves each
 * one with get.
 */
package ai.ixnevio.core.input.translator.internal;

import ai.ixnevio.core.input.translator.internal.imports.ImportsHandler;

import com.google.inject.Singleton;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@Singleton
@NoArgsConstructor(access = AccessLevel.PACKAGE)
public class MockedStaticClassTranslator {

  public Set<String> toYaml(
      ImportsHandler importsHandler, Set<String> mockedStaticClassesWithCallRealMethods) {
    // Null or empty input gives a new, modifiable empty set. Otherwise Collectors.toSet is used,
    // so the order is not kept, and names that map to the same form collapse into one entry.
    if (mockedStaticClassesWithCallRealMethods == null
        || mockedStaticClassesWithCallRealMethods.isEmpty()) {
      return new LinkedHashSet<>();
    }
    return mockedStaticClassesWithCallRealMethods.stream()
        .map(className -> importsHandler.add(className))
        .collect(Collectors.toSet());
  }

  public Set<String> fromYaml(
      ImportsHandler importsHandler, Set<String> mockedStaticClassesWithCallRealMethods) {
    if (mockedStaticClassesWithCallRealMethods == null
        || mockedStaticClassesWithCallRealMethods.isEmpty()) {
      return new LinkedHashSet<>();
    }
    return mockedStaticClassesWithCallRealMethods.stream()
        .map(importsHandler::get)
        .collect(Collectors.toSet());
  }
}

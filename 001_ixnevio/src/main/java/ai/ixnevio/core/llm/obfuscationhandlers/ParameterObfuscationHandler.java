/*
 * Renames one Parameter node in place and records the rename in the shared map, so later
 * references that look up this name get the same new name.
 */
package ai.ixnevio.core.llm.obfuscationhandlers;

import ai.ixnevio.core.llm.Obfuscator;

import com.github.javaparser.ast.body.Parameter;

import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
@EqualsAndHashCode
public class ParameterObfuscationHandler implements ObfuscationHandler {

  private final Parameter parameter;

  @Override
  public void handle(Map<String, String> obfuscationMap, Obfuscator obfuscator) {
    String parameterName = parameter.getNameAsString();
    // A name seen before, such as a second parameter also called x, reuses its mapped name instead
    // of asking getVariableName for another one.
    if (!obfuscationMap.containsKey(parameterName)) {
      String obfuscatedName = obfuscator.getVariableName();
      obfuscationMap.put(parameterName, obfuscatedName);
      parameter.setName(obfuscatedName);
    } else {
      parameter.setName(obfuscationMap.get(parameterName));
    }
  }

}

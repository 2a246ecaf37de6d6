/*
 * Holds the code and the input parameters a PromptGenerator reads. Each parameter is ((t1, t2),
 * name), and the inner pair goes to ClassUtil.typeToString.
 */
package ai.ixnevio.core.llm.prompt;

import java.util.List;

import lombok.Getter;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
public class PromptAttributes {

  private static final Logger log = LoggerFactory.getLogger(PromptAttributes.class);

  String compilationUnit;
  List<Pair<Pair<String, String>, String>> inputParameters;

  public PromptAttributes(
      String compilationUnitCode,
      List<Pair<Pair<String, String>, String>> inputParameters) {
    this.compilationUnit = compilationUnitCode;
    this.inputParameters = inputParameters;
  }
}

/*
 * Builds the text that asks a language model to produce values for a method's and a constructor's
 * input variables so that the asserts in the given code hold, plus a second text describing the
 * JSON reply shape. generatePrompt turns each parameter list into "type name" text, checks that
 * some input and some code exist, fills TEMPLATE through generatePromptMessage and JSON-escapes
 * the result. generatePromptOutputFormat writes its keys with backslash-escaped quotes to match
 * that escaped style, and adds key and type rules for method return values when the UUID map is
 * non-empty.
 */
package ai.ixnevio.core.llm.prompt;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.llm.DataTypeToVariableNamePair;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.EqualsAndHashCode;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
@EqualsAndHashCode
public class InputValuesPromptGenerator implements PromptGenerator {

  /**
   * The first %s takes the variable list and the second takes the code; each %n becomes the
   * platform line separator.
   */
  private static final String TEMPLATE = """
  Generate values for %s and validate the asserts in the following code:%n%s%n.""";

  /**
   * Strips one leading and one trailing double quote only when both are present, so "\"abc\""
   * gives abc while "\"abc" is returned unchanged; the input must not be null.
   */
  public static String removeExtraQuotes(String input) {
    if (input.startsWith("\"") && input.endsWith("\"")) {
      return input.substring(1, input.length() - 1);
    }
    return input;
  }

  // Method to generate the prompt message
  public String generatePromptMessage(
      String methodInputVariable, String constructorInputVariables, String code) {
    StringBuilder variablesMessage = new StringBuilder();

    // Either part may be empty, and the ", " separator is added only when both are present, e.g.
    // "method input variable: int a, constructor input variables: String s".
    if (!methodInputVariable.isEmpty()) {
      variablesMessage.append("method input variable: ").append(methodInputVariable);
    }

    if (!constructorInputVariables.isEmpty()) {
      if (!variablesMessage.isEmpty()) {
        variablesMessage.append(", ");
      }
      variablesMessage.append("constructor input variables: ").append(constructorInputVariables);
    }

    return String.format(TEMPLATE, variablesMessage, code);
  }

  @Override
  public String generatePrompt(PromptAttributes promptAttributes) {
    String methodInputVariables =
        getVariablesFromPromptAttributesInputParameters(
            promptAttributes.getMethodDataTypeToVariableNamePairList());
    String constructorInputVariables =
        getVariablesFromPromptAttributesInputParameters(
            promptAttributes.getConstructorDataTypeToVariableNamePairList());
    String code = promptAttributes.getCompilationUnit();

    // Each list yields an empty string when it has no elements, so this rejects the case where
    // both lists are empty.
    if (StringUtils.isEmpty(methodInputVariables) && StringUtils.isEmpty(constructorInputVariables)) {
      throw new IllegalArgumentException("Supported input parameters list is empty");
    }

    if (StringUtils.isEmpty(code)) {
      throw new IllegalArgumentException("Compilation unit code is empty");
    }

    // Generate the prompt message
    String promptMessage =
        generatePromptMessage(methodInputVariables, constructorInputVariables, code);

    // Create an ObjectMapper instance
    ObjectMapper objectMapper = new ObjectMapper();
    String jsonOutput;

    // Serializing a String yields a JSON string literal, with quotes added around it and line
    // breaks, quotes and backslashes escaped; only those outer quotes are removed afterwards.
    try {
      // Serialize the promptMessage to JSON format
      jsonOutput = objectMapper.writeValueAsString(promptMessage);
    } catch (JsonProcessingException e) {
      log.error("Error occurred while serializing promptMessage to JSON.", e);
      throw new IllegalArgumentException("Error serializing promptMessage");
    }

    // Remove extra quotes from the JSON output
    return removeExtraQuotes(jsonOutput);
  }

  @Override
  public String generatePromptOutputFormat(
      List<DataTypeToVariableNamePair> methodInputParamtersList,
      List<DataTypeToVariableNamePair> constructorInputParamtersList,
      Map<DataTypeToVariableNamePair, String> methodNamesToUUIDMap) {
    // Gives one entry per parameter, method parameters first, with literal backslashes, so names a
    // and b give {\"a\": <value>, \"b\": <value>} in the schema.
    List<String> filteredList = Stream.concat(methodInputParamtersList.stream(), constructorInputParamtersList.stream())
        .map(pair -> String.format("\\\"%s\\\": <value>", pair.variableName())).toList();
    String methodReturnResultFormat = "";
    if (!methodNamesToUUIDMap.isEmpty()) {
      // Names and types come from two separate passes over the same key set, so the two lists line
      // up by position.
      List<String> methodNameList = methodNamesToUUIDMap.keySet().stream()
          .map(pair -> String.format("\\\"%s\\\"", pair.variableName())).toList();
      List<String> dataTypeList = methodNamesToUUIDMap.keySet().stream()
          .map(key -> ClassUtil.typeToString(key.typePair().valueType(), key.typePair().genericValueType()))
          .toList();
      String methodReturnDataType = dataTypeList.stream()
          .map(s -> "'" + s + "'")
          .collect(Collectors.joining(", "));
      methodReturnResultFormat = "The response must contain exactly following keys: " + String.join(", ", methodNameList)
          + " with the following data types: " + methodReturnDataType
          + " respectively and ensure their values nested properly in JSON structure " +
          "of input variable response as per the source code above." +
          "Make sure to encapsulate method response within instance over which its getting called." +
          "Use the same names as the methods in the code for the keys.";
    }
    // The JSON schema is wrapped in a Markdown code block (```json ... ```)
    // so that it is recognized as code.
    return "Define Output JSON format schema with the following structure: "
        + "```json\\n{" + String.join(", ", filteredList)
        + "}```." + methodReturnResultFormat +
        "Ensure the use of correct quotation marks to accurately represent keys in JSON format.";
  }

  /**
   * Joins each parameter as its type string, a space and its name, separated by ", "; an empty
   * list yields the empty string that generatePrompt checks for.
   */
  private String getVariablesFromPromptAttributesInputParameters(
      List<DataTypeToVariableNamePair> inputParameters) {
    return inputParameters.stream()
        .map(
            parameter ->
                ClassUtil.typeToString(
                        parameter.typePair().valueType(),
                        parameter.typePair().genericValueType())
                    + " "
                    + parameter.variableName())
        .collect(Collectors.joining(", "));
  }

}

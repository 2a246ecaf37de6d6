package ai.ixnevio.core.llm.prompt;

import ai.ixnevio.core.common.util.ClassUtil;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InputValuesPromptGenerator implements PromptGenerator {

    private static final Logger log = LoggerFactory.getLogger(InputValuesPromptGenerator.class);

    /**
     * Takes the parameter list first and the code second, each %n being the platform line
     * separator.
     */
    private static final String TEMPLATE = "Generate values for input variable: %s " +
            "and validate the asserts in following code is valid:%n%s%n.";

    /**
     * If the string starts with " and ends with ", it removes them.
     */
    public static String removeExtraQuotes(String value) {
        // Strips exactly one quote from each end, and only when both ends have one; quotes inside
        // the text are kept.
        if (value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    /**
     * This method generates prompt
     */
    public String generatePromptMessage(String variables, String compilationUnit) {
        return String.format(TEMPLATE, variables, compilationUnit);
    }

    /**
     *
     * Generates a prompt with the given prompt attributes using the following steps:
     * Extracts the variables from the prompt attributes input parameters.
     * Extracts the compilation unit from the prompt attributes.
     * Throws an exception if the input parameters list is empty.
     * Throws an exception if the compilation unit is empty.
     * Generates the prompt message with the extracted variables and compilation unit.
     * Creates an object mapper.
     * Tries to write the prompt message as a JSON string using the object mapper.
     * Catches and logs any JSON processing exception, and throws an exception.
     * Removes any extra quotes from the prompt message.
     * Returns the prompt message.
     */
    @Override
    public String generatePrompt(PromptAttributes attributes) {
        String variables = getVariablesFromPromptAttributesInputParameters(attributes.getInputParameters());
        String compilationUnit = attributes.getCompilationUnit();

        // An empty parameter list joins to "", so it fails here before the compilation unit is
        // checked.
        if (StringUtils.isEmpty(variables)) {
            throw new IllegalArgumentException("Supported input parameters list is empty");
        }

        if (StringUtils.isEmpty(compilationUnit)) {
            throw new IllegalArgumentException("Compilation unit code is empty");
        }

        String promptMessage = generatePromptMessage(variables, compilationUnit);
        ObjectMapper objectMapper = new ObjectMapper();
        String finalString;
        try {
            // Serializing a plain String yields a JSON string literal: inner quotes, backslashes
            // and line breaks are escaped and the whole is wrapped in quotes. For example, a"b
            // followed by a line break becomes "a\"b\n".
            finalString = objectMapper.writeValueAsString(promptMessage);
        } catch (JsonProcessingException e) {
            log.error("Error occurred while serializing promptMessage to JSON.", e);
            throw new IllegalArgumentException("Error serializing promptMessage");
        }
        // Drops the wrapping quotes so only the escaped body goes into the outgoing request.
        return removeExtraQuotes(finalString);
    }

    /**
     * This method generate output format specified
     */
    @Override
    public String generatePromptOutputFormat(List<Pair<Pair<String, String>, String>> inputParameters) {
			// Keys are the parameter names only, so names a and b give "{a: <value>, b:
			// <value>}.".
			return "Define Output JSON format schema with the following structure:{"
					+ inputParameters.stream()
					.map(p -> p.getRight() + ": <value>")
					.collect(Collectors.joining(", ")) + "}."
					+"Make sure to use proper quotes to represent the keys in JSON format.";
    }

    /**
     * This method extracts variables from input parameter
     */
    private String getVariablesFromPromptAttributesInputParameters(List<Pair<Pair<String, String>, String>> inputParameters) {
        // Each entry becomes the type string from ClassUtil.typeToString, a space, then the name,
        // joined with ", "; an empty list gives "".
        return inputParameters.stream()
                .map(p -> ClassUtil.typeToString(p.getLeft().getLeft(), p.getLeft().getRight()) + " " + p.getRight())
                .collect(Collectors.joining(", "));
    }
}

package ai.ixnevio.core.fulltestgeneration.response;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;

/**
 * Turns raw model output into test class code. Fenced blocks are cleaned and joined, and unfenced
 * text is treated as one block.
 */
@UtilityClass
public class OpenAIResponseCodeExtractor {

    /**
     * Extracts code from the given input string.
     * If code is wrapped in markers like ```,
     * it separates and processes each code block.
     * If no markers are present, it treats the entire input string as the code content.
     *
     * @param input The string potentially containing code snippets wrapped in markers or plain code content.
     * @return The extracted and processed code content.
     *
     */
    public static String extractCode(String input) {
        // Null and empty input both yield an empty string.
        if (StringUtils.isEmpty(input)) {
            return "";
        }

        StringBuilder extractedCode = new StringBuilder();

        // Regular expression to match code blocks wrapped in ```
        Pattern codeBlockPattern = Pattern.compile("```([^`]+)```", Pattern.DOTALL);
        // [^`]+ allows no backtick inside a block, and DOTALL lets a block span several lines.
        // Blocks are processed in order and joined by newlines.
        Matcher codeBlockMatcher = codeBlockPattern.matcher(input);

        boolean foundCodeBlock = false;

        // Process each code block found
        while (codeBlockMatcher.find()) {
            foundCodeBlock = true;
            // group(1) still holds any language tag after the opening fence, which
            // processCodeBlock strips.
            String codeBlock = codeBlockMatcher.group(1).trim();
            extractedCode.append(processCodeBlock(codeBlock)).append("\n");
        }

        // If no code blocks are found, process the entire input string as one block
        if (!foundCodeBlock) {
            // Without fences the whole text is cleaned as a single block.
            extractedCode.append(processCodeBlock(input.trim()));
        }

        return extractedCode.toString().trim();
    }

    /**
     * Processes a code block by removing leading "java", package declarations
     * and the Mockito extension annotation.
     *
     * @param codeBlock The code block to process.
     * @return The processed code block.
     */
    private static String processCodeBlock(String codeBlock) {
        // Remove leading "java" if present
        if (codeBlock.startsWith("java")) {
            // Only a leading tag is removed; for example "java\nclass A {}" becomes "class A {}".
            // With no MULTILINE flag, the package pattern's ^ anchors to the start of the block,
            // so a package line is removed only when it comes first.
            codeBlock = codeBlock.replaceFirst("^java\\s*", "");
        }
        // Remove package declarations
        codeBlock = codeBlock.replaceAll("^\\s*package\\s+\\S+;", "").trim();
        // Remove @ExtendWith(MockitoExtension.class) annotation
        codeBlock = codeBlock.replaceAll("@ExtendWith\\(MockitoExtension\\.class\\)\\s*", "");
        return codeBlock;
    }
}

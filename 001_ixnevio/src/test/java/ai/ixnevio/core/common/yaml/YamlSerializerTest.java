/*
 * Checks YamlSerializer in three ways. Strings written to a file and read back must be unchanged.
 * A newline must be written as an escape on a single line. Content that does not parse must be
 * reported as an IOException carrying the class's fixed message.
 */
package ai.ixnevio.core.common.yaml;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class YamlSerializerTest {

    @TempDir
    Path dir;

    /**
     * The empty string and strings with a newline, tab, quotes, backslash and a non-ASCII letter
     * cover the escaping cases.
     */
    @ParameterizedTest
    @ValueSource(strings = {"plain", "two\nlines", "tab\tand \"quotes\"", "back\\slash", "umlaut \u00fc", ""})
    void stringValuesSurviveAFileRoundTrip(String text) throws Exception {
        File file = dir.resolve("values.yaml").toFile();
        Map<String, String> values = new LinkedHashMap<>();
        values.put("text", text);

        new YamlSerializer().serializeToFile(values, file);
        @SuppressWarnings("unchecked")
        Map<String, String> read = new YamlSerializer().deserializeFromFile(file, Map.class, true);

        assertThat(read).containsEntry("text", text);
    }

    @Test
    void controlCharactersAreWrittenEscapedOnOneLine() {
        String yaml = new YamlSerializer().serialize(Map.of("text", "a\nb"));

        // The Java literal is a, two backslashes, n, b, so the YAML text must hold that sequence
        // and no real line break between a and b.
        assertThat(yaml).contains("a\\\\nb").doesNotContain("a\nb");
    }

    @Test
    void unreadableContentIsReportedAsIOException() throws Exception {
        File file = dir.resolve("broken.yaml").toFile();
        Files.writeString(file.toPath(), "text: [unclosed");

        assertThatThrownBy(() -> new YamlSerializer().deserializeFromFile(file, Map.class, true))
                .isInstanceOf(java.io.IOException.class)
                .hasMessage(YamlSerializer.ERROR_DESERIALIZING_CONTENT_MSG);
    }
}

/*
 * Produces collection and map snippets for generated tests using only APIs older than Java 9, such
 * as Arrays.asList and AbstractMap.SimpleEntry, and registers each referenced type through its
 * ImportManager. mapEntry output is meant to be fed back into mapOfEntries. mapOfEntries splits
 * the joined entries on the SimpleEntry prefix and rebuilds them inside a Stream that is collected
 * into an unmodifiable map.
 */
package ai.ixnevio.core.generator.template.language.level;

import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.template.bean.LanguageLevelTemplate;
import ai.ixnevio.core.generator.util.ImportManager;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.assertj.core.util.Strings;

public class ModernLanguageLevelTemplate implements LanguageLevelTemplate {

    private static final String ENTRY_PREFIX = "new AbstractMap.SimpleEntry<>";
    private final ImportManager importManager;

    public ModernLanguageLevelTemplate(ClassLoader loader) {

        this.importManager = new ImportManager(loader);
    }

    @Override
    public String listOf(TestOutputData testOutputData) {

        importManager.addTypeIfNeeded(Arrays.class.getCanonicalName(), testOutputData);
        return "Arrays.asList";
    }

    @Override
    public String setOf(TestOutputData testOutputData) {

        // Sets reuse the list form, so a set literal becomes Arrays.asList and the generated
        // collection keeps any duplicate elements.
        return listOf(testOutputData);
    }

    @Override
    public String immutableList(String elements) {

        return Strings.concat("Collections.unmodifiableList(new ArrayList<>(Arrays.asList(", elements, ")))");
    }

    @Override
    public String mapOfEntries(TestOutputData testOutputData, String entries) {

        importManager.addTypeIfNeeded(Collections.class.getCanonicalName(), testOutputData);
        importManager.addTypeIfNeeded(AbstractMap.class.getCanonicalName(), testOutputData);
        var list = new ArrayList<String>();
        if (entries != null && entries.contains(ENTRY_PREFIX)) {
            importManager.addTypeIfNeeded(Collectors.class.getCanonicalName(), testOutputData);
            importManager.addTypeIfNeeded(Stream.class.getCanonicalName(), testOutputData);
            // Example: "new AbstractMap.SimpleEntry<>(a,b),new AbstractMap.SimpleEntry<>(c,d)"
            // splits into "", "(a,b)," and "(c,d)", and the empty leading piece is filtered out.
            var stringList =
                    Arrays.stream(entries.split(ENTRY_PREFIX)).filter(s -> !s.isEmpty()).toList();

            for (var s : stringList) {
                // Drops the comma that separated entries in the input, so "(a,b)," becomes
                // "(a,b)". toSimpleEntry then restores the prefix, and the loop below puts the
                // commas back.
                if (!s.isEmpty() && (s.charAt(s.length() - 1) == ',')) {
                    s = s.substring(0, s.length() - 1);
                }

                list.add(toSimpleEntry(s));
            }
        } else {
            importManager.addTypeIfNeeded(Collectors.class.getCanonicalName(), testOutputData);
            importManager.addTypeIfNeeded(Stream.class.getCanonicalName(), testOutputData);
            // Without the SimpleEntry prefix, the whole entries string becomes a single Stream.of
            // argument, unchanged.
            list.add(entries);
        }
        // Joins the entries with commas and no trailing comma. The example above yields
        // Collections.unmodifiableMap(Stream.of(new AbstractMap.SimpleEntry<>(a,b),new
        // AbstractMap.SimpleEntry<>(c,d)).collect(Collectors.toMap(Map.Entry::getKey,
        // Map.Entry::getValue))).
        var s = "Collections.unmodifiableMap(Stream.of(";
        for (int i = 0; i < list.size(); i++) {
            s = s.concat(list.get(i));
            if (i != list.size() - 1) {
                s = s.concat(",");
            }
        }
        return s.concat(").collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)))");
    }

    @Override
    public String mapEntry(TestOutputData testOutputData, String key, String value) {

        importManager.addTypeIfNeeded(AbstractMap.class.getCanonicalName(), testOutputData);
        return "new AbstractMap.SimpleEntry<>(" +
                key +
                "," +
                value +
                ")";
    }

    public String toSimpleEntry(String entry) {

        return ENTRY_PREFIX + entry;
    }

    @Override
    public String byteOutputStreamWriteBytes(int length, String variableName) {

        return "write(" +
                variableName +
                ",0," +
                length +
                ");";
    }

}

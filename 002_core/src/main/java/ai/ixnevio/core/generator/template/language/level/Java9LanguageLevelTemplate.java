/*
 * Produces Java 9 source snippets for collection literals, map literals and byte writes in
 * generated tests, such as List.of or entry(key,value). Each method registers the imports its text
 * needs on the TestOutputData through its own ImportManager. listOf and setOf return only the
 * factory method name, so callers append the parenthesised arguments.
 */
package ai.ixnevio.core.generator.template.language.level;

import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.template.bean.LanguageLevelTemplate;
import ai.ixnevio.core.generator.util.ImportManager;

import java.util.List;
import java.util.Set;

import org.assertj.core.util.Strings;

public class Java9LanguageLevelTemplate implements LanguageLevelTemplate {

    private final ImportManager importManager;

    public Java9LanguageLevelTemplate(ClassLoader loader) {

        this.importManager = new ImportManager(loader);
    }

    @Override
    public String listOf(TestOutputData testOutputData) {

        // Registers java.util.List so that the bare List.of reference compiles in the generated
        // test.
        importManager.addTypeIfNeeded(List.class.getCanonicalName(), testOutputData);
        return "List.of";
    }

    @Override
    public String setOf(TestOutputData testOutputData) {

        importManager.addTypeIfNeeded(Set.class.getCanonicalName(), testOutputData);
        return "Set.of";
    }

    @Override
    public String immutableList(String elements) {

        return Strings.concat("ImmutableList.of(", elements, ")");
    }

    @Override
    public String mapOfEntries(TestOutputData testOutputData, String entries) {

        return "Map.ofEntries(" +
                entries +
                ")";
    }

    @Override
    public String mapEntry(TestOutputData testOutputData, String key, String value) {

        // Imports the entry member of java.util.Map, so the unqualified entry(key,value) call
        // resolves inside Map.ofEntries.
        importManager.addStatement("java.util.Map", "entry", testOutputData);
        return "entry(" +
                key +
                "," +
                value +
                ")";
    }

    @Override
    public String byteOutputStreamWriteBytes(int length, String variableName) {

        // Writes the first length bytes of the array.
        return "write(" +
                variableName +
                ", 0, " +
                length +
                ");";
    }
}

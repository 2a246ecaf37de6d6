package ai.ixnevio.core.generator.template.bean;

import ai.ixnevio.core.generator.beans.TestOutputData;

/**
 * Each method returns Java source text for a generated test. The shown implementations of listOf
 * and setOf return only the factory name, such as "List.of", and the caller appends the arguments.
 */
public interface LanguageLevelTemplate {

    /**
     * Generates the string for the given test for java 9
     * For example:"List.of(arg0,arg1)"
     **/
    String listOf(TestOutputData testOutputData);

    /**
     * Generates the string for java 9
     * For example:"Set.of(arg0,arg1)"
     **/
    String setOf(TestOutputData testOutputData);

    /**
     * Generates the string for java 9
     * For example:"Collections.unmodifiableList(new ArrayList<>(Arrays.asList(s,s1)))"
     **/
    String immutableList(String elements);

    /**
     * Generates the string for java 9
     * For example:"Map.ofEntries(entry(s,obj.getS()),entry(s1,obj.getS1()))"
     **/
    String mapOfEntries(TestOutputData testOutputData, String entries);

    /**
     * Generates the string for java 9
     * For example:"entry(key,value)"
     **/
    String mapEntry(TestOutputData testOutputData, String key, String value);

    /**
     * Generates the string for java 9
     * For example:"writeBytes(responseContent);"
     **/
    String byteOutputStreamWriteBytes(int length, String variableName);
}

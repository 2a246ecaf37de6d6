/*
 * Produces source fragments for Java 9 and later, using the List.of, Set.of, Map.ofEntries and
 * Map.entry factories in place of the Java 8 workarounds. Pairs still use commons-lang3
 * ImmutablePair, and byte writes use the same offset-based call as the Java 8 template.
 */
package ai.ixnevio.core.generator.template.language.level;

import ai.ixnevio.core.generator.util.ImportUtil;

import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.template.bean.LanguageLevelTemplate;

import java.util.List;
import java.util.Set;

import lombok.EqualsAndHashCode;

import org.assertj.core.util.Strings;

@EqualsAndHashCode
public class Java9LanguageLevelTemplate implements LanguageLevelTemplate {

  @Override
  public String listOf(TestOutputData outputData) {
    ImportUtil.addImportStatement(List.class.getCanonicalName(), outputData);
    return "List.of";
  }

  @Override
  public String setOf(TestOutputData outputData) {
    ImportUtil.addImportStatement(Set.class.getCanonicalName(), outputData);
    // Unlike the Java 8 list form, Set.of throws IllegalArgumentException on duplicate elements
    // when the generated test runs.
    return "Set.of";
  }

  @Override
  public String immutableList(String args) {
    return Strings.concat("ImmutableList.of(", args , ")");
  }

  @Override
  public String mapOfEntries(TestOutputData outputData, String values) {
    // values is inserted verbatim, so entries from mapEntry come out as, for example,
    // Map.ofEntries(entry(a,1),entry(b,2)); Map.ofEntries rejects duplicate keys at run time.
    return "Map.ofEntries(" + values + ")";
  }

  @Override
  public String mapEntry(TestOutputData outputData, String keyReference, String valueReference) {
    // The static import of Map.entry lets the bare entry(key,value) call compile in the generated
    // code.
    ImportUtil.addStaticImportStatement("java.util.Map", "entry", outputData);
    return "entry(" + keyReference + "," + valueReference + ")";
  }

  @Override
  public String immutablePair(TestOutputData outputData, String keyReference, String valueReference) {
    ImportUtil.addImportStatement("org.apache.commons.lang3.tuple.ImmutablePair", outputData);
    return "new ImmutablePair<>(" + keyReference + "," + valueReference + ")";
  }

  @Override
  public String byteOutputStreamWriteBytes(int length, String args) {
    // write(bytes, offset 0, length), since the one-argument writeBytes exists only from Java 11.
    return "write(" + args + ",0," + length + ");";
  }
}

/*
 * Produces source fragments that compile on Java 8, which lacks List.of, Set.of and Map.ofEntries.
 * Lists and sets become Arrays.asList calls, maps become a stream of AbstractMap.SimpleEntry
 * values collected with Collectors.toMap, and pairs use commons-lang3 ImmutablePair. Several
 * methods record the import for the class they reference in the given output data.
 */
package ai.ixnevio.core.generator.template.language.level;

import ai.ixnevio.core.generator.util.ImportUtil;

import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.template.bean.LanguageLevelTemplate;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.EqualsAndHashCode;

import org.assertj.core.util.Strings;

@EqualsAndHashCode
public class Java8LanguageLevelTemplate  implements LanguageLevelTemplate {

  /**
   * Prefix of every entry built by mapEntry; mapOfEntries also splits on it, and split treats it
   * as a regular expression whose dot matches any character.
   */
  private final static String ABSTRACT_MAP_ENTRY = "new AbstractMap.SimpleEntry<>";

  @Override
  public String listOf(TestOutputData outputData) {
    ImportUtil.addImportStatement(Arrays.class.getCanonicalName(), outputData);
    return "Arrays.asList";
  }

  @Override
  public String setOf(TestOutputData outputData) {
    // Sets are emitted in list form, so the generated value is an Arrays.asList call and keeps
    // duplicates.
    return listOf(outputData);
  }

  @Override
  public String immutableList(String args) {
    // Example: args "1,2" gives Collections.unmodifiableList(new ArrayList<>(Arrays.asList(1,2))).
    return Strings.concat("Collections.unmodifiableList(new ArrayList<>(Arrays.asList(", args , ")))");
  }

  @Override
  public String mapOfEntries(TestOutputData outputData, String values) {
    ImportUtil.addImportStatement(Collections.class.getCanonicalName(), outputData);
    ImportUtil.addImportStatement(AbstractMap.class.getCanonicalName(), outputData);
    List<String> entrylist = new ArrayList<>();
    String finalResult;
    // Text made of mapEntry entries is split apart and rebuilt; any other text, such as a variable
    // reference, is passed through as a single Stream.of argument.
    if(values!=null && values.contains(ABSTRACT_MAP_ENTRY)){
      ImportUtil.addImportStatement(Collectors.class.getCanonicalName(), outputData);
      ImportUtil.addImportStatement(Stream.class.getCanonicalName(), outputData);
      // Example: "new AbstractMap.SimpleEntry<>(a,1),new AbstractMap.SimpleEntry<>(b,2)" splits
      // into "", "(a,1)," and "(b,2)"; the empty leading piece, produced because the text starts
      // with the prefix, is filtered out.
      List<String>entries= Arrays.stream(values.split(ABSTRACT_MAP_ENTRY)).filter(s->!s.isEmpty()).toList();
      for (String entry:entries) {
        if(!entry.isEmpty()){
          // The comma that separated two entries stays on the earlier piece and is trimmed here,
          // so "(a,1)," becomes "(a,1)" before processEntry puts the prefix back.
          if(entry.charAt(entry.length()-1)==','){
            entry = entry.substring(0,entry.length()-1);
          }
        }
        entrylist.add(processEntry(entry));
      }
    }
    else{
      ImportUtil.addImportStatement(Collectors.class.getCanonicalName(), outputData);
      ImportUtil.addImportStatement(Stream.class.getCanonicalName(), outputData);
      // A null values takes this branch and later makes String.concat throw NullPointerException.
      entrylist.add(values);
    }
    // Entries are joined with a comma between each pair and none after the last.
    finalResult ="Collections.unmodifiableMap(Stream.of(";
    for (int i = 0; i < entrylist.size(); i++) {
      String s = entrylist.get(i);
      finalResult = finalResult.concat(s);
      if(i!=entrylist.size()-1){
        finalResult = finalResult.concat(",");
      }
    }
    // For the example above the result is Collections.unmodifiableMap(Stream.of(new
    // AbstractMap.SimpleEntry<>(a,1),new
    // AbstractMap.SimpleEntry<>(b,2)).collect(Collectors.toMap(Map.Entry::getKey,
    // Map.Entry::getValue))); when the generated test runs, Collectors.toMap throws
    // IllegalStateException on duplicate keys.
    return finalResult.concat(").collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)))");
  }

  @Override
  public String mapEntry(TestOutputData outputData, String keyReference, String valueReference) {
    ImportUtil.addImportStatement(AbstractMap.class.getCanonicalName(), outputData);
    // Example: key "a" and value "1" give new AbstractMap.SimpleEntry<>(a,1), the form
    // mapOfEntries recognises.
    return ABSTRACT_MAP_ENTRY + "(" + keyReference + "," + valueReference + ")";
  }

  @Override
  public String immutablePair(TestOutputData outputData, String keyReference, String valueReference) {
    ImportUtil.addImportStatement("org.apache.commons.lang3.tuple.ImmutablePair", outputData);
    return "new ImmutablePair<>(" + keyReference + "," + valueReference + ")";
  }

  public String processEntry(String entry){
    return ABSTRACT_MAP_ENTRY+entry;
  }

  @Override
  public String byteOutputStreamWriteBytes(int length, String args) {
    // Example: length 3 and args "b" give write(b,0,3);.
    return "write(" + args + ",0," + length + ");";
  }

}

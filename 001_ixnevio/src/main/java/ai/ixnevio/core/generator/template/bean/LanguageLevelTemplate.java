/*
 * Declares the language-level differences in generated test source: each method returns a Java
 * source fragment for a list, set, map, pair or byte write, and the output data argument lets an
 * implementation record the imports it needs.
 */
package ai.ixnevio.core.generator.template.bean;

import ai.ixnevio.core.generator.beans.TestOutputData;

public interface LanguageLevelTemplate {
  String listOf(TestOutputData outputData);
  String setOf(TestOutputData outputData);
  String immutableList(String args);
  String mapOfEntries(TestOutputData outputData, String values);
  String mapEntry(TestOutputData outputData, String keyReference, String valueReference);
  String immutablePair(TestOutputData outputData, String keyReference, String valueReference);
  String byteOutputStreamWriteBytes(int length, String args);
}

/*
 * Generates unique test names for paths. Each method name maps each signature to an index in the
 * order it was first seen, and that index is appended to the name so overloads differ. Paths
 * without branches get "Test" or "Throws<exception>"; paths with branches get "When" plus branch
 * expressions, with earlier branches prepended on collision and names cut to TEST_NAME_MAX_LENGTH.
 * Every returned name is stored, and later calls add numeric suffixes to avoid reusing it.
 */
package ai.ixnevio.core.extractor;

import static ai.ixnevio.core.common.constants.PathNameGenerationConstants.TEST_NAME_MAX_LENGTH;
import static ai.ixnevio.core.common.util.PathNameGenerationUtil.parseExpression;
import static ai.ixnevio.core.common.util.PathNameGenerationUtil.removeSpecialCharacters;
import static java.lang.Math.max;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.parser.model.BranchExpression;
import ai.ixnevio.core.parser.model.Path;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class NewPathNameGenerator {
  /**
   * Holds every name returned so far; each collision check reads it, so uniqueness holds only
   * within one instance.
   */
  private final Set<String> previousGeneratedNames = new HashSet<>();
  private final Map<String, Map<String, Long>> methodNameSignatureCountMap = new HashMap<>();

  /**
   * Pre-registering the pairs makes the overload numbering follow the list order rather than the
   * order of later calls.
   */
  public NewPathNameGenerator(List<ImmutablePair<String, String>> methodNameSignatureList) {
    methodNameSignatureList.forEach(methodNameSignature -> {
      checkAndAddMethod(methodNameSignature.getLeft(), methodNameSignature.getRight());
    });
  }

  private void checkAndAddMethod(String methodName, String methodSignature) {
    Map<String, Long> signatureMap = methodNameSignatureCountMap.getOrDefault(methodName, new HashMap<>());
    // The index is the map size before insertion: the first signature of "save" gets 0 and the
    // second gets 1. A repeated signature keeps its index.
    signatureMap.computeIfAbsent(methodSignature, num -> (long)signatureMap.size());
    // For a known method name, getOrDefault returned the stored map, which was already updated in
    // place; putIfAbsent stores only a new map.
    methodNameSignatureCountMap.putIfAbsent(methodName, signatureMap);
  }

  public String generatePathName(String methodName, String methodSignature, Path newPath) {
    checkAndAddMethod(methodName, methodSignature);
    String generatedName = generateName(methodName, newPath,
            methodNameSignatureCountMap.get(methodName).get(methodSignature));
    previousGeneratedNames.add(generatedName);
    return generatedName;
  }

  private String generateName(String methodName, Path path, Long occurrences) {
    StringBuilder methodsName = new StringBuilder(removeSpecialCharacters(methodName));
    // Index 0 adds no suffix, so the second overload of "save" produces "save1".
    if (occurrences != null && occurrences > 0) {
      methodsName.append(occurrences);
    }

    if (path.getBranches().isEmpty()) {
      return generateNameIfNoBranches(path, methodsName.toString());
    } else {
      return generateNameWithBranches(path, methodsName.toString());
    }
  }

  private String addBranchName(String methodName, String currentBranchName,
                               List<BranchExpression> branches, int branchIndex, String exception) {
    // Starts from the branch at branchIndex, which is initially the last one, and turns every
    // non-alphanumeric character into an underscore.
    String parsedExpression = parseExpression(branches.get(branchIndex))
                                .replaceAll("[^a-zA-Z0-9]", "_");
    String branchName = parsedExpression + currentBranchName;
    String pathName = getPathName(methodName, branchName, exception);

    // On a collision, the previous branch is prepended with "And" (for example "XWhenB" becomes
    // "XWhenAAndB"), recursing toward the first branch while the name stays under the limit. The
    // longer name is kept if it fits or if this is the outermost call.
    if (previousGeneratedNames.contains(pathName) && branchIndex > 0
        && pathName.length() < TEST_NAME_MAX_LENGTH) {
      String newBranchName =
          addBranchName(methodName, "And" + branchName, branches, branchIndex - 1, exception);
      if (getPathName(methodName, newBranchName, exception).length() < TEST_NAME_MAX_LENGTH
          || branchIndex == branches.size() - 1) {
        branchName = newBranchName;
        pathName = getPathName(methodName, branchName, exception);
      }
    }

    branchName = addSuffixToBranchName(methodName, exception, branchName, pathName);

    return branchName;
  }

  private String addSuffixToBranchName(String methodName, String exception, String branchName,
                                       String pathName) {
    // Truncation reserves 6 characters for "Throws" plus the exception name, and one more
    // character. For example, with a 20-character method name and "IOException", the branch is cut
    // to TEST_NAME_MAX_LENGTH − 38 characters, and never below zero.
    if (pathName.length() > TEST_NAME_MAX_LENGTH) {
      int exceptionNameLength = exception == null ? 0 : 6 + exception.length();
      int branchNameLength = max(TEST_NAME_MAX_LENGTH - methodName.length() - exceptionNameLength - 1, 0);
      branchName = branchName.substring(0, branchNameLength);
      pathName = getPathName(methodName, branchName, exception);
    }

    // Counting starts at 1, meaning no suffix, so the first collision adds "2", the next "3", and
    // so on.
    int testCaseNumber = 1;
    while (previousGeneratedNames.contains(pathName)) {
      testCaseNumber++;
      pathName = getPathName(methodName, branchName + testCaseNumber, exception);
    }

    if (testCaseNumber > 1) {
      branchName = branchName + testCaseNumber;
    }
    return branchName;
  }

  private String getPathName(String methodName, String branchName, String exception) {
    return methodName + branchName + (exception == null ? "" : "Throws" + exception);
  }

  private String generateNameIfNoBranches(Path path, String methodName) {
    StringBuilder generatedName = new StringBuilder(methodName);
    // Dots are removed from the extracted type name so the result stays a valid identifier.
    if (path.getValueExpectedToBeReturned().getIxnevioType() == IxnevioType.EXCEPTION) {
      generatedName.append("Throws");
      generatedName.append(TypeUtil.extractTypeName(path.getValueExpectedToBeReturned().getValueType()).replace(".", ""));
    } else {
      generatedName.append("Test");
    }

    // Same collision scheme as for branches: "fooTest" and then "fooTest2".
    int testCaseNumber = 1;
    String pathName = generatedName.toString();
    while (previousGeneratedNames.contains(pathName)) {
      testCaseNumber++;
      pathName = generatedName.toString() + testCaseNumber;
    }

    return pathName;
  }

  private String generateNameWithBranches(Path path, String methodName) {
    StringBuilder generatedName = new StringBuilder(methodName);
    generatedName.append("When");

    if (path.getValueExpectedToBeReturned().getIxnevioType() == IxnevioType.EXCEPTION) {
      String exception = TypeUtil.extractTypeName(path.getValueExpectedToBeReturned().getValueType()).replace(".", "");
      // The "When" prefix and the exception are passed in so that length checks and collision
      // checks see the full final name.
      String branchName = addBranchName(generatedName.toString(), "", path.getBranches(),
                                        path.getBranches().size() - 1, exception);
      generatedName.append(branchName);
      generatedName.append("Throws");
      generatedName.append(exception);
    } else {
      String branchName = addBranchName(generatedName.toString(), "",
                                        path.getBranches(), path.getBranches().size() - 1, null);
      generatedName.append(branchName);
    }
    return generatedName.toString();
  }
}

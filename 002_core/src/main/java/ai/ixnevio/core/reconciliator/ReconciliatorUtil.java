/*
 * Helpers used around test reconciliation: they parse Java files into JavaParser compilation
 * units, take the first declared type as the primary type, match nodes and fields between units,
 * key methods by a braced tag in their comments, and gather, index or copy path UUIDs in
 * TestInputParameters. reconcileYamlPath parses the file at the given path and runs it, with both
 * parameter sets, through a CompositeReconciliator built from
 * ReconciliatorFactory.createYamlHandlers. copyDeclarationHeader and wrapInCompilationUnit are
 * used together: the first builds a bare class from the primary type, and the second places it in
 * a new unit.
 */
package ai.ixnevio.core.reconciliator;

import ai.ixnevio.core.common.exception.IxnevioIOException;
import ai.ixnevio.core.common.util.TestClassUtil;
import ai.ixnevio.core.extractor.input.parameter.MethodInputParameters;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseResult;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.BodyDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.comments.Comment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities for reconciling generated test code and YAML parameters with existing test sources.
 */
public final class ReconciliatorUtil {

  private static final Logger logger = LoggerFactory.getLogger(ReconciliatorUtil.class);

  /**
   * The private constructor throws, so even reflective instantiation fails.
   */
  private ReconciliatorUtil() {
    throw new UnsupportedOperationException(
        "This is a utility class and cannot be instantiated");
  }


  /**
   * Reconciles YAML paths with the given parameters using the composite reconciliator.
   */
  public static TestInputParameters reconcileYamlPath(final String yamlFilePath,
      TestInputParameters existingParams, TestInputParameters updatedParams) {

    // A null or empty path skips reconciliation. A path to a missing file still runs the handlers,
    // but with a null unit, because parseExistingFile returns null.
    if (yamlFilePath != null && !yamlFilePath.isEmpty()) {
      reconcileYaml2(existingParams,
          parseExistingFile(yamlFilePath), updatedParams);
    }

    // The same updatedParams object is returned, so any changes the handlers made to it in place
    // are visible to the caller.
    return updatedParams;
  }

  /**
   * Reconciles Yaml files using the composite reconciliator
   */
  public static void reconcileYaml2(final TestInputParameters existingUnitTestInputParameters,
      final CompilationUnit existingLibrary, final TestInputParameters updatedParams) {
    final CompositeReconciliator reconciliator2 = new CompositeReconciliator(
        ReconciliatorFactory.createYamlHandlers());
    reconciliator2.reconcileYaml(existingLibrary, existingUnitTestInputParameters, updatedParams);
  }

  /**
   * Returns {@code true} when no node in the list is semantically equal to the test node.
   */
  public static boolean containsNode(final List<? extends Node> nodes, final Node testNode) {
    // The result is inverted: true means no node matched. An empty list therefore yields true.
    boolean isSemanticMatch = false;
    for (Node node : nodes) {
      isSemanticMatch = node.toString().equals(testNode.toString())
          || node.equals(testNode)
          || sameSourceIgnoringWhitespace(node, testNode);

      if (isSemanticMatch) {
        break;
      }
    }
    return !isSemanticMatch;
  }

  /**
   * Braces are removed along with whitespace, so "if (x) { y(); }" and "if (x) y();" both reduce
   * to "if(x)y();" and compare equal.
   */
  private static boolean sameSourceIgnoringWhitespace(Node a, Node b) {
    String sourceA = a.toString();
    String sourceB = b.toString();
    String trimRegex = "[{}\\s]";
    return sourceA.replaceAll(trimRegex, "").equals(sourceB.replaceAll(trimRegex, ""));
  }

  public static Optional<FieldDeclaration> findMatchingField(final List<FieldDeclaration> fields,
      final FieldDeclaration field) {
    // A declaration with no declarators never matches anything. Otherwise the first field whose
    // declarators pair up with this one is returned.
    final List<VariableDeclarator> fieldVariables = field.getVariables();
    if (!fieldVariables.isEmpty()) {
      for (FieldDeclaration f : fields) {
        if (variablesMatch(fieldVariables, f.getVariables())) {
          return Optional.of(f);
        }
      }
    }
    return Optional.empty();
  }

  private static boolean variablesMatch(final List<VariableDeclarator> v1s,
      final List<VariableDeclarator> v2s) {
    if (v1s.size() != v2s.size()) {
      return false;
    }
    // The copy lets each matched declarator be consumed once without changing the caller's list.
    // For example, [a:int, a:int] against [a:int, b:int] fails, because the second a finds nothing
    // left to pair with.
    final List<VariableDeclarator> v2sCopy = new ArrayList<>(v2s);
    return v1s.stream()
        .allMatch(v1 -> {
          for (VariableDeclarator v2 : v2sCopy) {
            if (sameVariable(v1, v2)) {
              // Removing while iterating is allowed only because the method returns at once,
              // before the loop asks for another element.
              v2sCopy.remove(v2);
              return true;
            }
          }
          return false;
        });
  }

  /**
   * Initializers are ignored, so "int x = 1" matches "int x = 2".
   */
  private static boolean sameVariable(final VariableDeclarator v1, final VariableDeclarator v2) {
    final boolean sameName = v1.getName().equals(v2.getName());
    final boolean sameType = v1.getType().equals(v2.getType());
    return sameName && sameType;
  }

  public static TypeDeclaration<?> getPrimaryType(CompilationUnit unit) {
    // Returns the first type declared in the unit, or null when the unit declares none. The two
    // helpers below turn that null into empty lists.
    return unit.getTypes().getFirst().orElse(null);
  }

  public static List<MethodDeclaration> getPrimaryMethods(CompilationUnit unit) {
    TypeDeclaration<?> primaryType = getPrimaryType(unit);
    if (primaryType == null) {
      return Collections.emptyList();
    }
    return primaryType.getMethods();
  }

  public static List<FieldDeclaration> getPrimaryFields(CompilationUnit unit) {
    TypeDeclaration<?> primaryType = getPrimaryType(unit);
    if (primaryType == null) {
      return Collections.emptyList();
    }
    return primaryType.getFields();
  }

  /**
   * Checks if the test class file exists at given path and if it does exist, parses it.
   *
   * @return {@link CompilationUnit}
   */
  public static CompilationUnit parseExistingFile(String existingTestFilePath) {
    // A null path or a nonexistent file yields null instead of an exception.
    if (existingTestFilePath != null) {
      final Path path = Path.of(existingTestFilePath);
      if (Files.exists(path)) {
        final File existingFile = path.toFile();
        return parseJavaFile(existingFile);
      }
    }
    return null;
  }

  public static CompilationUnit parseJavaFile(File newImplFile) {
    final ParseResult<CompilationUnit> parseResult;
    try {
      final JavaParser javaParser = new JavaParser();
      parseResult = javaParser.parse(newImplFile);
    } catch (IOException e) {
      // Read failures are logged and rethrown wrapped in IxnevioIOException. Null is returned only
      // when the parser produces no result.
      logger.debug("error parsing file: ", e);
      throw new IxnevioIOException(e);
    }
    return parseResult.getResult().orElse(null);
  }

  public static Map<String, MethodDeclaration> mapMethodsByComment(List<MethodDeclaration> methods) {
    Map<String, MethodDeclaration> methodMap = new LinkedHashMap<>(methods.size());
    // The non-greedy group captures the text inside the first brace pair. For the comment "covers
    // {p-7} case", the key is "p-7".
    Pattern pattern = Pattern.compile("\\{(.*?)}");

    for (MethodDeclaration method : methods) {
      Optional<Comment> optionalComment = method.getComment();

      if (optionalComment.isEmpty()) {
        continue;
      }
      Matcher matcher = pattern.matcher(optionalComment.get().getContent());
      if (matcher.find()) {
        // Methods without a comment or a brace pair are skipped. A repeated key replaces the
        // earlier method but keeps its original place in the LinkedHashMap order.
        methodMap.put(matcher.group(1), method);
      }
    }

    return methodMap;
  }

  /**
   * Build map: uuid to {@link PathInputParameters}.
   */
  public static Map<String, PathInputParameters> indexPathsByUuid(
      TestInputParameters testInputParameters) {
    // Null parameters, method lists and path lists are all treated as empty. Paths without a UUID
    // are skipped, and for a duplicate UUID the last path wins.
    if (testInputParameters == null) {
      return Collections.emptyMap();
    }
    final Map<String, PathInputParameters> uuidToPipPathsMap = new HashMap<>();

    for (MethodInputParameters method : CollectionUtils.emptyIfNull(testInputParameters.getMethods())) {
      for (PathInputParameters path : CollectionUtils.emptyIfNull(method.getPaths())) {
        if (path.getUuid() != null) {
          uuidToPipPathsMap.put(path.getUuid(), path);
        }
      }
    }
    return uuidToPipPathsMap;
  }

  public static List<String> collectUuids(final TestInputParameters testInputParameters) {
    final List<String> uuidList = new ArrayList<>();
    // Unlike indexPathsByUuid, this has no null guards, so the parameters and their method and
    // path lists must be non-null.
    testInputParameters.getMethods().forEach(
        pathInputParameters -> pathInputParameters.getPaths().forEach(
            pathInputParameter -> {
              // Only paths marked deleted or ignored by the system contribute their UUID.
              if ((pathInputParameter.isDeleted() || pathInputParameter.isIgnoredBySystem())) {
                if (pathInputParameter.getUuid() != null) {
                  uuidList.add(pathInputParameter.getUuid());
                }
              }
            }
        ));
    return uuidList;
  }

  /**
   * Copies UUIDs from the reference parameters to the paths of the new parameters that have the
   * same test path name.
   */
  public static void copyUuids(TestInputParameters newTips, TestInputParameters tipsForReference) {
    if (tipsForReference != null) {
      // The filter keeps the first reference path for each test path name. A later path with the
      // same name cannot replace its UUID.
      Map<String, String> testPathNameToUuidMap = new HashMap<>();
      tipsForReference.getMethods().stream()
          .flatMap(tipMethod -> tipMethod.getPaths().stream())
          .filter(path -> !testPathNameToUuidMap.containsKey(path.getTestPathName()))
          .forEach(path -> testPathNameToUuidMap.put(path.getTestPathName(), path.getUuid()));

      newTips.getMethods().forEach(
          method -> method.getPaths().forEach(path -> {
            // New paths whose name has no reference entry keep their current UUID. A null
            // reference argument leaves every path unchanged.
            if (testPathNameToUuidMap.containsKey(path.getTestPathName())) {
              path.setUuid(testPathNameToUuidMap.get(path.getTestPathName()));
            }
          })
      );
    }
  }

  /**
   * Creates a class declaration with the primary type's modifiers, annotations and name; its
   * members are copied only when {@code withMethods} is true.
   */
  public static ClassOrInterfaceDeclaration copyDeclarationHeader(
      CompilationUnit primaryCompilationUnit, boolean withMethods) {
    TypeDeclaration<?> typeDecl = getPrimaryType(primaryCompilationUnit);
    NodeList<BodyDeclaration<?>> tempConstructor = new NodeList<>();

    if (withMethods) {
      // All members of the first type are copied, fields and nested types included, into a new
      // list.
      tempConstructor = new NodeList<>(primaryCompilationUnit.getTypes().get(0).getMembers());
    }
    ClassOrInterfaceDeclaration madeUpClass = null;
    if (typeDecl != null) {
      // The result is always a class with no type parameters, supertypes or permitted types, even
      // when the primary type is an interface.
      madeUpClass = new ClassOrInterfaceDeclaration(
          typeDecl.getModifiers(),
          typeDecl.getAnnotations(),
          false, // isInterface if false, is the class; if true an interface
          typeDecl.getName(),
          new NodeList<>(), // typeParameters (empty for non-generic)
          new NodeList<>(), // extendedTypes
          new NodeList<>(), // implementedTypes,
          new NodeList<>(), // Permitted types
          tempConstructor
      );
    }
    // This is null when the unit declares no type.
    return madeUpClass;
  }

  public static CompilationUnit wrapInCompilationUnit(
      CompilationUnit primaryCompilationUnit,
      ClassOrInterfaceDeclaration madeUpClass) {
    // The package and module are kept, but imports are dropped, and the unit holds only the given
    // class.
    return new CompilationUnit(
        primaryCompilationUnit.getPackageDeclaration().orElse(null),
        new NodeList<>(),
        new NodeList<>(madeUpClass),
        primaryCompilationUnit.getModule().orElse(null)
    );
  }

  public static CompilationUnit parseFileAt(String existingTestClassFilePath) {
    // There is no existence check here, so a missing file surfaces as IxnevioIOException from
    // parseJavaFile.
    final File file = Path.of(existingTestClassFilePath).toFile();
    return parseJavaFile(file);
  }

  public static TestInputParameters readYamlParameters(String path, String fileName)
      throws IOException {
    // The path and file name are joined as plain strings, so the path must end with a separator,
    // as in "out/" + "a.yaml".
    return (TestInputParameters) TestClassUtil.getYaml(TestInputParameters.class,
        Path.of(path + fileName));
  }
}

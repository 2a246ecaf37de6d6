/*
 * Helpers shared by the test reconciliators. They load saved test files with JavaParser, read
 * members of the first top-level type, and compare nodes and fields for duplicates. They map
 * generated test methods and YAML test paths by their path identifiers. They also carry
 * user-chosen path names forward and build the empty class and compilation unit that reconciled
 * members are added to.
 */
package ai.ixnevio.core.reconciliator;

import ai.ixnevio.common.exception.IxnevioIOException;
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
import com.github.javaparser.ast.body.InitializerDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.comments.Comment;
import com.github.javaparser.printer.lexicalpreservation.LexicalPreservingPrinter;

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

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.assertj.core.util.Lists;

@Slf4j
@UtilityClass
public class ReconciliatorUtil {

    /**
     *  checks if the t object is different from the list objects
     */
    public static boolean isUnique(List<? extends Node> list, Node t) {
        // An empty list yields true. The loop stops at the first match of any of the three checks.
        boolean isDuplicate = false;
        for (Node entity : list) {
            isDuplicate = entity.toString().equals(t.toString())
                    || entity.equals(t)
                    || isDuplicateAfterRemovingChars(entity, t);

            if (isDuplicate) {
                break;
            }
        }
        return !isDuplicate;
    }

    private static <T extends Node> boolean isDuplicateAfterRemovingChars(T entity, T t) {
        String toString1 = entity.toString();
        String toString2 = t.toString();
        // Strips braces and all whitespace, so "void a() { }" and "void a(){}" both become
        // "voida()" and count as duplicates.
        String regex = "[{}\\s]";
        toString1 = toString1.replaceAll(regex, "");
        toString2 = toString2.replaceAll(regex, "");
        return toString1.equals(toString2);
    }

    /**
     * Returns the first old field whose variable names match the new field's names one-to-one, in
     * any order. A new field with no variables never matches.
     */
    public static Optional<FieldDeclaration> getOldFieldWithSameVariables(List<FieldDeclaration> oldFields, FieldDeclaration fieldNode) {
        final List<VariableDeclarator> newFieldVariables = fieldNode.getVariables();
        if (!newFieldVariables.isEmpty()) {
            for (FieldDeclaration entity : oldFields) {
                final List<VariableDeclarator> entityVariables = entity.getVariables();
                if (areVariableDeclaratorsEqual(newFieldVariables, entityVariables)) {
                    return Optional.of(entity);
                }
            }
        }
        return Optional.empty();
    }

    private static boolean areVariableDeclaratorsEqual(final List<VariableDeclarator> newVariableDeclarators,
                                                       final List<VariableDeclarator> oldVariableDeclarators) {
        //falsy cases are handled in the beginning
        if (newVariableDeclarators.size() != oldVariableDeclarators.size()) {
            return false;
        } else {
            // Works on a copy so that each old declarator can be consumed once. New [a, b] against
            // old [b, a] matches, but new [a, a] against old [a, b] fails because the second a
            // finds nothing left.
            final List<VariableDeclarator> oldVariableDeclaratorsCopy = new ArrayList<>(oldVariableDeclarators);
            return newVariableDeclarators.stream().allMatch(item1 -> {
                for (VariableDeclarator item2 : oldVariableDeclaratorsCopy) {
                    if (isVariableEqual(item1, item2)) {
                        oldVariableDeclaratorsCopy.remove(item2);
                        return true;
                    }
                }
                return false;
            });
        }
    }

    /**
     * Only names are compared, so differing types or initializers still count as equal.
     */
    private static boolean isVariableEqual(final VariableDeclarator newFieldVariable, final VariableDeclarator oldFieldDeclarator) {
        return newFieldVariable.getName().equals(oldFieldDeclarator.getName());
    }

    public TypeDeclaration<?> getTypeDeclaration(final CompilationUnit compilationUnit) {
        // Only the first top-level type is used. Null is returned for a null unit or a unit that
        // declares no types.
        return compilationUnit == null ? null : compilationUnit.getTypes().getFirst().orElse(null);
    }

    public List<MethodDeclaration> getMethods(final CompilationUnit compilationUnit) {
		// A null unit gives a new mutable list, while a unit with no type gives an immutable empty
		// list.
		if (compilationUnit == null) {
			return Lists.newArrayList();
		}
        TypeDeclaration<?> typeDeclaration = getTypeDeclaration(compilationUnit);
        if (typeDeclaration == null) {
			return Collections.emptyList();
		}
		// Only methods declared directly on the first type are returned, not those of nested
		// classes.
		return typeDeclaration.getMethods();
	}

    public List<FieldDeclaration> getFields(final CompilationUnit compilationUnit) {
        final TypeDeclaration<?> typeDeclaration = getTypeDeclaration(compilationUnit);
        if (typeDeclaration == null) {
            return Collections.emptyList();
        }
        return typeDeclaration.getFields();
    }

    public List<InitializerDeclaration> getStaticBlocks(final CompilationUnit compilationUnit) {
        final TypeDeclaration<?> typeDeclaration = getTypeDeclaration(compilationUnit);
        if (typeDeclaration == null) {
            return Collections.emptyList();
        }
        // InitializerDeclaration covers both static and instance initializer blocks, so both kinds
        // are returned, in member order.
        return typeDeclaration.getMembers().stream()
                .filter(InitializerDeclaration.class::isInstance)
                .map(InitializerDeclaration.class::cast).toList();
    }

    public CompilationUnit loadSavedTestFile(final String path) {
        // A null path or a file that does not exist yields null instead of an exception.
        if (path != null) {
            Path pathOfFile = Path.of(path);
            if (Files.exists(pathOfFile)) {
                return loadSavedTestFile(pathOfFile.toFile());
            }
        }
        return null;
    }

    public CompilationUnit loadSavedTestFile(final File file) {
        try {
            ParseResult<CompilationUnit> parse = new JavaParser().parse(file);
            // If parsing produced no result, orElseThrow raises NoSuchElementException. Read
            // failures are logged and rethrown wrapped in IxnevioIOException.
            return parse.getResult().orElseThrow();
        } catch (IOException e) {
            log.debug("error parsing file: ", e);
            throw new IxnevioIOException(e);
        }
    }

    public CompilationUnit loadSavedTestFilePreservingFormat(final File file){
    	// Registering the unit with LexicalPreservingPrinter lets it be printed later with the
    	// original formatting of its unchanged parts.
    	return LexicalPreservingPrinter.setup(loadSavedTestFile(file));
    }
    
    public Map<String, MethodDeclaration> getGeneratedTestMethodsMapBasedOnPathIdentifier(List<MethodDeclaration> methodDeclarations) {
        Map<String, MethodDeclaration> pathIdentifierMethodDeclarationMap = new LinkedHashMap<>(methodDeclarations.size());
        // The lazy group takes the text between the first pair of braces in a method's comment.
        // For a comment "generated {path_1} test" the key is "path_1".
        Pattern pattern = Pattern.compile("\\{(.*?)}");
        for (MethodDeclaration methodDeclaration : methodDeclarations) {
            Optional<Comment> comment = methodDeclaration.getComment();
            if (comment.isPresent()) {
                Matcher matcher = pattern.matcher(comment.get().getContent());
                if (matcher.find()) {
                    String extractedString = matcher.group(1);
                    // Methods without a comment or a braced identifier are left out. A repeated
                    // key keeps its first position in the LinkedHashMap but now points to the
                    // later method.
                    pathIdentifierMethodDeclarationMap.put(extractedString, methodDeclaration);
                }
            }
        }
        return pathIdentifierMethodDeclarationMap;
    }

    public Map<String, PathInputParameters> getPathInputParamsMapByPathIdentifier(TestInputParameters testInputParameters) {
        if (testInputParameters == null) {
            // A null input gives an immutable empty map.
            return Collections.emptyMap();
        }
        Map<String, PathInputParameters> pathInputParametersMap = new HashMap<>();
        for (MethodInputParameters method : CollectionUtils.emptyIfNull(testInputParameters.getMethods())) {
            for (PathInputParameters path : CollectionUtils.emptyIfNull(method.getPaths())) {
                // Paths without a test path name are skipped. A repeated name keeps the last path
                // seen.
                if(path.getTestPathName()!=null)
                    pathInputParametersMap.put(path.getTestPathName(), path);
            }
        }
        return pathInputParametersMap;
    }

    /**
     * Reconciles the path identifier between the new test input parameters and the saved test input parameters.
     * If the saved test input parameters are not null, this method will loop through the paths in the saved test input
     * parameters and map them to new paths with the same test path name. The user generated test path name will be used
     * if it exists, otherwise the test path name will be used.
     *
     * @param newTestInputParameters  The new test input parameters to reconcile.
     * @param savedTestInputParameters The saved test input parameters to reconcile against.
     */
    public void reconcilePathIdentifier(TestInputParameters newTestInputParameters,
                                        TestInputParameters savedTestInputParameters) {
        if (savedTestInputParameters != null) {
            //loop through saved paths
            //map from saved path name to new path by its test path name
            Map<String, String> pathNameByUserGeneratedPathNameMap = new HashMap<>();
            // Only the first saved path with a given test path name is kept. It maps to that
            // path's user-chosen name, or to its own test path name if it has none.
            savedTestInputParameters.getMethods().stream()
                    .flatMap(inputParameters -> inputParameters.getPaths().stream())
                    .filter(parameters -> !pathNameByUserGeneratedPathNameMap.containsKey(parameters.getTestPathName()))
                    .forEach(parameters -> pathNameByUserGeneratedPathNameMap.put(parameters.getTestPathName(),
                            parameters.getUserGeneratedTestPathName() != null ?
                                    parameters.getUserGeneratedTestPathName() : parameters.getTestPathName()
                    ));

            newTestInputParameters.getMethods()
                    .forEach(methodInputParameters ->
                            methodInputParameters.getPaths().forEach(pathInputParameters -> {
                                // New paths whose test path name was never saved keep whatever
                                // user-generated name they already had.
                                if (pathNameByUserGeneratedPathNameMap.containsKey(pathInputParameters.getTestPathName())) {
                                    pathInputParameters.setUserGeneratedTestPathName(
                                            pathNameByUserGeneratedPathNameMap.get(pathInputParameters.getTestPathName()));
                                }
                            })
                    );
        }
    }

    public ClassOrInterfaceDeclaration initializeClassDeclaration(CompilationUnit alreadySavedTestFile, boolean isAddMembers){
        TypeDeclaration<?> typeDeclaration = ReconciliatorUtil.getTypeDeclaration(alreadySavedTestFile);
        NodeList<BodyDeclaration<?>> nodes = new NodeList<>();
        // Without isAddMembers the class starts with no members.
        if(isAddMembers && typeDeclaration != null)
            nodes = new NodeList<>(typeDeclaration.getMembers());
        if (typeDeclaration != null) {
            // The copy is a class, never an interface, with the first type's modifiers,
            // annotations and name. Its type parameters, extended, implemented and permitted types
            // are all empty.
            return new ClassOrInterfaceDeclaration(typeDeclaration.getModifiers(), typeDeclaration.getAnnotations(),
                    false, typeDeclaration.getName(),
                    new NodeList<>(),
                    new NodeList<>(),
                    new NodeList<>(),
                    new NodeList<>(),
                    nodes);
        }
        return null;
    }

    /**
     * Expects a non-null saved unit. Package and module come from it, imports start empty and the
     * given class is the only type.
     */
    public CompilationUnit initializeFinalCompilationUnit(CompilationUnit alreadySavedTestFile, ClassOrInterfaceDeclaration classDeclaration){
        return new CompilationUnit(
                alreadySavedTestFile.getPackageDeclaration().orElse(null),
                new NodeList<>(),
                NodeList.nodeList(classDeclaration),
                alreadySavedTestFile.getModule().orElse(null)
        );
    }

    public CompilationUnit getCompilationUnit(String classPath) {
        // Unlike loadSavedTestFile(String), there is no existence check, so a missing file fails
        // inside the parse and surfaces as IxnevioIOException.
        File file = Path.of(classPath).toFile();
        return ReconciliatorUtil.loadSavedTestFile(file);
    }

	public TestInputParameters getYaml(final String inputYamlPath, final String className) throws IOException {

        // The path is plain string concatenation, so inputYamlPath must end with a separator:
        // "in/" + "Foo.yaml" gives "in/Foo.yaml".
        return TestClassUtil.getYaml(TestInputParameters.class,
                Path.of(inputYamlPath + className));
	}
}

/*
 * Builds text snippets pairing source methods with the test methods that exercised them.
 * getMethodsToLog parses the source and keeps only signatures that have a path name among the
 * executed testPathNames. For each method of the first type whose signature matches, it emits the
 * method's code plus test methods from testFileSourceCode. A test method qualifies when its name
 * is both a path name of that signature and an executed test. Parse failures are logged as
 * warnings and produce empty results, and the test file is reparsed once per matching method.
 */
package ai.ixnevio.core.common.compilationerror;

import ai.ixnevio.core.facade.vo.MethodSignatureAndPathName;
import ai.ixnevio.core.parser.source.ParsedSourceCode;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseResult;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;

@Slf4j
@RequiredArgsConstructor
public class CompilationErrorSourceCodeParser {

    private final String sourceCode;
    /**
     * Each entry links a method signature to path names, which are later compared to test method
     * names.
     */
    private final List<MethodSignatureAndPathName> methodSignatureAndPathNameList;
    /**
     * Names of the tests that were run; when null or empty, getMethodsToLog returns an empty set.
     */
    private final Set<String> testPathNames;
    private final String testFileSourceCode;

    public Set<String> getMethodsToLog() {
        final CompilationUnit parsedCompilationUnit = parse(sourceCode);

        // Unparseable source yields an empty result instead of an exception.
        if (parsedCompilationUnit == null) return Set.of();

        // Only the first type declaration found is examined; methods of any other type are never
        // matched.
        final TypeDeclaration<?> parsedTypeDeclaration = parsedCompilationUnit.findFirst(TypeDeclaration.class).orElse(null);

        if (parsedTypeDeclaration == null) return Set.of();

        final Set<String> methodsSignaturesToComment = getSourceCodeMethodsToComment();
        return getMethodsToComment(methodsSignaturesToComment, parsedTypeDeclaration);
    }

    private Set<String> getMethodsToComment(Set<String> methodsSignaturesToComment, TypeDeclaration<?> parsedTypeDeclaration) {

        final Set<String> result = new HashSet<>();
        String className = parsedTypeDeclaration.getName().asString();

        for (MethodDeclaration method : parsedTypeDeclaration.getMethods()) {

            // Matching is by exact string, so signatures in methodSignatureAndPathNameList must
            // use the same format, type parameters included.
            if (methodsSignaturesToComment.contains(ParsedSourceCode.getMethodDeclarationAsStringIncludingTypeParameters(method))) {
                final StringBuilder sourceAndTestMethodCodeBuilder = new StringBuilder();
                // A snippet reads "Class Name: Foo", "SourceCode:", the method, then "TestCode:"
                // and the test section; snippets go into a HashSet, so order is lost and identical
                // ones merge.
                sourceAndTestMethodCodeBuilder.append("Class Name: ").append(className).append("\n")
                        .append("SourceCode:\n").append(method).append("\n");

                Set<String> testMethodPaths = getTestPathNamesForMethodSignature(ParsedSourceCode.getMethodDeclarationAsStringIncludingTypeParameters(method));
                String testSourceCode = getTestPathMethodsCode(testMethodPaths);
                sourceAndTestMethodCodeBuilder.append("TestCode:\n")
                        .append(testSourceCode).append("\n\n");
                result.add(sourceAndTestMethodCodeBuilder.toString());
            }
        }
        return result;
    }

    /**
     * Several entries may share a signature; their path names are unioned into one set.
     */
    public Set<String> getTestPathNamesForMethodSignature(String methodSignature) {
        return methodSignatureAndPathNameList.stream()
                .filter(methodSignatureAndPathName -> methodSignatureAndPathName.methodSignature().equals(methodSignature))
                .flatMap(methodSignatureAndPathName -> methodSignatureAndPathName.pathNames().stream())
                .collect(Collectors.toSet());
    }

    private Set<String> getSourceCodeMethodsToComment() {

        Set<String> methodSignaturesToComment = new HashSet<>();

        if (methodSignatureAndPathNameList == null
                || methodSignatureAndPathNameList.isEmpty()
                || CollectionUtils.isEmpty(testPathNames)) {
            // You cannot comment if you don't know which tests has been executed
            return methodSignaturesToComment;
        }

        // Example: an entry with signature "a()" and paths {t1, t2}, with testPathNames {t2}, adds
        // "a()" once; repeated additions collapse in the set.
        methodSignatureAndPathNameList.forEach(methodSignatureAndPathName ->
                methodSignatureAndPathName.pathNames().stream()
                        .filter(testPathNames::contains)
                        .map(pathName -> methodSignatureAndPathName.methodSignature())
                        .forEach(methodSignaturesToComment::add)
        );

        return methodSignaturesToComment;
    }


    private CompilationUnit parse(final String sourceCode) {
        ParseResult<CompilationUnit> result = new JavaParser().parse(sourceCode);
        // Both the success flag and a present result are required; otherwise problems are logged
        // and null is returned.
        if (result.isSuccessful() && result.getResult().isPresent()) {
            return result.getResult().orElse(null);
        }

        result.getProblems().forEach(it -> log.warn(it.getMessage()));
        return null;
    }

    /**
     * Public and callable on its own; it reparses testFileSourceCode on every call.
     */
    public String getTestPathMethodsCode(Set<String> testPathNamesForMethodSignature) {
        StringBuilder testMethodsCode = new StringBuilder();
        CompilationUnit parsedCompilationUnit = parse(testFileSourceCode);
        // An unparseable test file gives an empty string, so the snippet's TestCode section is
        // empty.
        if (parsedCompilationUnit == null) return testMethodsCode.toString();
        final TypeDeclaration<?> parsedTypeDeclaration = parsedCompilationUnit.findFirst(TypeDeclaration.class).orElse(null);
        if (parsedTypeDeclaration == null) return testMethodsCode.toString();
        String testClassName = parsedTypeDeclaration.getName().asString();
        testMethodsCode.append("Test Class Name: ").append(testClassName).append("\n");
        // Every overload sharing a qualifying name is included, each preceded by a newline.
        parsedTypeDeclaration.getMethods().stream()
                .filter(method -> testPathNamesForMethodSignature.contains(method.getNameAsString()))
                .filter(method -> testPathNames.contains(method.getNameAsString()))
                .forEach(method -> testMethodsCode.append("\n").append(method));
        return testMethodsCode.toString();
    }


}

package ai.ixnevio.core.fulltestgeneration.request;

import ai.ixnevio.core.common.util.ClassUtil;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.nodeTypes.NodeWithName;
import com.github.javaparser.ast.visitor.VoidVisitorAdapter;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Reduces a parsed source file to the method under test, the private methods it calls directly and
 * any factory or builder methods, then groups the imports.
 */
public class SourceCodeProcessor {

    /**
     * True when the method's return type, resolved against this file's imports and package, equals
     * the first class or interface in the file, contains that name followed by a dot, or passes
     * the ClassUtil inheritance check. With no class or interface in the file the result is false.
     */
    public static boolean isFactoryOrBuilderMethod(MethodDeclaration method, CompilationUnit cu) {
        // Retrieve the package name from the CompilationUnit, defaulting to an empty string if not present
        String packageName = cu.getPackageDeclaration().map(pd -> pd.getName().asString()).orElse("");

        // Map all import statements to their string representation
        List<String> imports = cu.getImports().stream()
                .map(NodeWithName::getNameAsString)
                .toList();

        // Find the first class or interface in the compilation unit
        Optional<ClassOrInterfaceDeclaration> classOrInterface
                = cu.findFirst(ClassOrInterfaceDeclaration.class);

        // Check if the method's return type matches the type of the class or its subclasses
        return classOrInterface.map(coid -> {
            // Get the return type of the method as a string
            String returnTypeAsString = method.getType().asString();

            // Resolve the fully qualified name of the return type
            String fullyQualifiedReturnType = resolveFullyQualifiedName(returnTypeAsString, packageName, imports);

            // Check if the method's return type is the same as the class's fully qualified name
            return fullyQualifiedReturnType.equals(coid.getFullyQualifiedName().orElse("")) ||
                    // Check if the return type is a nested class of the given class
                    fullyQualifiedReturnType.contains(coid.getFullyQualifiedName().orElse("") + ".") ||
                    // Check if the return type is a subclass of the given class
                    ClassUtil.isSecondClassInheritsFromFirstOrSame(fullyQualifiedReturnType, coid.getFullyQualifiedName().orElse(""));
        }).orElse(false);  // Default to false if no class or interface is found
    }

    /**
     * The first import whose last segment is the simple name wins, otherwise the file's package is
     * assumed. Example: "Foo" with import "a.b.Foo" gives "a.b.Foo"; with no matching import in
     * package "x.y" it gives "x.y.Foo".
     */
    private static String resolveFullyQualifiedName(String simpleName, String packageName, List<String> imports) {
        // Check if the simple name is directly matched in any of the imports
        for (String importStatement : imports) {
            // Matching on "." plus the name keeps "Foo" from matching an import such as
            // "a.b.BarFoo".
            if (importStatement.endsWith("." + simpleName)) {
                return importStatement;
            }
        }
        // If no imports match, prepend the package name to the simple name
        if (!packageName.isEmpty()) {
            return packageName + "." + simpleName;
        }
        return simpleName; // Return the simple name if no package name is available
    }

    /**
     * Fetches the source code for a given file and
     * parses it into a CompilationUnit object, representing
     * the parsed Java source file structure .
     *
     * @param sourceFilePath the path of the file to fetch the source code for
     * @return the parsed CompilationUnit
     * @throws IOException if there's an error reading the file or the file contains errors
     */
    public CompilationUnit fetchSourceCodeForFile(String sourceFilePath) throws IOException {
        // Build the file path from the source file path
        Path path = Paths.get(sourceFilePath);

        JavaParser javaParser = new JavaParser();
        // A parse that yields no result is reported as an IOException, so read and parse failures
        // reach the caller the same way.
        return javaParser.parse(path)
                .getResult()
                .orElseThrow(() -> new IOException("Error parsing the file"));
    }

    /**
     * It  filters out the unwanted methods from the compilationUnit
     *
     * @param sourceFilePath source file path
     * @param methodUnderTest method under test to look for
     * @return source code of the class with the unwanted methods removed
     * @throws IOException if there's an error reading the file or the file contains errors
     */
    public String fetchRefinedPublicMethodSourceCode(String sourceFilePath, MethodDeclaration methodUnderTest)
            throws IOException {
        // Private callees are collected before removal because the removal step keeps only what is
        // in that set. Imports are grouped last, on the trimmed unit.
        CompilationUnit cu = fetchSourceCodeForFile(sourceFilePath);
        Set<MethodDeclaration> usedMethodInPublicMethodUnderTest
                = findPrivateMethodsUsedInMethod(cu, methodUnderTest);
        removeNonRelevantMethodsFromCompilationUnit(cu, methodUnderTest, usedMethodInPublicMethodUnderTest);
        consolidateImports(cu);
        return cu.toString();
    }

    /**
     * Identifies and finds all private methods called directly within a public method.
     * @param cu The CompilationUnit containing the methods and fields of the class.
     * @param parentMethod The public method in which to find used private methods.
     * @return A set of MethodDeclaration objects representing the private methods used in the public method.
     */
    public  Set<MethodDeclaration> findPrivateMethodsUsedInMethod(CompilationUnit cu, MethodDeclaration parentMethod) {
        // Initialize a set to store all private methods used within the parent method
        Set<MethodDeclaration> privateMethods = new HashSet<>();

        // Set to store the names of private methods found within the class
        Set<String> privateMethodNames = new HashSet<>();

        // Iterate over all classes in the compilation unit to find private methods
        cu.findAll(ClassOrInterfaceDeclaration.class).forEach(cid -> {
            // findAll walks the whole tree, so private methods of nested classes are included too.
            cid.getMethods().forEach(md -> {
                if (md.isPrivate()) {

                    // Add the name of each private method to the set
                    privateMethodNames.add(md.getNameAsString());
                }
            });
        });

        // Visit the body of the parent method to find all method calls
        parentMethod.accept(new VoidVisitorAdapter<Void>() {
            // Calls are matched by name only, whatever the receiver. For an overloaded private
            // name only the first declaration found is added. Only calls made directly in
            // parentMethod are followed; private methods called from those private methods are not
            // collected.
            @Override
            public void visit(MethodCallExpr n, Void arg) {
                // Check if the method call is to a private method
                if (privateMethodNames.contains(n.getNameAsString())) {
                    // Find the actual MethodDeclaration object and add it to the set
                    cu.findAll(MethodDeclaration.class).stream()
                            .filter(md -> md.getNameAsString().equals(n.getNameAsString()) && md.isPrivate())
                            .findFirst()
                            .ifPresent(privateMethods::add);
                }
                // Continue visiting the rest of the parent method
                super.visit(n, arg);
            }
        }, null);

        // Return the set of private methods used within the parent method
        return privateMethods;
    }
    /**
     * Removes all methods from the given CompilationUnit that are not included in the provided list of methods.
     * This is done to filter out any extraneous methods that are not required,
     * retaining only the methods specified and factory or builder methods of the class.
     *
     * @param cu The CompilationUnit from which to remove methods.
     * @param methodUnderTest The public method being tested, which should be kept in the CompilationUnit.
     * @param usedMethodsInPublicMethodUnderTest The set of private methods used by the public method under test.
     */
    public void removeNonRelevantMethodsFromCompilationUnit(CompilationUnit cu,
                                                                   MethodDeclaration methodUnderTest,
                                                                   Set<MethodDeclaration> usedMethodsInPublicMethodUnderTest) {
        // Create a set of methods to keep,
        // which includes the method under test and its used private methods
        Set<MethodDeclaration> methodsToKeep = new HashSet<>(usedMethodsInPublicMethodUnderTest);
        // The method under test is kept even when the set of private methods is empty. Only
        // methods declared directly on top-level types are candidates for removal, so nested types
        // keep all their methods. The removal list is built before anything is removed.
        methodsToKeep.add(methodUnderTest);

        // Iterate over all type declarations in the CompilationUnit
        for (TypeDeclaration<?> typeDeclaration : cu.getTypes()) {

            // Filter out methods that should not be kept
            List<MethodDeclaration> methodsToRemove = typeDeclaration.getMethods().stream()
                    .filter(method -> !methodsToKeep.contains(method))
                    .filter(method -> !isFactoryOrBuilderMethod(method, cu))
                    .toList();
            // Remove the non-relevant methods from the type declaration
            methodsToRemove.forEach(typeDeclaration::remove);
        }
    }

    /**
     * Consolidates the import statements in the given CompilationUnit.
     * This method groups similar import statements by their package name and creates a wildcard import
     * if there are multiple imports from the same package.
     * If there is only one import from a package, it is added as-is.
     *
     * @param cu The CompilationUnit whose import statements are to be consolidated.
     *
     */
    private  void consolidateImports(CompilationUnit cu) {
        // Map to hold lists of imports grouped by their package name
        Map<String, List<ImportDeclaration>> importsMap = new HashMap<>();

        // Group imports by their package name
        for (ImportDeclaration imp : cu.getImports()) {
            // Everything before the last dot counts as the package, so "a.b.C" is grouped under
            // "a.b".
            String packageName = imp.getName().asString().substring(0, imp.getName().asString().lastIndexOf('.'));
            // Imports are added back in HashMap iteration order, so their original order is not
            // kept.
            importsMap.computeIfAbsent(packageName, k -> new ArrayList<>()).add(imp);
        }

        // Clear existing imports from the compilation unit
        cu.getImports().clear();

        // Add imports back, consolidating where necessary
        importsMap.forEach((packageName, imports) -> {
            // Two or more single-type imports with the same prefix, for example a.b.C and a.b.D, are
            // replaced by the single import a.b.*; static and wildcard imports are kept as they are.
            if (imports.size() > 1 && imports.stream().noneMatch(i -> i.isStatic() || i.isAsterisk())) {
                // Use wildcard import for packages with multiple classes imported
                cu.addImport(packageName + ".*");
            } else {
                // Add single imports directly
                imports.forEach(cu::addImport);
            }
        });
    }
}

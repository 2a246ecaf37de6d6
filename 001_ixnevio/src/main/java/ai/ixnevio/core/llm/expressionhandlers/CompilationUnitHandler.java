/*
 * Rebuilds a compilation unit from the results of each top-level child's handler. The package
 * declaration and type declarations are taken over directly. Imports are filtered: one that shares
 * its first two name segments with the package is dropped, and one whose package matches an import
 * already kept replaces it with a wildcard import of that package. The user-import check reads the
 * package already set on the new unit, so it relies on the package declaration being handled
 * before the imports.
 */
package ai.ixnevio.core.llm.expressionhandlers;

import ai.ixnevio.core.llm.ExpressionHandlerFactory;
import ai.ixnevio.core.llm.LLMMethodCreator;
import ai.ixnevio.core.llm.data.ExpressionMetadata;
import ai.ixnevio.core.parser.model.BranchExpression;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.PackageDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.nodeTypes.NodeWithName;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

@AllArgsConstructor
@EqualsAndHashCode
public class CompilationUnitHandler extends AbstractExpressionHandler {
    private final CompilationUnit compilationUnit;

    @Override
    public List<Node> handleExpression(List<BranchExpression> branchExpressionList, ExpressionMetadata expressionMetadata, Node parentNode, LLMMethodCreator llmMethodCreator) {
        // Results are collected into a new unit; the source unit is only read.
        CompilationUnit finalCompilationUnit = new CompilationUnit();
        compilationUnit.getChildNodes().forEach(node -> {
            var expressions = ExpressionHandlerFactory.getExpressionHandler(node)
                    .handleExpression(branchExpressionList, expressionMetadata, parentNode, llmMethodCreator);
            expressions.forEach(exp -> {
                if(exp instanceof PackageDeclaration pkgDeclaration) {
                    finalCompilationUnit.setPackageDeclaration(pkgDeclaration);
                }
                if(exp instanceof ImportDeclaration importDeclaration) {
                    handleImportDeclaration(importDeclaration, finalCompilationUnit);
                }
                if(exp instanceof TypeDeclaration<?> typeDeclaration) {
                    finalCompilationUnit.addType(typeDeclaration);
                }
            });
        });
        return List.of(finalCompilationUnit);
    }

    private void handleImportDeclaration(ImportDeclaration importDeclaration, CompilationUnit finalCompilationUnit) {
        String importName = importDeclaration.getNameAsString();
        // With no package set, this is "", and getFirstTwoWords("") returns "", so no import
        // counts as a user import.
        String packageName = finalCompilationUnit.getPackageDeclaration().map(NodeWithName::getNameAsString).orElse("");

        // Skip user-defined type imports
        boolean isUserImport = Objects.equals(getFirstTwoWords(packageName), getFirstTwoWords(importName));
        if (isUserImport) {
            return;
        }

        // Check for collision in imports
        List<ImportDeclaration> existingImports = finalCompilationUnit.getImports();
        // Two imports collide when their parent packages are equal.
        Optional<ImportDeclaration> existingImport = existingImports.stream()
                .filter(existing ->
                                isEqualImportDeclaration(existing, importDeclaration) ||
                                isSubstringImportDeclaration(existing, importDeclaration))
                .findFirst();

        if (existingImport.isPresent()) {
            // Removes the match from the unit's own import list, so the merged wildcard replaces
            // it rather than sitting beside it.
            existingImports.remove(existingImport.get());
            // For example, existing java.util.List and new java.util.Map both have 2 dots, so the
            // existing import's package is used and java.util.* is added, with its static flag.
            if(isSmallerImport(existingImport.get(), importDeclaration)) {
                finalCompilationUnit.addImport(new ImportDeclaration(getPackageOf(existingImport.get()),
                        existingImport.get().isStatic(), true));
            } else {
                finalCompilationUnit.addImport(new ImportDeclaration(getPackageOf(importDeclaration),
                        importDeclaration.isStatic(), true));
            }
        } else {
            finalCompilationUnit.addImport(importDeclaration);
        }
    }

    private boolean isSmallerImport(ImportDeclaration existingImport, ImportDeclaration newImport) {
        int dotCountExisting = getDotCount(existingImport.getNameAsString());
        int dotCountNew = getDotCount(newImport.getNameAsString());
        return dotCountExisting <= dotCountNew;
    }

    /**
     * "a.b.c" gives "a.b"; an input with one segment, such as "a", is returned unchanged.
     */
    private String getFirstTwoWords(String input) {
        String[] parts = input.split("\\.");
        return parts.length >= 2 ? parts[0] + "." + parts[1] : input;
    }

    private int getDotCount(String importName) {
        // "java.util.List" splits into 3 parts, giving 2.
        return importName.split("\\.").length - 1;
    }

    private boolean isEqualImportDeclaration(ImportDeclaration existing, ImportDeclaration current) {
        return Objects.equals(getPackageOf(existing), getPackageOf(current));
    }

    private String getPackageOf(ImportDeclaration declaration) {
        // For a wildcard import the name is already the package, since the name of "java.util.*"
        // is "java.util".
        return declaration.isAsterisk() ? declaration.getNameAsString() : getCommonPackage(declaration.getNameAsString());
    }

    private boolean isSubstringImportDeclaration(ImportDeclaration existing, ImportDeclaration current) {
        String existingCommon = getPackageOf(existing);
        String currentCommon = getPackageOf(current);
        return existingCommon.equals(currentCommon);
    }

    private String getCommonPackage(String importName) {
        int lastDotIndex = importName.lastIndexOf('.');
        if(lastDotIndex != -1) {
            return importName.substring(0, lastDotIndex);
        }
        // A name with no dot is its own package.
        return importName;
    }
}

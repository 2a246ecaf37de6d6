/*
 * Turns a method into text that ignores comments and the names it uses for fields and local
 * variables, so two versions can be compared with equals. normalize clones the method and strips
 * the clone's comments. It collects the names to rename from the original and numbers them var1,
 * var2 and so on by first appearance. It then rewrites declarations and name uses in the clone
 * before printing it, leaving the original tree unchanged.
 */
package ai.ixnevio.core.generator.comparator;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.comments.Comment;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.resolution.UnsolvedSymbolException;
import com.github.javaparser.resolution.declarations.ResolvedValueDeclaration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class MethodNormalizer {

    public String normalize(MethodDeclaration method) {
        MethodDeclaration clonedMethod = cloneAndPrepareMethod(method);
        // Names are read from the original, which still sits inside its class, so findAncestor and
        // resolve can reach the enclosing declarations; the names are the same as in the clone.
        List<String> variableNamesInOrder = collectVariableNamesInOrder(method);
        Map<String, String> variableNameMap = assignUniqueVariableNames(variableNamesInOrder);
        replaceVariableNames(clonedMethod, variableNameMap);
        return clonedMethod.toString();
    }

    private MethodDeclaration cloneAndPrepareMethod(MethodDeclaration method) {
        MethodDeclaration clonedMethod = method.clone();
        removeComments(clonedMethod);
        return clonedMethod;
    }

    private void removeComments(MethodDeclaration method) {
        method.removeComment();
        method.getBody().ifPresent(
                blockStmt -> blockStmt
                        .getOrphanComments()
                        .forEach(Node::removeComment)
        );
        method.getAllContainedComments().forEach(Comment::remove);
    }

    private List<String> collectVariableNamesInOrder(MethodDeclaration method) {
        List<String> variableNamesInOrder = new ArrayList<>();
        Set<String> referencedFields = collectReferencedFields(method);
        // Referenced fields are added before locals, so they take the lowest numbers.
        addFieldNamesInOrder(method, variableNamesInOrder, referencedFields);
        addLocalVariableNamesInOrder(method, variableNamesInOrder);
        return variableNamesInOrder;
    }

    private Set<String> collectReferencedFields(MethodDeclaration method) {
        Set<String> referencedFields = new HashSet<>();
        method.walk(NameExpr.class, nameExpr -> {
            try {
                ResolvedValueDeclaration resolvedValue = nameExpr.resolve();
                // Only names that resolve to a field are kept; a name that fails to resolve is
                // logged and treated as not a field, so it keeps its spelling.
                if (resolvedValue != null && resolvedValue.isField()) {
                    referencedFields.add(nameExpr.getNameAsString());
                }
            } catch (UnsolvedSymbolException e) {
                // Unable to resolve symbol, assume it's not a field
                log.info("Symbol can't be found {}", nameExpr.getNameAsString());
            }
        });
        return referencedFields;
    }

    private void addFieldNamesInOrder(MethodDeclaration method,
                                      List<String> variableNamesInOrder,
                                      Set<String> referencedFields) {
        method.findAncestor(ClassOrInterfaceDeclaration.class)
                .ifPresent(classOrInterfaceDeclaration -> classOrInterfaceDeclaration.getMembers().forEach(member -> {
            // Fields are listed in class declaration order, not use order, and only those the
            // method refers to are kept; e.g. fields a, b, c with the method using c and a give
            // [a, c].
            if (member instanceof FieldDeclaration fieldDeclaration) {
                for (VariableDeclarator variable : fieldDeclaration.getVariables()) {
                    if (referencedFields.contains(variable.getNameAsString())) {
                        variableNamesInOrder.add(variable.getNameAsString());
                    }
                }
            }
        }));
    }

    private void addLocalVariableNamesInOrder(MethodDeclaration method, List<String> variableNamesInOrder) {
        // Every variable declarator in the body is added in walk order, including any that repeat
        // a name already listed.
        method.getBody().ifPresent(body -> body.walk(VariableDeclarator.class, variable -> {
            variableNamesInOrder.add(variable.getNameAsString());
        }));
    }

    private Map<String, String> assignUniqueVariableNames(List<String> variableNamesInOrder) {
        Map<String, String> variableNameMap = new HashMap<>();
        AtomicInteger varCounter = new AtomicInteger(1);
        for (String originalName : variableNamesInOrder) {
            // computeIfAbsent numbers each distinct name once: [a, x, a, y] gives a→var1, x→var2,
            // y→var3, because the repeated a takes no number.
            variableNameMap.computeIfAbsent(originalName, key -> "var" + varCounter.getAndIncrement());
        }
        return variableNameMap;
    }

    private void replaceVariableNames(MethodDeclaration method, Map<String, String> variableNameMap) {
        replaceVariableDeclarations(method, variableNameMap);
        replaceVariableUsages(method, variableNameMap);
    }

    private void replaceVariableDeclarations(MethodDeclaration method, Map<String, String> variableNameMap) {
        method.walk(VariableDeclarator.class, variable -> {
            String originalName = variable.getNameAsString();
            variable.setName(variableNameMap.get(originalName));
        });
    }

    private void replaceVariableUsages(MethodDeclaration method, Map<String, String> variableNameMap) {
        // Any NameExpr whose text matches a mapped name is renamed, whatever it refers to;
        // parameters are not collected, so uses of them keep their names unless a field or local
        // shares the name.
        method.walk(NameExpr.class, nameExpr -> {
            String originalName = nameExpr.getNameAsString();
            if (variableNameMap.containsKey(originalName)) {
                nameExpr.setName(variableNameMap.get(originalName));
            }
        });
    }
}

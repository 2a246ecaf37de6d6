/*
 * Walks a JavaParser tree and collects simple names that may need imports: type names and
 * method-call scopes go to classImports, and unqualified method-call names go to staticImports,
 * unless the name is a variable currently in scope. The Deque argument is a stack of declared
 * names, and variablesMap counts the live declarations of each name. Parameters and variable
 * declarators push names, and each scoping construct records the stack size on entry and pops back
 * to it on exit. Results accumulate over every tree this instance visits and are read through the
 * getters.
 */
package ai.ixnevio.core.common.visitors;

import com.github.javaparser.ast.body.ConstructorDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.LambdaExpr;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.ForStmt;
import com.github.javaparser.ast.stmt.TryStmt;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.github.javaparser.ast.visitor.VoidVisitorAdapter;

import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.Getter;

@Getter
public class EligibleImportsExtractorVisitor extends VoidVisitorAdapter<Deque<String>> {
    private final Set<String> classImports = new HashSet<>();
    private final Set<String> staticImports = new HashSet<>();
    /**
     * Counts live declarations per name, so a name declared in two nested scopes has count 2 and
     * stays known until both scopes close; the key is removed once its count would reach zero.
     */
    private final Map<String, Integer> variablesMap = new HashMap<>();

    @Override
    public void visit(final MethodDeclaration methodDeclaration, final Deque<String> arg) {
        // Children are visited explicitly so the whole traversal sits between the size capture and
        // clearVariables; parameters are pushed before the body is visited, so inside the body
        // they shadow type or class names, and they are popped at the end.
        final int dequeSize = arg.size();
        methodDeclaration.getType().accept(this, arg);
        methodDeclaration.getModifiers().forEach(p -> p.accept(this, arg));
        methodDeclaration.getName().accept(this, arg);
        methodDeclaration.getParameters().forEach(p -> p.accept(this, arg));
        methodDeclaration.getReceiverParameter().ifPresent(l -> l.accept(this, arg));
        methodDeclaration.getThrownExceptions().forEach(p -> p.accept(this, arg));
        methodDeclaration.getTypeParameters().forEach(p -> p.accept(this, arg));
        methodDeclaration.getAnnotations().forEach(p -> p.accept(this, arg));
        methodDeclaration.getBody().ifPresent(l -> l.accept(this, arg));
        methodDeclaration.getComment().ifPresent(l -> l.accept(this, arg));
        clearVariables(dequeSize, arg);
    }

    @Override
    public void visit(final ConstructorDeclaration constructorDeclaration, final Deque<String> arg) {
        final int dequeSize = arg.size();
        constructorDeclaration.getModifiers().forEach(p -> p.accept(this, arg));
        constructorDeclaration.getName().accept(this, arg);
        constructorDeclaration.getParameters().forEach(p -> p.accept(this, arg));
        constructorDeclaration.getReceiverParameter().ifPresent(l -> l.accept(this, arg));
        constructorDeclaration.getThrownExceptions().forEach(p -> p.accept(this, arg));
        constructorDeclaration.getTypeParameters().forEach(p -> p.accept(this, arg));
        constructorDeclaration.getAnnotations().forEach(p -> p.accept(this, arg));
        constructorDeclaration.getBody().accept(this, arg);
        constructorDeclaration.getComment().ifPresent(l -> l.accept(this, arg));
        clearVariables(dequeSize, arg);
    }

    @Override
    public void visit(final BlockStmt blockStmt, final Deque<String> arg) {
        final int dequeSize = arg.size();
        super.visit(blockStmt, arg);
        clearVariables(dequeSize, arg);
    }

    @Override
    public void visit(LambdaExpr lambdaExpr, Deque<String> arg) {
        final int dequeSize = arg.size();
        lambdaExpr.getParameters().forEach(p -> p.accept(this, arg));
        lambdaExpr.getBody().accept(this, arg);
        lambdaExpr.getComment().ifPresent(l -> l.accept(this, arg));
        clearVariables(dequeSize, arg);
    }

    @Override
    public void visit(final ForStmt forStmt, final Deque<String> arg) {
        final int dequeSize = arg.size();
        // Names declared in the initialization stay in scope for the compare, update and body, and
        // are popped when the loop ends.
        forStmt.getInitialization().forEach(p -> p.accept(this, arg));
        forStmt.getCompare().ifPresent(l -> l.accept(this, arg));
        forStmt.getUpdate().forEach(p -> p.accept(this, arg));
        forStmt.getBody().accept(this, arg);
        forStmt.getComment().ifPresent(l -> l.accept(this, arg));
        clearVariables(dequeSize, arg);
    }

    @Override
    public void visit(final TryStmt tryStmt, final Deque<String> arg) {
        // Catch parameters and resource variables declared in the statement are popped here once
        // it has been visited.
        final int dequeSize = arg.size();
        super.visit(tryStmt, arg);
        clearVariables(dequeSize, arg);
    }

    @Override
    public void visit(final Parameter parameter, final Deque<String> arg) {
        addVariable(parameter.getNameAsString(), arg);
        super.visit(parameter, arg);
    }

    @Override
    public void visit(final ClassOrInterfaceType classOrInterfaceType, final Deque<String> arg) {
        if ((!this.variablesMap.containsKey(classOrInterfaceType.getNameAsString()))) {
            this.classImports.add(classOrInterfaceType.getNameAsString());
        }
        super.visit(classOrInterfaceType, arg);
    }

    @Override
    public void visit(final MethodCallExpr methodCallExpr, final Deque<String> arg) {
        methodCallExpr.getScope().ifPresent(scope -> {
            // Only a plain name scope counts: in Foo.bar() the name Foo is recorded, while in
            // list.add() it is skipped when list is a declared variable; a qualified scope such as
            // a.b.c() records nothing here.
            if ((scope instanceof NameExpr) && (!this.variablesMap.containsKey(((NameExpr) scope).getNameAsString()))) {
                this.classImports.add(((NameExpr) scope).getNameAsString());
            }
        });
        // An unqualified call such as assertEquals(x) is taken as a possible static import.
        if((methodCallExpr.getScope().isEmpty()) && (!variablesMap.containsKey(methodCallExpr.getNameAsString()))) {
            this.staticImports.add(methodCallExpr.getNameAsString());
        }
        super.visit(methodCallExpr, arg);
    }

    @Override
    public void visit(final VariableDeclarator variableDeclarator, final Deque<String> arg) {
        // The name is registered before the type and initializer are visited, so within its own
        // initializer it already counts as a variable.
        addVariable(variableDeclarator.getNameAsString(), arg);
        super.visit(variableDeclarator, arg);
    }

    private void addVariable(final String variable, final Deque<String> arg) {
        variablesMap.merge(variable, 1, Integer::sum);
        arg.push(variable);
    }

    private void clearVariables(final int toSize, final Deque<String> arg) {
        while(arg.size() > toSize) {
            // Every popped name was counted by addVariable, so the remapping either decrements it
            // or, at count 1, returns null to drop the key; for example a parameter named list,
            // pushed once, goes from 1 to absent when its method ends.
            variablesMap.merge(arg.pop(), 1, (oldValue, newValue) -> {
                if (oldValue == 1) {
                    return null;
                } else {
                    return oldValue - newValue;
                }
            });
        }
    }
}

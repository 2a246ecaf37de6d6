/*
 * Maps a JavaParser AST node to a new handler for that node's kind. It covers the compilation
 * unit, package and import declarations, type and member declarations, statements, expressions,
 * names, types and modifiers. getExpressionHandler tests the node's runtime class against a chain
 * of pattern-matching instanceof checks and returns at the first hit, passing the matched node to
 * that handler's constructor. Nothing is cached or shared between calls, so every call yields a
 * fresh handler instance. Null, and any node that matches no check, gets a
 * DefaultExpressionHandler built without the node.
 */
package ai.ixnevio.core.llm;

import ai.ixnevio.core.llm.expressionhandlers.AbstractExpressionHandler;
import ai.ixnevio.core.llm.expressionhandlers.AssignExprHandler;
import ai.ixnevio.core.llm.expressionhandlers.BinaryExprHandler;
import ai.ixnevio.core.llm.expressionhandlers.BlockStmtHandler;
import ai.ixnevio.core.llm.expressionhandlers.BreakStmtHandler;
import ai.ixnevio.core.llm.expressionhandlers.CastExprHandler;
import ai.ixnevio.core.llm.expressionhandlers.CatchClauseHandler;
import ai.ixnevio.core.llm.expressionhandlers.ClassOrInterfaceDeclarationHandler;
import ai.ixnevio.core.llm.expressionhandlers.CompilationUnitHandler;
import ai.ixnevio.core.llm.expressionhandlers.ConditionalExprHandler;
import ai.ixnevio.core.llm.expressionhandlers.ConstructorDeclarationHandler;
import ai.ixnevio.core.llm.expressionhandlers.ContinueStmtHandler;
import ai.ixnevio.core.llm.expressionhandlers.DefaultExpressionHandler;
import ai.ixnevio.core.llm.expressionhandlers.DoStmtHandler;
import ai.ixnevio.core.llm.expressionhandlers.EnclosedExprHandler;
import ai.ixnevio.core.llm.expressionhandlers.EnumConstantDeclarationHandler;
import ai.ixnevio.core.llm.expressionhandlers.EnumDeclarationHandler;
import ai.ixnevio.core.llm.expressionhandlers.ExplicitConstructorInvocationStmtHandler;
import ai.ixnevio.core.llm.expressionhandlers.ExpressionStmtHandler;
import ai.ixnevio.core.llm.expressionhandlers.FieldDeclarationHandler;
import ai.ixnevio.core.llm.expressionhandlers.ForEachStmtHandler;
import ai.ixnevio.core.llm.expressionhandlers.ForStmtHandler;
import ai.ixnevio.core.llm.expressionhandlers.IfStmtHandler;
import ai.ixnevio.core.llm.expressionhandlers.ImportDeclarationHandler;
import ai.ixnevio.core.llm.expressionhandlers.InstanceOfExprHandler;
import ai.ixnevio.core.llm.expressionhandlers.LabeledStmtHandler;
import ai.ixnevio.core.llm.expressionhandlers.LambdaExprHandler;
import ai.ixnevio.core.llm.expressionhandlers.MethodCallExprHandler;
import ai.ixnevio.core.llm.expressionhandlers.MethodDeclarationHandler;
import ai.ixnevio.core.llm.expressionhandlers.MethodReferenceExprHandler;
import ai.ixnevio.core.llm.expressionhandlers.ModifierHandler;
import ai.ixnevio.core.llm.expressionhandlers.NameExprHandler;
import ai.ixnevio.core.llm.expressionhandlers.ObjectCreationExprHandler;
import ai.ixnevio.core.llm.expressionhandlers.PackageDeclarationHandler;
import ai.ixnevio.core.llm.expressionhandlers.ParameterHandler;
import ai.ixnevio.core.llm.expressionhandlers.ReturnStmtHandler;
import ai.ixnevio.core.llm.expressionhandlers.SimpleNameHandler;
import ai.ixnevio.core.llm.expressionhandlers.SwitchNodeHandler;
import ai.ixnevio.core.llm.expressionhandlers.SynchronizedStmtHandler;
import ai.ixnevio.core.llm.expressionhandlers.ThrowStmtHandler;
import ai.ixnevio.core.llm.expressionhandlers.TryStmtHandler;
import ai.ixnevio.core.llm.expressionhandlers.TypeHandler;
import ai.ixnevio.core.llm.expressionhandlers.UnaryExprHandler;
import ai.ixnevio.core.llm.expressionhandlers.VariableDeclarationExprHandler;
import ai.ixnevio.core.llm.expressionhandlers.WhileStmtHandler;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.Modifier;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.PackageDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.ConstructorDeclaration;
import com.github.javaparser.ast.body.EnumConstantDeclaration;
import com.github.javaparser.ast.body.EnumDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.expr.AssignExpr;
import com.github.javaparser.ast.expr.BinaryExpr;
import com.github.javaparser.ast.expr.CastExpr;
import com.github.javaparser.ast.expr.ConditionalExpr;
import com.github.javaparser.ast.expr.EnclosedExpr;
import com.github.javaparser.ast.expr.InstanceOfExpr;
import com.github.javaparser.ast.expr.LambdaExpr;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.MethodReferenceExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.ObjectCreationExpr;
import com.github.javaparser.ast.expr.SimpleName;
import com.github.javaparser.ast.expr.UnaryExpr;
import com.github.javaparser.ast.expr.VariableDeclarationExpr;
import com.github.javaparser.ast.nodeTypes.SwitchNode;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.BreakStmt;
import com.github.javaparser.ast.stmt.CatchClause;
import com.github.javaparser.ast.stmt.ContinueStmt;
import com.github.javaparser.ast.stmt.DoStmt;
import com.github.javaparser.ast.stmt.ExplicitConstructorInvocationStmt;
import com.github.javaparser.ast.stmt.ExpressionStmt;
import com.github.javaparser.ast.stmt.ForEachStmt;
import com.github.javaparser.ast.stmt.ForStmt;
import com.github.javaparser.ast.stmt.IfStmt;
import com.github.javaparser.ast.stmt.LabeledStmt;
import com.github.javaparser.ast.stmt.ReturnStmt;
import com.github.javaparser.ast.stmt.SynchronizedStmt;
import com.github.javaparser.ast.stmt.ThrowStmt;
import com.github.javaparser.ast.stmt.TryStmt;
import com.github.javaparser.ast.stmt.WhileStmt;
import com.github.javaparser.ast.type.Type;

import lombok.experimental.UtilityClass;

/**
 * Lombok's UtilityClass makes the class static-only with a private constructor, so it cannot be
 * instantiated from outside and callers use the static method directly.
 */
@UtilityClass
public final class ExpressionHandlerFactory {

    /**
     * None of the tested JavaParser classes extends another tested class, so for the kinds listed
     * the result does not depend on the order of the checks. That holds only while the list stays
     * this way: a new check for a supertype such as Expression or Statement must go after every
     * subtype check. Otherwise it would capture, for example, a MethodCallExpr before the
     * MethodCallExpr branch is reached.
     */
    public static AbstractExpressionHandler getExpressionHandler(Node node) {
        // instanceof is false for null, so a null node passes every check and reaches the default
        // handler at the end.
        if (node instanceof CompilationUnit compilationUnit) {
            return new CompilationUnitHandler(compilationUnit);
        }

        if (node instanceof PackageDeclaration packageDeclaration) {
            return new PackageDeclarationHandler(packageDeclaration);
        }

        // BlockStmt is the brace-delimited statement list, as found in method bodies and braced
        // statement bodies.
        if (node instanceof BlockStmt blockStmt) {
            return new BlockStmtHandler(blockStmt);
        }

        if (node instanceof ClassOrInterfaceDeclaration classOrInterfaceDeclaration) {
            return new ClassOrInterfaceDeclarationHandler(classOrInterfaceDeclaration);
        }

        if (node instanceof ExpressionStmt expressionStmt) {
            return new ExpressionStmtHandler(expressionStmt);
        }

        if (node instanceof ForEachStmt forEachStmt) {
            return new ForEachStmtHandler(forEachStmt);
        }

        if (node instanceof IfStmt ifStmt) {
            return new IfStmtHandler(ifStmt);
        }

        if (node instanceof ImportDeclaration importDeclaration) {
            return new ImportDeclarationHandler(importDeclaration);
        }

        if (node instanceof MethodDeclaration methodDeclaration) {
            return new MethodDeclarationHandler(methodDeclaration);
        }

        if (node instanceof Parameter parameter) {
            return new ParameterHandler(parameter);
        }

        if (node instanceof ReturnStmt returnStmt) {
            return new ReturnStmtHandler(returnStmt);
        }

        // Type is an abstract base in JavaParser, so this one branch takes every type node, such
        // as ClassOrInterfaceType, PrimitiveType, ArrayType or VoidType, and they all share
        // TypeHandler.
        if (node instanceof Type type) {
            return new TypeHandler(type);
        }

        // SimpleName is the bare identifier node held inside declarations and names. It is
        // distinct from NameExpr, an expression wrapping a SimpleName, which is routed to
        // NameExprHandler further down, so the two do not collide.
        if (node instanceof SimpleName name) {
            return new SimpleNameHandler(name);
        }

        if (node instanceof BinaryExpr binaryExpr) {
            return new BinaryExprHandler(binaryExpr);
        }

        if (node instanceof UnaryExpr unaryExpr) {
            return new UnaryExprHandler(unaryExpr);
        }

        // EnumDeclaration and ClassOrInterfaceDeclaration are sibling TypeDeclaration subclasses,
        // so an enum never reaches ClassOrInterfaceDeclarationHandler. Other type declarations,
        // such as annotation declarations, match neither and end in the default handler.
        if (node instanceof EnumDeclaration enumDeclaration) {
            return new EnumDeclarationHandler(enumDeclaration);
        }

        if (node instanceof EnumConstantDeclaration enumConstantDeclaration) {
            return new EnumConstantDeclarationHandler(enumConstantDeclaration);
        }

        if (node instanceof ThrowStmt throwStmt) {
            return new ThrowStmtHandler(throwStmt);
        }

        if (node instanceof TryStmt tryStmt) {
            return new TryStmtHandler(tryStmt);
        }

        if (node instanceof CatchClause catchClause) {
            return new CatchClauseHandler(catchClause);
        }

        if (node instanceof InstanceOfExpr instanceOfExpr) {
            return new InstanceOfExprHandler(instanceOfExpr);
        }

        if (node instanceof AssignExpr assignExpr) {
            return new AssignExprHandler(assignExpr);
        }

        if (node instanceof ConditionalExpr conditionalExpr) {
            return new ConditionalExprHandler(conditionalExpr);
        }

        // SwitchNode is an interface rather than a class, so this single check matches both a
        // switch statement and a switch expression, and both go to SwitchNodeHandler.
        if (node instanceof SwitchNode switchNode) {
            return new SwitchNodeHandler(switchNode);
        }

        if (node instanceof DoStmt doStmt) {
            return new DoStmtHandler(doStmt);
        }

        if (node instanceof BreakStmt breakStmt) {
            return new BreakStmtHandler(breakStmt);
        }

        if (node instanceof MethodCallExpr methodCallExpr) {
            return new MethodCallExprHandler(methodCallExpr);
        }

        if (node instanceof MethodReferenceExpr methodReferenceExpr) {
            return new MethodReferenceExprHandler(methodReferenceExpr);
        }

        if (node instanceof LabeledStmt labeledStmt) {
            return new LabeledStmtHandler(labeledStmt);
        }

        // ForStmt is the classic three-part loop and ForEachStmt, checked earlier, is the enhanced
        // loop; neither extends the other, so each loop form has its own handler.
        if (node instanceof ForStmt forStmt) {
            return new ForStmtHandler(forStmt);
        }

        if (node instanceof WhileStmt whileStmt) {
            return new WhileStmtHandler(whileStmt);
        }

        // EnclosedExpr is a parenthesised expression; the factory does not unwrap it, and the
        // EnclosedExpr node itself is what the handler receives.
        if (node instanceof EnclosedExpr enclosedExpr) {
            return new EnclosedExprHandler(enclosedExpr);
        }

        if (node instanceof SynchronizedStmt synchronizedStmt) {
            return new SynchronizedStmtHandler(synchronizedStmt);
        }

        if (node instanceof LambdaExpr lambdaExpr) {
            return new LambdaExprHandler(lambdaExpr);
        }

        // VariableDeclarationExpr covers local variable declarations, while FieldDeclaration below
        // covers class fields; the two are unrelated node classes.
        if (node instanceof VariableDeclarationExpr variableDeclarationExpr) {
            return new VariableDeclarationExprHandler(variableDeclarationExpr);
        }

        if (node instanceof FieldDeclaration fieldDeclaration) {
            return new FieldDeclarationHandler(fieldDeclaration);
        }

        // Constructors and methods are separate CallableDeclaration subclasses, so a
        // ConstructorDeclaration never matches the MethodDeclaration check above.
        if (node instanceof ConstructorDeclaration constructorDeclaration) {
            return new ConstructorDeclarationHandler(constructorDeclaration);
        }

        if (node instanceof ObjectCreationExpr objectCreationExpr) {
            return new ObjectCreationExprHandler(objectCreationExpr);
        }

        if (node instanceof ContinueStmt continueStmt) {
            return new ContinueStmtHandler(continueStmt);
        }

        if (node instanceof CastExpr castExpr) {
            return new CastExprHandler(castExpr);
        }

        if (node instanceof NameExpr nameExpr) {
            return new NameExprHandler(nameExpr);
        }

        // An explicit this(...) or super(...) call at the start of a constructor body is a
        // statement node of its own, not a MethodCallExpr, hence a separate branch.
        if (node instanceof ExplicitConstructorInvocationStmt explicitConstructorInvocationStmt) {
            return new ExplicitConstructorInvocationStmtHandler(explicitConstructorInvocationStmt);
        }

        // Modifier is itself an AST node in JavaParser, so keywords such as public or static can
        // be handed to this factory and receive a ModifierHandler.
        if (node instanceof Modifier modifier) {
            return new ModifierHandler(modifier);
        }

        // Fallback for every other node, including null and kinds not listed above such as
        // literals, field accesses or array accesses; unlike the other branches it receives no
        // node.
        return new DefaultExpressionHandler();
    }
}

/*
 * Shared helpers for the expression handlers. addAssertStatement walks recorded branch expressions
 * with a cursor kept in ExpressionMetadata, matching each source expression and emitting an assert
 * of its recorded outcome. The signature builders give comparable method and constructor
 * signatures without modifiers or throws clauses, with type parameters replaced by bounds. The
 * other helpers keep the creator's variables in step with declarations entering and leaving scope,
 * find the enclosing type, and pass a condition flag on.
 */
package ai.ixnevio.core.llm.util;

import ai.ixnevio.core.llm.LLMMethodCreator;
import ai.ixnevio.core.llm.data.ExpressionMetadata;
import ai.ixnevio.core.llm.expressionhandlers.EnclosedExprHandler;
import ai.ixnevio.core.llm.expressionhandlers.ExpressionHandler;
import ai.ixnevio.core.llm.expressionhandlers.InstanceOfExprHandler;
import ai.ixnevio.core.llm.expressionhandlers.MethodCallExprHandler;
import ai.ixnevio.core.parser.model.BranchExpression;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.ConstructorDeclaration;
import com.github.javaparser.ast.body.EnumDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.EnclosedExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.UnaryExpr;
import com.github.javaparser.ast.expr.VariableDeclarationExpr;
import com.github.javaparser.ast.stmt.AssertStmt;
import com.github.javaparser.ast.type.ArrayType;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.github.javaparser.ast.type.Type;
import com.github.javaparser.ast.type.TypeParameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.experimental.UtilityClass;

/**
 * is used by various different expression handlers to handle common functionalities
 */
@UtilityClass
public class ExpressionHandlerUtil {

    /**
     * Returns true and moves the cursor past the consumed entry only when an assert is added. It
     * returns false with the cursor unchanged when the cursor is already past the list or no
     * nearby entry matches expr.
     */
    public static boolean addAssertStatement(List<BranchExpression> branchExpressionList,
                                             ExpressionMetadata expressionMetadata,
                                             Node parentNode,
                                             List<Node> statementList,
                                             Expression expr) {
        if (expressionMetadata.getExpressionIndex() >= branchExpressionList.size()) {
            return false;
        }
        String exprString = branchExpressionList.get(expressionMetadata.getExpressionIndex()).getExpression();
        // Entries starting with for-each or branch expression are taken at the cursor without
        // comparing text; any other entry must match expr inside the look-ahead window, which may
        // move the cursor forward.
        if (!isIgnoreCheck(exprString)) {
            if (!isEvaluateBranch(branchExpressionList, expressionMetadata, expr)) {
                return false;
            }
        }
        AssertStmt assertStmt;
        // The entry is read again because the search above may have moved the cursor.
        BranchExpression branchExpression = branchExpressionList.get(expressionMetadata.getExpressionIndex());
        // Asserts (expr) when isEvaluatedAs is true and (!(expr)) otherwise, e.g. assert (x > 0)
        // or assert (!(x > 0)). The expression is cloned because a JavaParser node has only one
        // parent.
        if (branchExpression.isEvaluatedAs()) {
            assertStmt = new AssertStmt(new EnclosedExpr(expr.clone()));
        } else {
            assertStmt = new AssertStmt(new EnclosedExpr(new UnaryExpr(new EnclosedExpr(expr.clone()), UnaryExpr.Operator.LOGICAL_COMPLEMENT)));
        }
        assertStmt.setParentNode(parentNode);
        statementList.add(assertStmt);
        expressionMetadata.setExpressionIndex(expressionMetadata.getExpressionIndex() + 1);
        return true;
    }

    /**
     * Checks skipLength + 1 entries from the cursor on, comparing each trimmed stored string
     * exactly with expr.toString(), and moves the cursor to the first match.
     */
    private static boolean isEvaluateBranch(List<BranchExpression> branchExpressionList, ExpressionMetadata expressionMetadata, Expression expr) {
        int size = branchExpressionList.size();
        // The window is capped by the entries left after the cursor and otherwise widens as the
        // cursor grows. With 10 entries and cursor 3 it is min(6, 5) = 5, checking indices 3 to 8.
        // With 5 entries and cursor 3 it is min(1, 5) = 1, checking 3 and 4, so no read passes the
        // end.
        int skipLength = Math.min(size - expressionMetadata.getExpressionIndex() - 1, expressionMetadata.getExpressionIndex() + 2);
        for (int i = 0; i <= skipLength; i++) {
            String exprString = branchExpressionList.get(expressionMetadata.getExpressionIndex() + i).getExpression();
            if (Objects.equals(exprString.trim(), expr.toString())) {
                expressionMetadata.setExpressionIndex(expressionMetadata.getExpressionIndex() + i);
                return true;
            }
        }
        return false;
    }

    private static boolean isIgnoreCheck(String exprString) {
        return exprString.startsWith("for-each") || exprString.startsWith("branch expression");
    }

    /**
     * Rebuilds the constructor from its name and each parameter's name and type only, dropping
     * annotations, modifiers, throws and body; e.g. public Foo(final int a) throws IOException { }
     * gives Foo(int a).
     */
    public static String getConstructorSignatureFromDeclaration(ConstructorDeclaration constructorDeclaration) {
        NodeList<Parameter> parameters = constructorDeclaration.getParameters();
        ConstructorDeclaration constructorDeclarationClone = new ConstructorDeclaration();

        constructorDeclarationClone.setName(constructorDeclaration.getName().clone());

        for (Parameter parameter : parameters) {
            Parameter parameterCopy = new Parameter();
            parameterCopy.setName(parameter.getName().clone());
            parameterCopy.setType(parameter.getType().clone());
            constructorDeclarationClone.getParameters().add(parameterCopy);
        }

        return constructorDeclarationClone.getDeclarationAsString(false, false);
    }

    /**
     * Leaves out modifiers, throws, the method's own type parameters and the body, writes varargs
     * as arrays and maps types through getType. For class <T extends Number> and public <E>
     * List<E> m(T a, String... s) the result is List<Object> m(Number a, String[] s).
     */
    public static String getMethodSignatureFromDeclaration(MethodDeclaration methodDeclaration, NodeList<TypeParameter> baseNodeTypeParameters) {
        NodeList<Parameter> parameters = methodDeclaration.getParameters();
        Map<String, TypeParameter> typeParameters = new HashMap<>();
        // Class-level type parameters go in first and putIfAbsent keeps them, so if a method type
        // parameter has the same name, the class-level entry is applied.
        baseNodeTypeParameters.forEach(typeParam -> typeParameters.putIfAbsent(typeParam.getNameAsString(), typeParam));
        methodDeclaration.getTypeParameters().forEach(typeParam -> typeParameters.putIfAbsent(typeParam.getNameAsString(), typeParam));

        MethodDeclaration methodDecl = new MethodDeclaration();

        methodDecl.setName(methodDeclaration.getName().clone());

        for (Parameter parameter : parameters) {
            Parameter parameterCopy = new Parameter();
            parameterCopy.setName(parameter.getName().clone());
            Type paramType = getType(parameter.getType(), typeParameters);
            Type finalParamType = paramType;
            if (parameter.isVarArgs()) {
                finalParamType = new ArrayType(paramType, ArrayType.Origin.TYPE, NodeList.nodeList());
            }
            parameterCopy.setType(finalParamType);
            methodDecl.getParameters().add(parameterCopy);
        }

        methodDecl.setType(getType(methodDeclaration.getType(), typeParameters));

        return methodDecl.getDeclarationAsString(false, false);
    }

    /**
     * An unbounded type parameter becomes Object, and a bounded one becomes its first bound with
     * the bound's own arguments as written. A generic type is rebuilt from its name and
     * recursively mapped arguments. Any other class type loses its scope, so java.util.List
     * becomes List. Arrays, primitives and wildcards are cloned unchanged.
     */
    private static Type getType(Type type, Map<String, TypeParameter> typeParameters) {
        if (type instanceof ClassOrInterfaceType classOrInterfaceType) {
            String classOrInterfaceTypeName = classOrInterfaceType.getNameAsString();
            if (typeParameters.containsKey(classOrInterfaceTypeName)) {
                TypeParameter typeParameter = typeParameters.get(classOrInterfaceTypeName);
                if (typeParameter.getTypeBound().isEmpty()) {
                    return new ClassOrInterfaceType().setName("Object"); //raw type matches everything
                } else {
                    //take the first type of bound, even if it is intersection of bounds
                    return (typeParameter.getTypeBound().get(0)).clone().setScope(null);
                }
            } else if (classOrInterfaceType.getTypeArguments().isPresent()) {
                return new ClassOrInterfaceType().setName(classOrInterfaceType.getName().clone()).setTypeArguments(new NodeList<>(classOrInterfaceType.getTypeArguments().get().stream().map(type1 -> getType(type1, typeParameters)).toList()));
            } else {
                return classOrInterfaceType.clone().setScope(null);
            }
        } else {
            return type.clone();
        }
    }

    /**
     * Registers each declarator by name and type, using UNKNOWN for an empty type string.
     * removeDeclaredVariables applies the same substitution, so a removal names exactly the pair
     * that was added.
     */
    public static void addDeclaredVariables(LLMMethodCreator llmMethodCreator, NodeList<VariableDeclarator> variableDeclaratorList) {
        variableDeclaratorList.forEach(variable -> llmMethodCreator.addParameter(
                variable.getNameAsString(),
                variable.getTypeAsString().isEmpty() ? "UNKNOWN" : variable.getTypeAsString()
        ));
    }

    public static void removeDeclaredVariables(LLMMethodCreator llmMethodCreator, NodeList<VariableDeclarator> variableDeclaratorList) {
        variableDeclaratorList.forEach(variable -> llmMethodCreator.removeParameter(
                variable.getNameAsString(),
                variable.getTypeAsString().isEmpty() ? "UNKNOWN" : variable.getTypeAsString()
        ));
    }

    /**
     * Only VariableDeclarationExpr entries declare variables; other expressions, such as plain
     * assignments, are skipped, and removeScopedDeclaredVariables mirrors this.
     */
    public static void addScopedDeclaredVariables(LLMMethodCreator llmMethodCreator, NodeList<Expression> expressionNodeList) {
        expressionNodeList.forEach(init -> {
            if (init instanceof VariableDeclarationExpr variableDeclarationExpr) {
                addDeclaredVariables(llmMethodCreator, variableDeclarationExpr.getVariables());
            }
        });
    }

    public static void removeScopedDeclaredVariables(LLMMethodCreator llmMethodCreator, NodeList<Expression> expressionNodeList) {
        expressionNodeList.forEach(init -> {
            if (init instanceof VariableDeclarationExpr variableDeclarationExpr) {
                removeDeclaredVariables(llmMethodCreator, variableDeclarationExpr.getVariables());
            }
        });
    }

    /**
     * Uses the same name and UNKNOWN rule as for declared variables, for a single parameter.
     */
    public static void addParameter(LLMMethodCreator llmMethodCreator, Parameter parameter) {
        llmMethodCreator.addParameter(
                parameter.getNameAsString(),
                parameter.getTypeAsString().isEmpty() ? "UNKNOWN" : parameter.getTypeAsString()
        );
    }

    public static void removeParameter(LLMMethodCreator llmMethodCreator, Parameter parameter) {
        llmMethodCreator.removeParameter(
                parameter.getNameAsString(),
                parameter.getTypeAsString().isEmpty() ? "UNKNOWN" : parameter.getTypeAsString()
        );
    }

    /**
     * Climbs parent links to the nearest class, interface or enum, and returns the start node if
     * it is one. It returns null when the chain ends first, and passes over records and annotation
     * types.
     */
    public static TypeDeclaration<?> findClassNode(Node parentNode) {
        Node currentNode = parentNode;
        while (currentNode != null && !(currentNode instanceof ClassOrInterfaceDeclaration)
                && !(currentNode instanceof EnumDeclaration)) {
            currentNode = currentNode.getParentNode().orElse(null);
        }
        return (TypeDeclaration<?>) currentNode;
    }

    /**
     * Only these three handler types receive the flag; any other handler is left as it is.
     */
    public static void setUsedInCondition(ExpressionHandler exprHandler, boolean isUsedInCondition) {
        if (exprHandler instanceof EnclosedExprHandler enclosedExprHandler) {
            enclosedExprHandler.setUsedInCondition(isUsedInCondition);
        } else if (exprHandler instanceof MethodCallExprHandler methodCallExprHandler) {
            methodCallExprHandler.setUsedInCondition(isUsedInCondition);
        } else if (exprHandler instanceof InstanceOfExprHandler instanceOfExprHandler) {
            instanceOfExprHandler.setUsedInCondition(isUsedInCondition);
        }
    }
}

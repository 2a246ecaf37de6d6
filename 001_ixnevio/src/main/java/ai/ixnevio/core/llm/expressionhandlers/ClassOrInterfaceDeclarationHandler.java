/*
 * Builds a reduced copy of a class or interface declaration for one target method or constructor.
 * Every method and constructor of the source is first registered with the shared LLMMethodCreator.
 * Each child node then goes through its factory-chosen handler, and only methods and constructors
 * whose signature equals the creator's current target are passed on. The handlers' results are
 * sorted into modifiers, name, fields, nested types, methods and constructors of the new
 * declaration. Last, enums the creator names are found through the source's imports, parsed from
 * their source files, and added as members holding only their constants.
 */
package ai.ixnevio.core.llm.expressionhandlers;

import ai.ixnevio.core.llm.ExpressionHandlerFactory;
import ai.ixnevio.core.llm.LLMMethodCreator;
import ai.ixnevio.core.llm.data.ExpressionMetadata;
import ai.ixnevio.core.llm.util.ExpressionHandlerUtil;
import ai.ixnevio.core.parser.model.BranchExpression;
import ai.ixnevio.core.parser.source.SourceCodeExtractorHelper;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.Modifier;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.ConstructorDeclaration;
import com.github.javaparser.ast.body.EnumConstantDeclaration;
import com.github.javaparser.ast.body.EnumDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.expr.SimpleName;
import com.github.javaparser.ast.type.TypeParameter;
import com.github.javaparser.ast.visitor.VoidVisitorAdapter;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.extern.slf4j.Slf4j;

@AllArgsConstructor
@EqualsAndHashCode
@Slf4j
public class ClassOrInterfaceDeclarationHandler extends AbstractExpressionHandler {

    /**
     * Source declaration that is read from; all output goes into a new declaration built in
     * handleExpression.
     */
    private final ClassOrInterfaceDeclaration classOrInterfaceDeclaration;

    @Override
    public List<Node> handleExpression(List<BranchExpression> branchExpressionList, ExpressionMetadata expressionMetadata, Node parentNode, LLMMethodCreator llmMethodCreator) {
        // A fresh node rather than a clone, so only what the child handlers return ends up in the
        // result.
        ClassOrInterfaceDeclaration classOrInterfaceDecl = new ClassOrInterfaceDeclaration();
        classOrInterfaceDecl.setParentNode(parentNode);

        NodeList<Modifier> modifiers = new NodeList<>();
        // Registration runs before any child is handled, so the creator holds every method and
        // constructor of the source while the children are processed.
        addMethods(llmMethodCreator);
        addConstructors(llmMethodCreator);
        // Iterates a snapshot of the children, so any change to the source's child list during
        // handling cannot disturb the loop.
        new ArrayList<>(classOrInterfaceDeclaration.getChildNodes())
                .forEach(node -> handleChildNode(branchExpressionList, expressionMetadata, classOrInterfaceDecl, llmMethodCreator, node, modifiers));
        // Modifiers are gathered across all children and set once, after the loop.
        classOrInterfaceDecl.setModifiers(modifiers);
        // Enums are added after the children, so they follow every other member in the result.
        addEnums(classOrInterfaceDecl, llmMethodCreator);
        return List.of(classOrInterfaceDecl);
    }

    private void handleChildNode(List<BranchExpression> branchExpressionList, ExpressionMetadata expressionMetadata, ClassOrInterfaceDeclaration baseNode, LLMMethodCreator llmMethodCreator, Node childNode, NodeList<Modifier> modifiers) {
        // Records the source type's name on the creator, which other handlers share; it is set
        // again for each child with the same value.
        llmMethodCreator.setClassOrInterfaceType(classOrInterfaceDeclaration.getNameAsString());
        // Method and constructor children that fail the signature check are skipped entirely; all
        // other children are always handled.
        if(shouldProcess(llmMethodCreator, childNode, baseNode.getTypeParameters())) {
            AbstractExpressionHandler expressionHandler = ExpressionHandlerFactory.getExpressionHandler(childNode);
            List<Node> expression;
            // Constructors use the creator's own constructor branch list and a fresh index of 0,
            // not the method's branch list and position.
            if(expressionHandler instanceof ConstructorDeclarationHandler consHandler) {
                expression = consHandler.handleExpression(llmMethodCreator.getConstructorBranchExpressionList(), new ExpressionMetadata(0), baseNode, llmMethodCreator);
            } else {
                expression = expressionHandler.handleExpression(branchExpressionList, expressionMetadata, baseNode, llmMethodCreator);
            }
            // Results are sorted by node type; any other type a handler returns, such as a type
            // parameter or annotation, is dropped.
            expression.forEach(exp -> {
                if(exp instanceof Modifier modifier) {
                    modifiers.add(modifier);
                }
                if(exp instanceof MethodDeclaration methodDeclaration) {
                    baseNode.addMember(methodDeclaration);
                }
                if(exp instanceof ConstructorDeclaration constructorDeclaration) {
                    baseNode.addMember(constructorDeclaration);
                }
                if(exp instanceof SimpleName simpleName) {
                    baseNode.setName(simpleName);
                }
                if(exp instanceof EnumDeclaration enumDeclaration) {
                    baseNode.addMember(enumDeclaration);
                }
                if(exp instanceof ClassOrInterfaceDeclaration classOrInterfaceDecl) {
                    baseNode.addMember(classOrInterfaceDecl);
                }
                if(exp instanceof FieldDeclaration fieldDeclaration) {
                    baseNode.addMember(fieldDeclaration);
                }
            });
        }
    }

    /**
     * Objects.equals also treats two null signatures as a match.
     */
    private boolean shouldProcess(LLMMethodCreator llmMethodCreator, Node node, NodeList<TypeParameter> typeParameters) {
        if(node instanceof MethodDeclaration methodDeclaration) {
            return Objects.equals(llmMethodCreator.getMethodSignature(), ExpressionHandlerUtil.getMethodSignatureFromDeclaration(methodDeclaration, typeParameters));
        } else if(node instanceof ConstructorDeclaration constructorDeclaration) {
            return Objects.equals(llmMethodCreator.getConstructorSignature(), ExpressionHandlerUtil.getConstructorSignatureFromDeclaration(constructorDeclaration));
        }
        return true;
    }

    /**
     * For example, void f(int a, List<String> b) is registered as "f" with ["int",
     * "List<String>"].
     */
    private void addMethods(LLMMethodCreator llmMethodCreator) {
        classOrInterfaceDeclaration.getMembers().forEach(methodDecl -> {
            if(methodDecl instanceof MethodDeclaration methodDeclaration) {
                llmMethodCreator.addMethod(methodDeclaration.getNameAsString(),
                        methodDeclaration.getParameters().stream().map(it->it.getType().asString()).toList(), methodDeclaration);
            }
        });
    }

    /**
     * Each constructor is keyed by its declaration text without modifiers or throws clause.
     */
    private void addConstructors(LLMMethodCreator llmMethodCreator) {
        classOrInterfaceDeclaration.getMembers().forEach(consDecl -> {
            if(consDecl instanceof ConstructorDeclaration constructorDeclaration) {
                llmMethodCreator.addConstructor(constructorDeclaration.getDeclarationAsString(false, false), constructorDeclaration);
            }
        });
    }

    /**
     * Imports are read from the source declaration's parent, usually its compilation unit; with no
     * parent, no enums or no imports, nothing is added.
     */
    private void addEnums(ClassOrInterfaceDeclaration clsOrInterfaceDecl, LLMMethodCreator llmMethodCreator) {
        List<String> enumsList = llmMethodCreator.getEnums();
        List<String> importDeclarations = new ArrayList<>();
        classOrInterfaceDeclaration.getParentNode().ifPresent(parent -> importDeclarations.addAll(parent.getChildNodes()
                .stream().filter(ImportDeclaration.class::isInstance).map(node -> ((ImportDeclaration)node).getName().asString()).toList()));

        if(!enumsList.isEmpty() && !importDeclarations.isEmpty()) {
            for(String enumName : enumsList) {
                String finalEnumName = enumName;
                // This matches the name as a whole dot-separated suffix, and the first matching import wins.
                String enumPackage = importDeclarations.stream().filter(importName -> importName.equals(enumName) || importName.endsWith("." + enumName)).findFirst().orElse(null);
                if(enumPackage != null) {
                    // Nested enum: look up the source file of the outermost type
                    int firstDotIndex = enumName.indexOf('.');
                    if(firstDotIndex != -1) {
                        // For example, enumName "Outer.Inner" and import "com.x.Outer.Inner" give
                        // lastCharacters 6, enumPackage "com.x.Outer" and finalEnumName "Inner".
                        int lastCharacters = enumName.length() - firstDotIndex;
                        enumPackage = enumPackage.substring(0, enumPackage.length() - lastCharacters);
                        finalEnumName = enumName.substring(enumName.lastIndexOf('.') + 1);
                    }
                    var sourceFilePath = SourceCodeExtractorHelper.findSourceCodeFile(enumPackage);
                    var path = Paths.get(sourceFilePath);
                    try {
                        // Any exception while parsing or visiting is logged, and only that enum is
                        // skipped.
                        CompilationUnit cu = new JavaParser().parse(path).getResult().orElse(null);
                        new EnumVisitor(finalEnumName, clsOrInterfaceDecl).visit(cu, null);
                    } catch (Exception e) {
                        log.error("Exception: " + e.getMessage() + " while getting the source file for " + enumPackage);
                    }
                }
            }
        }
    }

    @AllArgsConstructor
    private static class EnumVisitor extends VoidVisitorAdapter<Void> {
        private final String targetEnumName;
        private final ClassOrInterfaceDeclaration clsOrInterfaceDecl;
        @Override
        public void visit(EnumDeclaration enumDeclaration, Void arg) {
            if (enumDeclaration.getNameAsString().equals(targetEnumName)) {
                // The copy carries only the name and cloned constants; the enum's modifiers,
                // fields and methods are not copied.
                EnumDeclaration newEnumDeclaration = new EnumDeclaration();
                newEnumDeclaration.setName(enumDeclaration.getNameAsString());
                enumDeclaration.getChildNodes().stream().filter(EnumConstantDeclaration.class::isInstance)
                                .forEach(constant -> newEnumDeclaration.addEntry(((EnumConstantDeclaration) constant).clone()));
                newEnumDeclaration.setParentNode(clsOrInterfaceDecl);
                clsOrInterfaceDecl.addMember(newEnumDeclaration);
            }
        }
    }
}

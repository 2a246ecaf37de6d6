/*
 * Works on JavaParser syntax trees of a class. It checks whether a method uses a field and
 * collects static blocks through a visitor. It reorders a type's members into a fixed layout and
 * builds a method name with a suffix for how often its declaration was processed by an
 * LLMMethodCreator. The methods share no state, and each works only on its arguments.
 */
package ai.ixnevio.core.llm.util;

import ai.ixnevio.core.llm.LLMMethodCreator;
import ai.ixnevio.core.llm.abstractmethod.FieldUsageVisitor;
import ai.ixnevio.core.llm.abstractmethod.StaticBlockVisitor;
import ai.ixnevio.core.reconciliator.ReconciliatorUtil;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.BodyDeclaration;
import com.github.javaparser.ast.body.ConstructorDeclaration;
import com.github.javaparser.ast.body.EnumDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.InitializerDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;

import java.util.ArrayList;
import java.util.List;

import lombok.experimental.UtilityClass;

@UtilityClass
public class AbstractMethodUtil {
    public static boolean methodDeclarationContainsField(
            MethodDeclaration methodDeclaration,
            FieldDeclaration fieldDeclaration
    ) {
        // Only the first variable of the field declaration is searched for, so for int a, b; only
        // uses of a are detected.
        FieldUsageVisitor visitor = new FieldUsageVisitor(fieldDeclaration.getVariables().get(0).getName().asString());
        visitor.visit(methodDeclaration, null);
        return visitor.isFieldUsed();
    }

    public static List<InitializerDeclaration> getStaticBlocksForAbstractForm(
            CompilationUnit compilationUnit,
            List<InitializerDeclaration> sourceCodeStaticBlocks
    ) {
        StaticBlockVisitor visitor = new StaticBlockVisitor(sourceCodeStaticBlocks);
        visitor.visit(compilationUnit, null);
        return visitor.getStaticBlocks();
    }

    public static void restructureAbstractMethodCompilationUnit(
            CompilationUnit compilationUnit
    ) {
        TypeDeclaration<?> typeDeclaration = ReconciliatorUtil.getTypeDeclaration(compilationUnit);

        List<FieldDeclaration> fieldDeclarations = new ArrayList<>();
        List<InitializerDeclaration> staticBlocks = new ArrayList<>();
        List<MethodDeclaration> methodDeclarations = new ArrayList<>();
        List<ConstructorDeclaration> constructorDeclarations = new ArrayList<>();
        List<EnumDeclaration> enumDeclarations = new ArrayList<>();

        // Members are grouped by kind, and each group keeps their original relative order.
        for (BodyDeclaration<?> member : typeDeclaration.getMembers()) {
            switch (member) {
                case FieldDeclaration fieldDeclaration -> fieldDeclarations.add(fieldDeclaration);
                case InitializerDeclaration initializerDeclaration -> staticBlocks.add(initializerDeclaration);
                case MethodDeclaration methodDeclaration -> methodDeclarations.add(methodDeclaration);
                case ConstructorDeclaration constructorDeclaration -> constructorDeclarations.add(constructorDeclaration);
                case EnumDeclaration enumDeclaration -> enumDeclarations.add(enumDeclaration);
                default -> {
                }
            }
        }

        // After the reset, members are re-added as fields, then initializer blocks, methods,
        // constructors and enums. A member of any other kind, such as a nested class, falls into
        // the empty default branch and is not re-added.
        typeDeclaration.setMembers(new NodeList<>());
        fieldDeclarations.forEach(typeDeclaration::addMember);
        staticBlocks.forEach(typeDeclaration::addMember);
        methodDeclarations.forEach(typeDeclaration::addMember);
        constructorDeclarations.forEach(typeDeclaration::addMember);
        enumDeclarations.forEach(typeDeclaration::addMember);
    }

    public static String getProcessedMethodName(LLMMethodCreator llmMethodCreator,
                                                MethodDeclaration declaration,
                                                String nameAsString){
        if (declaration == null){
            return nameAsString;
        }
        // Counts are keyed by the full declaration string, not the bare name, so overloads are
        // counted apart. For example, a count of 2 turns foo into foo2, while a missing or zero
        // count leaves foo. nameAsString is used only when the declaration is null.
        Integer indexCount = llmMethodCreator.getProcessedMethods().get(declaration.getDeclarationAsString());
        final String index = (indexCount != null && indexCount > 0) ? indexCount.toString() : "";
        return declaration.getNameAsString() + index;
    }
}

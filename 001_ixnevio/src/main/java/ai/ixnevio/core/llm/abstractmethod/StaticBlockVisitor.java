/*
 * Collects the static initializer blocks that refer to at least one field of a visited class. When
 * a class or interface is visited, its nested declarations are visited first. Then each static
 * block from the supplied source list is checked against every field name of that class, using a
 * fresh FieldUsageVisitor. A copy of each matching block is appended to the list exposed by the
 * generated getter.
 */
package ai.ixnevio.core.llm.abstractmethod;

import com.github.javaparser.ast.body.BodyDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.InitializerDeclaration;
import com.github.javaparser.ast.visitor.VoidVisitorAdapter;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

@Getter
public class StaticBlockVisitor extends VoidVisitorAdapter<Void> {

    private final List<InitializerDeclaration> staticBlocks;
    private final List<InitializerDeclaration> sourceStaticBlocks;

    public StaticBlockVisitor(List<InitializerDeclaration> sourceStaticBlocks) {
        this.sourceStaticBlocks = sourceStaticBlocks;
        this.staticBlocks = new ArrayList<>();
    }

    @Override
    public void visit(ClassOrInterfaceDeclaration classOrInterfaceDeclaration, Void arg) {
        // Nested classes are visited too and each one runs the check below, so one block can be
        // added once for every visited class whose fields it names.
        super.visit(classOrInterfaceDeclaration, arg);

        List<FieldDeclaration> fieldDeclarations = classOrInterfaceDeclaration.getMembers().stream()
                .filter(BodyDeclaration::isFieldDeclaration)
                .map(FieldDeclaration.class::cast)
                .toList();

        for (InitializerDeclaration initializerDeclaration : sourceStaticBlocks) {
            if (initializerDeclaration.isStatic()) {
                List<String> fieldsInitialised = new ArrayList<>();
                for (FieldDeclaration fieldDeclaration : fieldDeclarations) {
                    // Only the first variable of a declaration is checked, so for "int a, b;" only
                    // "a" is searched for.
                    String fieldName = fieldDeclaration.getVariable(0).getNameAsString();
                    FieldUsageVisitor fieldUsageVisitor = new FieldUsageVisitor(fieldName);
                    fieldUsageVisitor.visit(initializerDeclaration, null);

                    if (fieldUsageVisitor.isFieldUsed()) {
                        fieldsInitialised.add(fieldName);
                    }
                }
                // The collected names only matter for emptiness; a static block that mentions no
                // field name of this class is not kept.
                if (!fieldsInitialised.isEmpty()) {
                    // A copy is stored rather than the node from the source list.
                    staticBlocks.add(initializerDeclaration.clone());
                }
            }
        }
    }
}

package ai.ixnevio.core.llm;

import ai.ixnevio.core.llm.util.AbstractMethodUtil;
import ai.ixnevio.core.reconciliator.ReconciliatorUtil;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.InitializerDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;

import java.util.List;

import lombok.RequiredArgsConstructor;

/**
 * Copies into the LLM method's unit the static blocks of the source class that initialise a field
 * the unit declares, so the LLM sees how those fields get their values.
 */
@RequiredArgsConstructor
public class StaticBlocksForAbstractMethodCreator {

    private final CompilationUnit sourceCode;

    private final CompilationUnit abstractMethod;

    public void addBlocksToAbstractMethod() {
        List<InitializerDeclaration> sourceStaticBlocks = sourceCode.findAll(InitializerDeclaration.class)
                .stream()
                .filter(InitializerDeclaration::isStatic)
                .toList();
        if (sourceStaticBlocks.isEmpty()) {
            return;
        }
        List<InitializerDeclaration> staticBlocks =
                AbstractMethodUtil.getStaticBlocksForAbstractForm(abstractMethod, sourceStaticBlocks);
        TypeDeclaration<?> typeDeclaration = ReconciliatorUtil.getTypeDeclaration(abstractMethod);
        staticBlocks.forEach(typeDeclaration::addMember);
    }
}

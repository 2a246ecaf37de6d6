/*
 * Indexes import declarations by their last name segment, keeping a list per key so equal simple
 * names from different packages all survive. A static import of a single member, such as member m
 * of class a.b.C, is stored under m and also adds a plain import of a.b.C under C. For an asterisk
 * import the name lacks the wildcard, so the key is its final segment.
 */
package ai.ixnevio.core.common.visitors;

import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.visitor.VoidVisitorAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

@Getter
public class ImportExtractorVisitor extends VoidVisitorAdapter<Void> {
    private final Map<String, List<ImportDeclaration>> imports = new HashMap<>();

    @Override
    public void visit(ImportDeclaration importDeclaration, Void arg) {
        String importDecl = importDeclaration.getNameAsString();
        String importName = importDecl.substring(importDecl.lastIndexOf('.') + 1);
        // Each declaration is cloned so the stored copy is independent of the visited tree.
        this.imports.merge(importName, new ArrayList<>(Collections.singletonList(importDeclaration.clone())), (list1, list2) -> {
            list1.addAll(list2);
            return list1;
        });
        if (importDeclaration.isStatic() && (!importDeclaration.isAsterisk())) {
            String classImportName = importDecl.substring(0, importDecl.lastIndexOf('.'));
            String classImportNameKey = classImportName.substring(classImportName.lastIndexOf('.') + 1);
            this.imports.merge(classImportNameKey, new ArrayList<>(Collections.singletonList(new ImportDeclaration(classImportName, false, false))),
                    (list1, list2) -> {
                list1.addAll(list2);
                return list1;
            });
        }
    }
}

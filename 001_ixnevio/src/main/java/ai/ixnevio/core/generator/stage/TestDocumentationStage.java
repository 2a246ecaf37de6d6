/*
 * Tags generated test methods with a line comment that carries each path's identifier and a hash
 * of the method. It walks the path order recorded in the output data, which the preparation stage
 * fills, and finds the path data with the matching name among all method-level entries. It then
 * comments the method of that name in the output class declaration.
 */
package ai.ixnevio.core.generator.stage;

import ai.ixnevio.core.common.util.JavaParserHashUtil;
import ai.ixnevio.core.generator.beans.MethodLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathInputLevelGenerationData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.renderer.bean.AbstractTestRenderer;

import com.github.javaparser.ast.body.MethodDeclaration;

import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public class TestDocumentationStage implements TestStageProcessor {
    @Override
    public void execute(TestGenerationData inputData, TestOutputData outputData, AbstractTestRenderer abstractTestRenderer) {
        // Each entry maps a running counter to a test path name. For each entry, every path of
        // every method is scanned.
        for (Map.Entry<Integer, String> entry : outputData.getOrderOfPaths().entrySet()) {
            for (MethodLevelGenerationData methodLevelGenerationData:
                 inputData.getClassLevelGenerationData().getMethodLevelGenerationData()) {
                for (PathInputLevelGenerationData data:
                     methodLevelGenerationData.getPathInputLevelGenerationData()) {
                    if (data.getPathName().equals(entry.getValue())) {
                        List<MethodDeclaration> methodDeclarationList = outputData.getClassOrInterfaceDeclaration().getMethodsByName(data.getPathName());
                        if (!methodDeclarationList.isEmpty()) {
                            // When several methods share the name, only the first one returned
                            // gets the comment.
                            MethodDeclaration methodDeclaration = methodDeclarationList.get(0);
                            // The hash is computed before the new comment is attached, because
                            // arguments are evaluated before setLineComment runs.
                            methodDeclaration.setLineComment("Ixnevio generated method id: ${" + data.getPathIdentifier() + "}, " +
                                    "hash: " + JavaParserHashUtil.getMethodDeclarationHash(methodDeclaration));
                        }
                    }
                }
            }
        }
    }
}

package ai.ixnevio.core.extractor.input.parameter;

import ai.ixnevio.core.llm.LLMCompilationUnitBuilder;
import ai.ixnevio.core.parser.asm.ClassInformation;
import ai.ixnevio.core.parser.asm.MethodInformation;
import ai.ixnevio.core.parser.model.ClassModel;
import ai.ixnevio.core.parser.model.Path;

import com.github.javaparser.ast.CompilationUnit;

import java.util.List;
import java.util.Map;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@UtilityClass
public class LLMCompilationUtil {

    public static CompilationUnit buildCompilationUnit(ClassModel classModel, Path referencePath,
                                                       String sourceCodeMethodModelSignature, Map<String, String> obfuscationMap) {
        ClassInformation classInformation = classModel.getClassInformation();
        // The name is only used in the error log and falls back to "UnknownMethod" when no method
        // has the given source signature.
        String methodName = getMethodName(classInformation.getMethods(), sourceCodeMethodModelSignature);
        // The builder gets the path's constructor signature along with the method signature; the
        // map argument is passed on unchanged to getLlmCompilationUnit.
        LLMCompilationUnitBuilder compilationUnitBuilder = new LLMCompilationUnitBuilder(referencePath, classModel,
                sourceCodeMethodModelSignature,
                referencePath.getConstructorSignature());

        log.info("Building compilation unit for LLM for class: [{}] method: [{}] path: [{}] ",
                classInformation.getCompleteName(), sourceCodeMethodModelSignature, referencePath.getTestPathName());
        CompilationUnit methodCompilationUnit = compilationUnitBuilder.getLlmCompilationUnit(obfuscationMap);
        // A null unit from the builder is logged and returned as null, so callers must handle
        // null.
        if (methodCompilationUnit == null) {
            log.error("Unable to create compilation unit for method: {}", methodName);
            return null;
        }
        return methodCompilationUnit;
    }

    private static String getMethodName(List<MethodInformation> methods, String sourceCodeMethodModelSignature) {
        return methods.stream()
                .filter(m -> m.getSourceCodeSignature().equals(sourceCodeMethodModelSignature))
                .map(MethodInformation::getName)
                .findFirst()
                .orElse("UnknownMethod");
    }
}

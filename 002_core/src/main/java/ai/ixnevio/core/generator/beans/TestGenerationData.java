/*
 * Top-level container for generating one test class. The constructor derives class-level data from
 * the template, the input parameters and the class model, and leaves the method-level and
 * path-level lists empty so later steps can fill them. The generated test text and a previously
 * saved compilation unit are kept alongside and can be replaced through setters.
 */
package ai.ixnevio.core.generator.beans;

import ai.ixnevio.core.common.util.TestClassUtil;
import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;
import ai.ixnevio.core.generator.template.UnitTestLibraryTemplate;
import ai.ixnevio.core.parser.model.ClassModel;

import com.github.javaparser.ast.CompilationUnit;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class TestGenerationData {
    private final ClassLevelGenerationData classLevelGenerationData;
    private final List<MethodLevelGenerationData> methodLevelGenerationData;
    private final List<PathInputLevelGenerationData> pathInputLevelGenerationData;
    private String testClassGenerated;
    private CompilationUnit alreadySavedTestCompilationUnit;

    public TestGenerationData(final UnitTestLibraryTemplate template,
                              final TestInputParameters classData,
                              final ClassModel classModel,
                              final CompilationUnit alreadySavedTestCompilationUnit) {
        final var classMetaData = new ClassMetaData(template);
        this.classLevelGenerationData = new ClassLevelGenerationData(classMetaData,
            classModel,
            classData,
            TestClassUtil.isExceptionThrownByAnyMethod(classData.getMethods()));
        this.methodLevelGenerationData = new ArrayList<>();
        this.pathInputLevelGenerationData = new ArrayList<>();
        this.alreadySavedTestCompilationUnit = alreadySavedTestCompilationUnit;
    }
}

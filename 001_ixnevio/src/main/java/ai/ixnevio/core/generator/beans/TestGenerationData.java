/*
 * Builds the class-level data for generating one test class. It looks up parsed metadata for the
 * target class in a shared cache, picks integration tests for controllers and unit tests
 * otherwise, and bundles the template metadata, class annotations, input parameters and a flag for
 * whether any method throws. The generated test source and an earlier saved compilation unit sit
 * alongside for later steps to read or replace.
 */
package ai.ixnevio.core.generator.beans;

import ai.ixnevio.core.common.util.TestClassUtil;
import ai.ixnevio.core.enums.TestType;
import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;
import ai.ixnevio.core.parser.asm.metadata.ClassMetadata;
import ai.ixnevio.core.parser.asm.metadata.MethodMetadataExtractorCache;
import ai.ixnevio.test.commons.platform.UnitTestLibraryTemplate;

import com.github.javaparser.ast.CompilationUnit;

import lombok.Data;

import org.apache.commons.collections4.ListUtils;

@Data
public class TestGenerationData {

    private final ClassLevelGenerationData classLevelGenerationData;
    private String testClassGenerated;
    private CompilationUnit alreadySavedTestCompilationUnit;

    public TestGenerationData(UnitTestLibraryTemplate templateName, 
                              TestInputParameters parameters, 
                              CompilationUnit alreadySavedTestCompilationUnit,
                              String fullClassName) {
        ClassMetaData classMetaData = new ClassMetaData(templateName);
        // The result is used without a null check, so metadata for fullClassName must already be
        // in the cache.
        ClassMetadata parserClassMetadata = MethodMetadataExtractorCache.getInstance()
                                                                        .getClassMetadata(fullClassName);

        // Unit test is the default; only a class the parser marks as a controller switches to
        // integration test.
        TestType testType = TestType.UNIT_TEST;
        if(parserClassMetadata.isController()){
            testType = TestType.INTEGRATION_TEST;
        }

        // emptyIfNull passes a null method list on as an empty list.
        this.classLevelGenerationData = new ClassLevelGenerationData(classMetaData, 
                                                                     fullClassName, 
                                                                     parserClassMetadata.getClassAnnotations(),
                                                                     parameters,
                                                                     TestClassUtil.isExceptionThrownByAnyMethod(ListUtils.emptyIfNull(parameters.getMethods())),
                                                                     testType);
        this.alreadySavedTestCompilationUnit = alreadySavedTestCompilationUnit;
    }
}

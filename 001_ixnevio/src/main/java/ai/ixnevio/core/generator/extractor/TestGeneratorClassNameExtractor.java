/*
 * Adapts ClassNameExtractor so that each value type is resolved through
 * GeneratorClassUtil.extractClassNameForImport against the TestOutputData held by this extractor.
 */
package ai.ixnevio.core.generator.extractor;

import ai.ixnevio.core.extractor.input.value.ClassNameExtractor;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.util.GeneratorClassUtil;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class TestGeneratorClassNameExtractor implements ClassNameExtractor {

    private final TestOutputData testOutputData;

    @Override
    public String extractClassName(String valueType) {
        return GeneratorClassUtil.extractClassNameForImport(valueType, this.testOutputData);
    }
}

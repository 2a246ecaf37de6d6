/*
 * Adapts TypeNameResolver to the ClassNameExtractor interface, resolving names against the test
 * output data given at construction and creating a new resolver on each call.
 */
package ai.ixnevio.core.generator.extractor;

import ai.ixnevio.core.extractor.input.value.ClassNameExtractor;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.util.TypeNameResolver;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@RequiredArgsConstructor
public class TestClassNameExtractor implements ClassNameExtractor {
    private final ClassLoader classLoader;
    private final TestOutputData generatorData;

    @Override
    public String extractClassName(String typeName) {
        return new TypeNameResolver(this.classLoader).resolveTypeName(typeName, generatorData);
    }

    @Override
    public String extractTypeName(String parameter) {
        TypeNameResolver typeNameResolver = new TypeNameResolver(this.classLoader);
        if (StringUtils.isNotBlank(parameter)) {
            // Resolves only the last space-separated token: for "final List" it resolves "List";
            // blank or null input returns an empty string without resolving.
            String[] parameterParts = parameter.split(" ");
            return typeNameResolver.resolveTypeName(parameterParts[parameterParts.length - 1], generatorData);
        }
        return "";

    }
}

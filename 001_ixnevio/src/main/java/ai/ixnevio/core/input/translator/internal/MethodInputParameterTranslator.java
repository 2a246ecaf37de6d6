/*
 * Converts a method and its test paths between the input-parameter model and MethodYAML, in both
 * directions. The method signature goes through MethodTranslator, which also supplies a result
 * name. That name is handed to each path or test conversion in PathInputParameterTranslator. Paths
 * or tests that convert to null are dropped instead of failing the whole method.
 */
package ai.ixnevio.core.input.translator.internal;

import ai.ixnevio.core.extractor.input.parameter.MethodInfo;
import ai.ixnevio.core.extractor.input.parameter.MethodInputParameters;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.input.translator.context.TranslatorContext;
import ai.ixnevio.core.input.yaml.MethodYAML;
import ai.ixnevio.core.input.yaml.TestYAML;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

@Singleton
public class MethodInputParameterTranslator {

    @Inject
    private PathInputParameterTranslator pathTranslator;

    @Inject
    private MethodTranslator methodTranslator;

    public MethodYAML convertMethod(TranslatorContext context, MethodInputParameters methodInputParameters) {
        MethodInfo method = methodInputParameters.getMethod();
        PairSignatureResultName targetMethod = methodTranslator.toYAMLSignature(context, method);
        List<PathInputParameters> paths = methodInputParameters.getPaths();
        // Here the paths list is used without a null check, whereas the reading direction
        // tolerates null tests.
        List<TestYAML> tests = paths.stream().map(
            path -> pathTranslator.convert(context, method, path, targetMethod.getResultName())
          ).filter(Objects::nonNull)
          .toList();
        // The YAML keeps both the source-code signature and the translated signature.
        return new MethodYAML(methodInputParameters.getMethod().getSourceCodeSignature(), targetMethod.getSignature(), tests);
    }

    public MethodInputParameters convertMethod(TranslatorContext context, MethodYAML methodYAML) {
        PairMethodInfoResultName methodInfoPair = methodTranslator.toMethodInfo(context, methodYAML);
        List<TestYAML> tests = methodYAML.getTests();
        // Null tests give an empty list. Both branches produce a mutable ArrayList, unlike the
        // toList used when writing.
        List<PathInputParameters> paths = tests != null
          ? tests.stream().map(test -> pathTranslator.convert(context, methodInfoPair, test)).filter(Objects::nonNull).collect(Collectors.toCollection(
          ArrayList::new)) : new ArrayList<>();
        return new MethodInputParameters(methodInfoPair.getMethodInfo(), paths);
    }

}

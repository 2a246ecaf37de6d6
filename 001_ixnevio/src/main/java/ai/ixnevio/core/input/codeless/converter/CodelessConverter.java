/*
 * Turns extracted test input parameters into a codeless form: one CodelessMethod per tested
 * method, and one CodelessTest per path of that method. For each path, createCodelessTest splits
 * the path's input parameters into result-type ones and plain inputs. Each parameter is sent to
 * the first handler in the fixed handlers list whose apply accepts it. The test is then paired
 * with a rendered "target.method(...)" call string and its method link. All conversions for one
 * test share a fresh CodelessConverterContext.
 */
package ai.ixnevio.core.input.codeless.converter;

import ai.ixnevio.core.di.DependencyInjector;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.parameter.MethodInfo;
import ai.ixnevio.core.extractor.input.parameter.MethodInfoParameter;
import ai.ixnevio.core.extractor.input.parameter.MethodInputParameters;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.extractor.input.parameter.TargetClass;
import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.input.codeless.converter.input.InputParameterConstructorConverter;
import ai.ixnevio.core.input.codeless.converter.input.InputParameterConverter;
import ai.ixnevio.core.input.codeless.converter.input.InputParameterFieldAccessConverter;
import ai.ixnevio.core.input.codeless.converter.input.InputParameterFieldOrLocalConverter;
import ai.ixnevio.core.input.codeless.converter.input.InputParameterInputConverter;
import ai.ixnevio.core.input.codeless.converter.input.InputParameterInternalConverter;
import ai.ixnevio.core.input.codeless.converter.input.InputParameterResultConverter;
import ai.ixnevio.core.input.codeless.converter.input.InputParameterStateVerificationOfFieldConverter;
import ai.ixnevio.core.input.codeless.converter.input.InputParameterStateVerificationOfParameterConverter;
import ai.ixnevio.core.input.codeless.converter.input.InputParameterStaticConverter;
import ai.ixnevio.core.input.codeless.converter.input.InputParameterStaticFactoryMethodConverter;
import ai.ixnevio.core.input.codeless.converter.value.ValuesGlobalConverter;
import ai.ixnevio.core.input.codeless.form.CodelessClassLink;
import ai.ixnevio.core.input.codeless.form.CodelessForm;
import ai.ixnevio.core.input.codeless.form.CodelessInputOutput;
import ai.ixnevio.core.input.codeless.form.CodelessMethod;
import ai.ixnevio.core.input.codeless.form.CodelessMethodLink;
import ai.ixnevio.core.input.codeless.form.CodelessTest;

import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

@Singleton
public class CodelessConverter {

    /**
     * Order matters: getCodelessInputOutputsForInputParameter uses only the first handler whose
     * apply returns true, so a parameter matched by two handlers is converted by the earlier one.
     * The handlers are fetched from the injector when this object is constructed.
     */
    private final List<InputParameterConverter> handlers =
            List.of(
                    DependencyInjector.getInstanceFromInjector(InputParameterConstructorConverter.class),
                    DependencyInjector.getInstanceFromInjector(InputParameterStaticFactoryMethodConverter.class),
                    DependencyInjector.getInstanceFromInjector(InputParameterInputConverter.class),
                    DependencyInjector.getInstanceFromInjector(InputParameterFieldAccessConverter.class),
                    DependencyInjector.getInstanceFromInjector(InputParameterFieldOrLocalConverter.class),
                    DependencyInjector.getInstanceFromInjector(InputParameterStaticConverter.class),
                    DependencyInjector.getInstanceFromInjector(InputParameterInternalConverter.class),
                    DependencyInjector.getInstanceFromInjector(InputParameterStateVerificationOfFieldConverter.class),
                    DependencyInjector.getInstanceFromInjector(InputParameterStateVerificationOfParameterConverter.class),
                    DependencyInjector.getInstanceFromInjector(InputParameterResultConverter.class)
            );

    CodelessConverter() {
    }

    /**
     * The constructor is package-private, so callers get the instance through the injector.
     */
    public static CodelessConverter getInstance() {
        return DependencyInjector.getInstanceFromInjector(CodelessConverter.class);
    }

    public CodelessForm convert(TestInputParameters inputParameters) {
        // The result keeps the order of getMethods() and, within each method, the order of
        // getPaths(); every path becomes one CodelessTest built by createCodelessTest.
        List<CodelessMethod> methods = inputParameters.getMethods().stream()
                .map(method -> new CodelessMethod(method.getMethod().getSourceCodeSignature(), method.getPaths().stream().map(path -> createCodelessTest(inputParameters.getTargetClass(), method, path)).toList()))
                .toList();
        return new CodelessForm(methods);
    }

    public CodelessTest createCodelessTest(TargetClass targetClass, MethodInputParameters methodInputParameters, PathInputParameters path) {
        // A new context is built for each test, holding the global values converter that the
        // handlers read through it.
        CodelessConverterContext context = CodelessConverterContext.builder()
                .valuesGlobalConverter(ValuesGlobalConverter.getInstance())
                .build();

        // RESULT, STATE_VERIFICATION_FIELD and STATE_VERIFICATION_PARAMETER parameters form the
        // expected-results side; every other type is treated as an input.
        List<InputParameter> resultsInputParameter = path.getInputParameters().stream().filter(ip -> ip.getType() == InputParameterType.RESULT || ip.getType() == InputParameterType.STATE_VERIFICATION_FIELD || ip.getType() == InputParameterType.STATE_VERIFICATION_PARAMETER).toList();
        List<InputParameter> inputParameters = new ArrayList<>(path.getInputParameters());
        // The unfiltered list is kept because handlers receive all of the path's parameters,
        // results included, as lookup context for the one being converted.
        List<InputParameter> originalInputParameters = new ArrayList<>(inputParameters);
        // removeAll drops every element equal to a result parameter, leaving only the input side
        // in inputParameters.
        inputParameters.removeAll(resultsInputParameter);
        Set<CodelessInputOutput> inputs = inputParameters.stream()
                .map(ip -> {
                    // A LOCAL_VARIABLE whose value is not a MOCK contributes no input line. A
                    // mocked local variable still goes to a handler.
                    if (ip.getType() == InputParameterType.LOCAL_VARIABLE && ip.getValue().getIxnevioType() != IxnevioType.MOCK) {
                        return new LinkedHashSet<CodelessInputOutput>();
                    } else {
                        // Each parameter is converted on its own, and the outputs are merged into
                        // a LinkedHashSet. First-seen order is kept, and equal CodelessInputOutput
                        // entries produced by different parameters appear only once.
                        return new LinkedHashSet<>(getCodelessInputOutputsForInputParameter(context, originalInputParameters, List.of(ip)));
                    }
                })
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        // Results go through the same handler dispatch, with the same full parameter list as
        // context.
        Set<CodelessInputOutput> results = getCodelessInputOutputsForInputParameter(context, originalInputParameters, resultsInputParameter);
        return new CodelessTest(path.getTestPathName(),
                toMethodCallCodelessInputOutput(methodInputParameters.getMethod(), targetClass),
                path.isDisabled(),
                inputs,
                results);
    }

    /**
     * Renders the call under test with parameter names joined by "," and no space. For a method
     * foo with parameters x and y, this gives "target.foo(x,y)", with a method link spanning 7 to
     * 10, which covers "foo" right after the seven-character "target." prefix.
     */
    private CodelessInputOutput toMethodCallCodelessInputOutput(MethodInfo method, TargetClass targetClass) {
        String targetString = "target.";
        String methodCall = targetString + method.getName() + "(" + method.getParameters().stream().map(MethodInfoParameter::getName).collect(Collectors.joining(",")) + ")";
        Set<CodelessClassLink> methodLinks = new HashSet<>();
        methodLinks.add(new CodelessMethodLink(targetString.length(), targetString.length() + method.getName().length(), targetClass.getFullClassName(), method.getName()));
        return new CodelessInputOutput(methodCall, methodLinks);
    }

    private Set<CodelessInputOutput> getCodelessInputOutputsForInputParameter(CodelessConverterContext context, List<InputParameter> allInputParameters, List<InputParameter> inputParameters) {
        return inputParameters.stream()
                .map(ip -> {
                    // A parameter that no handler accepts yields an empty set, so it silently adds
                    // nothing to the test.
                    InputParameterConverter handler = handlers.stream().filter(h -> h.apply(context, ip)).findFirst().orElse(null);
                    if (handler != null) {
                        return new LinkedHashSet<>(handler.convert(context, allInputParameters, ip));
                    }
                    return new LinkedHashSet<CodelessInputOutput>();
                })
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

}

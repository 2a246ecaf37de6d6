/*
 * Converts a target class's test input parameters to and from the InputYAML form. Both directions
 * build a fresh TranslatorContext from the injected ImportsHandler, the UuidTypeCache and a new
 * CachedValueTranslator, then pass each method through
 * MethodInputParameterTranslator.convertMethod with that one context. The handler and the cache
 * are fields of this instance, so every translate call on it shares them. Writing to YAML first
 * rejects a class if any path in any method is not ready.
 */
package ai.ixnevio.core.input.translator;

import ai.ixnevio.core.di.DependencyInjector;
import ai.ixnevio.core.extractor.input.parameter.MethodInputParameters;
import ai.ixnevio.core.extractor.input.parameter.TargetClass;
import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;
import ai.ixnevio.core.input.translator.context.CachedValueTranslator;
import ai.ixnevio.core.input.translator.context.TranslatorContext;
import ai.ixnevio.core.input.translator.context.TypeFieldPair;
import ai.ixnevio.core.input.translator.context.UuidTypeCache;
import ai.ixnevio.core.input.translator.internal.MethodInputParameterTranslator;
import ai.ixnevio.core.input.translator.internal.imports.ImportsHandler;
import ai.ixnevio.core.input.yaml.InputYAML;

import com.google.inject.Inject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class TestInputParameterTranslator {

    @Inject
    private ImportsHandler importsHandler;
    @Inject
    private UuidTypeCache uuidTypeCache;
    @Inject
    private MethodInputParameterTranslator translator;


    public static TestInputParameterTranslator getInstance() {
        return DependencyInjector
                .getInstanceFromInjector(TestInputParameterTranslator.class);
    }

    /**
     * Null input gives null. Validation runs before anything is built, so a class with an unready
     * path throws IllegalArgumentException and writes no YAML.
     */
    public InputYAML translate(TestInputParameters inputParameters) {
        if (inputParameters == null)
            return null;
        validateAllPathsAreReady(inputParameters);

        InputYAML inputYAML = new InputYAML();
        // While this call runs, every import the handler registers is copied by full name into the
        // YAML's import list. The listener is removed before returning so that later translations
        // don't write into this InputYAML.
        importsHandler.addListener(i -> inputYAML.getImports().add(i.getFullName()));

        String className = inputParameters.getTargetClass().getFullClassName();
        // Each field becomes "<name returned by importsHandler.add> <uuid>". The add call also
        // fires the listener above, which records the import. The reverse translate splits this
        // string on single spaces and requires exactly two parts.
        Set<String> fields = inputParameters.getFields()
                .stream()
                .map(v -> {
                    String fullType = v.getValueType();
                    String shortType = importsHandler.add(fullType);
                    return String.format("%s %s", shortType, v.getUuid());
                })
                .collect(Collectors.toSet());

        // No typeFieldPairs are set on this path, so context.getFields() returns an empty set
        // here.
        TranslatorContext context = TranslatorContext.builder()
                .className(className)
                .importsHandler(importsHandler)
                .uuidTypeCache(uuidTypeCache)
                .valueTranslator(new CachedValueTranslator())
                .variablesAlreadyProcessedAsLocalVariable(new HashSet<>())
                .mockValuesNeedClassName(new HashSet<>())
                .build();

        inputYAML.setClassName(className);
        inputYAML.setFields(fields);
        inputYAML.setMethods(inputParameters.getMethods().stream().map(m ->
                translator.convertMethod(context, m)).toList());

        importsHandler.removeAllListeners();
        return inputYAML;
    }

    /**
     * Fails for the whole class if a single path of a single method reports ready() as false.
     */
    void validateAllPathsAreReady(TestInputParameters inputParameters) {
        boolean isAnyPathNotReady = inputParameters
                .getMethods()
                .stream()
                .anyMatch(m -> m.getPaths().stream().anyMatch(p -> p.ready().isFalse()));

        if (isAnyPathNotReady) {
            throw new IllegalArgumentException("There are some path that is not ready to save in class " +
                    inputParameters.getTargetClass().getFullClassName());
        }
    }


    /**
     * Returns null when the YAML or its class name is null. The YAML's imports are registered with
     * the handler before any field or method is converted.
     */
    public TestInputParameters translate(InputYAML inputYAML) {
        if (inputYAML == null || inputYAML.getClassName() == null)
            return null;

        importsHandler.addAll(inputYAML.getImports());

        // Missing fields give an empty set. Each entry must split on " " into exactly a type and a
        // name. For example, "int count" becomes TypeFieldPair("int", null, "count"), while "int
        // count" (two spaces) splits into three parts and throws.
        Set<TypeFieldPair> typeNameFields = inputYAML.getFields() != null ?
                inputYAML.getFields().stream()
                        .map(f -> {
                            String[] fieldParts = f.split(" ");
                            if (fieldParts.length != 2)
                                throw new IllegalArgumentException("Field is not in expect format: " + f);
                            return new TypeFieldPair(fieldParts[0], null, fieldParts[1]);
                        })
                        .collect(Collectors.toSet()) :
                new HashSet<>();

        TranslatorContext context = TranslatorContext.builder()
                .className(inputYAML.getClassName())
                .typeFieldPairs(typeNameFields)
                .importsHandler(importsHandler)
                .uuidTypeCache(uuidTypeCache)
                .valueTranslator(new CachedValueTranslator())
                .variablesAlreadyProcessedAsLocalVariable(new HashSet<>())
                .mockValuesNeedClassName(new HashSet<>())
                .build();

        // Methods are converted in YAML order with the shared context, and the resulting list
        // keeps that order.
        List<MethodInputParameters> methods = inputYAML.getMethods().stream()
                .map(m -> translator.convertMethod(context, m))
                .collect(Collectors.toList());

        return new TestInputParameters(
                new TargetClass(inputYAML.getClassName()),
                methods
        );
    }

}

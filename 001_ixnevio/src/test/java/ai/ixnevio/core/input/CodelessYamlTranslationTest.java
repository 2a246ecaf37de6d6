/*
 * Checks the codeless job. CartCodelessYaml writes a hand-written YAML under the test's temp
 * directory, where the facade looks for it, and translates it into TestInputParameters. Assertions
 * cover the method info, path name, constructor signature and branches, as well as the input and
 * result values that variable references resolve to. Other tests write the parameters back as YAML
 * and read them again, validate them against the Cart class, and render single values through
 * ValuesGlobalConverter. Malformed YAML must fail with an IxnevioException that names the fault.
 */
package ai.ixnevio.core.input;

import ai.ixnevio.common.exception.IxnevioException;
import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.parameter.MethodInfoParameter;
import ai.ixnevio.core.extractor.input.parameter.MethodInputParameters;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.IteratorContent;
import ai.ixnevio.core.extractor.input.value.content.MethodReturnContentFromNewInstance;
import ai.ixnevio.core.extractor.input.value.content.NewInstanceContent;
import ai.ixnevio.core.facade.CoreCommonFacadeImpl;
import ai.ixnevio.core.input.codeless.converter.CodelessConverterContext;
import ai.ixnevio.core.input.codeless.converter.value.ValuesGlobalConverter;
import ai.ixnevio.core.input.codeless.form.CodelessInputOutput;
import ai.ixnevio.core.parser.asm.instruction.util.ValueCreator;
import ai.ixnevio.core.parser.model.BranchExpression;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import static ai.ixnevio.core.input.CartCodelessYaml.BRANCHES;
import static ai.ixnevio.core.input.CartCodelessYaml.CART_YAML;
import static ai.ixnevio.core.input.CartCodelessYaml.CLASS_NAME;
import static ai.ixnevio.core.input.CartCodelessYaml.HEADER;
import static ai.ixnevio.core.input.CartCodelessYaml.VARIABLES;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

/**
 * The codeless job: a hand-written *Codeless.yaml is read and translated into TestInputParameters
 * through the common facade, and written back as codeless YAML.
 */
class CodelessYamlTranslationTest {

    /**
     * JUnit injects a new temp directory for each test, so files written by one test never reach
     * another.
     */
    @TempDir
    Path dir;

    private final CoreCommonFacadeImpl facade = new CoreCommonFacadeImpl();

    /**
     * Every translation writes the Cart YAML to the same spot under dir, overwriting the previous
     * file.
     */
    private TestInputParameters translate(String yaml) throws IOException {
        return CartCodelessYaml.translate(facade, dir, yaml);
    }

    @Test
    void translatesHandWrittenCodelessYamlIntoTheValuesWritten() throws IOException {
        // The full sample: header, variables, the result and one branch.
        TestInputParameters parameters = translate(CART_YAML);

        assertThat(parameters.getTargetClass().getFullClassName()).isEqualTo(CLASS_NAME);
        MethodInputParameters method = parameters.getMethods().get(0);
        assertThat(method.getMethod().getName()).isEqualTo("total");
        assertThat(method.getMethod().getReturnType()).isEqualTo("int");
        // The imports resolve simple names: List<Integer> splits into raw type java.util.List and
        // generic java.lang.Integer, and Item, having no generic, gets null.
        assertThat(method.getMethod().getParameters()).extracting(MethodInfoParameter::getName, MethodInfoParameter::getType,
                        MethodInfoParameter::getGenericType)
                .containsExactly(tuple("prices", "java.util.List", "java.lang.Integer"),
                        tuple("item", "ai.ixnevio.core.input.sample.Item", null));

        PathInputParameters path = method.getPaths().get(0);
        assertThat(path.getTestPathName()).isEqualTo("totalOfTwoPrices");
        // The target NEW Cart() is recorded as the no-argument constructor "<init>() : void".
        assertThat(path.getConstructorSignature()).isEqualTo("<init>() : void");
        assertThat(path.getBranches()).extracting(BranchExpression::getLineNumber, BranchExpression::getExpression,
                BranchExpression::isEvaluatedAs).containsExactly(tuple(14, "prices.isEmpty()", false));

        // prices is REF list1, resolved to the list built by NEW ArrayList<Integer>() whose
        // elements refer to price1 and price2, so 3 and 4.
        Value prices = input(path, "prices").getValue();
        assertThat(prices.getIxnevioType()).isEqualTo(IxnevioType.COLLECTION);
        assertThat(prices.getContent()).isInstanceOf(CollectionContent.class);
        assertThat(((CollectionContent) prices.getContent()).getCollectionClass()).isEqualTo("java.util.ArrayList");
        assertThat(((CollectionContent) prices.getContent()).getValues()).extracting(Value::getContentValue)
                .containsExactly(3, 4);

        // item is REF item1, a new Item whose field line "String name = REF name1" becomes the
        // single property name with value apple.
        Value item = input(path, "item").getValue();
        assertThat(item.getIxnevioType()).isEqualTo(IxnevioType.OBJECT);
        assertThat(item.getValueType()).isEqualTo("ai.ixnevio.core.input.sample.Item");
        NewInstanceContent stub = (NewInstanceContent) item.getContent();
        assertThat(stub.getPropertiesMap()).containsOnlyKeys("name");
        assertThat(stub.getPropertiesMap().get("name").getContentValue()).isEqualTo("apple");

        // The result is REF total1, so its value is 7.
        InputParameter result = path.getInputParameters().stream()
                .filter(ip -> ip.getType() == InputParameterType.RESULT).findFirst().orElseThrow();
        assertThat(result.getValue().getContentValue()).isEqualTo(7);
    }

    @Test
    void writesTheTranslatedParametersBackAsCodelessYamlThatReadsTheSame() throws IOException {
        TestInputParameters parameters = translate(CART_YAML);
        File written = dir.resolve("written.yaml").toFile();

        // The written file is read back by the same translate path, so it must be YAML the
        // codeless reader accepts.
        facade.serializeObjectToFile(parameters, written, true, false);
        // translate writes this text over the earlier Cart YAML before reading it.
        TestInputParameters reread = translate(Files.readString(written.toPath()));

        // Spot checks that the path name, list elements, item property and branch survive the
        // round trip.
        PathInputParameters path = reread.getMethods().get(0).getPaths().get(0);
        assertThat(path.getTestPathName()).isEqualTo("totalOfTwoPrices");
        assertThat(((CollectionContent) input(path, "prices").getValue().getContent()).getValues())
                .extracting(Value::getContentValue).containsExactly(3, 4);
        assertThat(((NewInstanceContent) input(path, "item").getValue().getContent()).getPropertiesMap().get("name")
                .getContentValue()).isEqualTo("apple");
        assertThat(path.getBranches()).extracting(BranchExpression::getExpression).containsExactly("prices.isEmpty()");
    }

    @Test
    void validationAcceptsTheTranslatedParametersAndReportsAMethodTheClassLacks() throws IOException {
        ClassLoader loader = getClass().getClassLoader();
        TestInputParameters valid = translate(CART_YAML);
        // Only the method name changes, to subtotal, which the test expects Cart not to have.
        TestInputParameters unknownMethod = translate(CART_YAML.replace("total(List<Integer>", "subtotal(List<Integer>"));

        // A matching model gives no messages; the unknown method gives exactly one, starting with
        // the method and ending with the note that its tests need deleting.
        assertThat(facade.validationChecksForCodelessExecute(valid, CLASS_NAME, loader, "project")).isEmpty();
        assertThat(facade.validationChecksForCodelessExecute(unknownMethod, CLASS_NAME, loader, "project"))
                .singleElement().asString()
                .startsWith("Method 'subtotal(").endsWith("not found: Corresponding tests needs to be deleted");
    }

    @Test
    void yamlWithoutTheClassKeyGivesNoParameters() throws IOException {
        // Without the class key, translation gives null rather than throwing.
        assertThat(translate(CART_YAML.replace("class: " + CLASS_NAME + "\n", ""))).isNull();
    }

    @Test
    void classNotAmongTheImportsIsLeftWithoutATypeInsteadOfGuessed() throws IOException {
        // Basket is not among the imports, so no class name can be resolved for it.
        TestInputParameters parameters = translate(CART_YAML.replace("- item1: NEW Item()", "- item1: NEW Basket()"));

        Value item = input(parameters.getMethods().get(0).getPaths().get(0), "item").getValue();
        assertThat(item.getIxnevioType()).isEqualTo(IxnevioType.OBJECT);
        // The value stays an OBJECT, but its type is left null instead of guessed.
        assertThat(item.getValueType()).isNull();
    }

    @Test
    void collectionReturnedByAMethodOfANewInstanceIsWrittenWithTheMethodArguments() {
        // A COLLECTION produced by calling subList(0, 1) on new ArrayList(5); no YAML is involved,
        // only the value converter.
        Value list = new Value(IxnevioType.COLLECTION, new MethodReturnContentFromNewInstance("java.util.ArrayList",
                List.of(new ParameterExercised("capacity", ValueCreator.createValueInt(5))), "subList",
                List.of(new ParameterExercised("from", ValueCreator.createValueInt(0)),
                        new ParameterExercised("to", ValueCreator.createValueInt(1)))),
                "java.util.List", null, "list1", false);
        ValuesGlobalConverter converter = ValuesGlobalConverter.getInstance();

        // The context holds the converter itself, which it uses for nested values.
        String expression = converter.convert(CodelessConverterContext.builder().valuesGlobalConverter(converter).build(), list)
                .getExpression();

        // Rendered as the simple class name, the constructor arguments, then the method and its
        // arguments.
        assertThat(expression).isEqualTo("NEW ArrayList(5).subList(0, 1)");
    }

    @Test
    void iteratorKeepsTheInputsOfTheCollectionItIteratesOver() {
        // An empty String array nested inside a list, which an iterator then walks over.
        Value names = new Value(IxnevioType.ARRAY, new NewInstanceContent("java.lang.String", List.of()),
                "java.lang.String[]", null, "names1", false);
        Value list = new Value(IxnevioType.COLLECTION, new CollectionContent("java.util.ArrayList", List.of(), List.of(names)),
                "java.util.List", null, "list1", false);
        Value iterator = new Value(IxnevioType.ITERATOR, new IteratorContent(list), "java.util.Iterator", null, "iterator1", false);
        ValuesGlobalConverter converter = ValuesGlobalConverter.getInstance();

        var result = converter.convert(CodelessConverterContext.builder().valuesGlobalConverter(converter).build(), iterator);

        // The iterator's inputs reach through the list to the nested array, declared under its
        // uuid, names1.
        assertThat(result.getInputs()).extracting(CodelessInputOutput::getExpression)
                .containsExactly("names1 = new java.lang.String[]");
    }

    static Stream<Arguments> malformedYaml() {
        // Each row gives a description, a YAML with one fault in it and a fragment of the expected
        // message; the last drops RESULT, so no result variable exists.
        return Stream.of(
                Arguments.of("value of a type no creator handles",
                        CART_YAML.replace("- item1: NEW Item()", "- item1: SOMETHING_ODD"),
                        "Found variable type not handled yet in class " + CLASS_NAME + " variable-name: item1"),
                Arguments.of("collection expression without closing parenthesis",
                        CART_YAML.replace("NEW ArrayList<Integer>()", "NEW ArrayList<Integer>("),
                        "Could not get the collection eval parts from NEW ArrayList<Integer>("),
                Arguments.of("target method without return declaration",
                        CART_YAML.replace("Item item): int result", "Item item) int result"),
                        "Could not create methodInfo from total(List<Integer> prices, Item item) int result"),
                Arguments.of("field declared without a name",
                        CART_YAML.replace("- Item lastItem", "- Item"),
                        "Field is not in expect format: Item"),
                Arguments.of("no reference to the result",
                        HEADER + VARIABLES + BRANCHES,
                        "does not have a result reference variable with name result"));
    }

    /**
     * The display name is the fault description, so a failing row names its fault.
     */
    @ParameterizedTest(name = "{0}")
    @MethodSource("malformedYaml")
    void malformedYamlFailsNamingTheFault(String fault, String yaml, String message) {
        assertThatThrownBy(() -> translate(yaml))
                .isInstanceOf(IxnevioException.class)
                .hasMessageContaining(message);
    }

    private static InputParameter input(PathInputParameters path, String name) {
        // Lookup by type and name gives a list; hasSize(1) rejects both a missing and a doubled
        // input.
        List<InputParameter> found = path.findParameterByTypeAndName(InputParameterType.INPUT, name);
        assertThat(found).hasSize(1);
        return found.get(0);
    }
}

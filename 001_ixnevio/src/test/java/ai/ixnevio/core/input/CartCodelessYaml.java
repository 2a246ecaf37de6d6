package ai.ixnevio.core.input;

import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;
import ai.ixnevio.core.facade.CoreCommonFacadeImpl;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A hand-written codeless YAML for the sample class Cart (a method with a branch, a collection
 * parameter and a stub with a field), and its reading through the common facade.
 */
public final class CartCodelessYaml {

    public static final String CLASS_NAME = "ai.ixnevio.core.input.sample.Cart";

    public static final String HEADER = """
            class: ai.ixnevio.core.input.sample.Cart
            fields:
              - Item lastItem
            imports:
              - java.util.List
              - java.util.ArrayList
              - java.lang.Integer
              - java.lang.String
              - ai.ixnevio.core.input.sample.Cart
              - ai.ixnevio.core.input.sample.Item
            methods:
              - target_method: "total(List<Integer> prices, Item item): int result"
                tests:
                  - name: totalOfTwoPrices
                    target: NEW Cart()
            """;

    /**
     * As in the YAML the translator writes, a variable comes after the ones it refers to.
     */
    public static final String VARIABLES = """
                    variables:
                      - price1: 3
                      - price2: 4
                      - list1: NEW ArrayList<Integer>()
                        elements:
                          - REF price1
                          - REF price2
                      - prices: REF list1
                      - name1: apple
                      - item1: NEW Item()
                        fields:
                          - String name = REF name1
                      - item: REF item1
            """;

    public static final String RESULT = """
                      - total1: 7
                      - result: REF total1
            """;

    public static final String BRANCHES = """
                    branches:
                      - expression: "prices.isEmpty() : false"
                        lineNumber: 14
            """;

    public static final String CART_YAML = HEADER + VARIABLES + RESULT + BRANCHES;

    private CartCodelessYaml() {
    }

    /**
     * Writes yaml where the facade looks for the codeless YAML of Cart under dir, and translates it.
     */
    public static TestInputParameters translate(CoreCommonFacadeImpl facade, Path dir, String yaml) throws IOException {
        Path file = dir.resolve(CLASS_NAME.replace('.', '/') + "Codeless.yaml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, yaml);
        return facade.getCodelessYamlAndTranslate("project", CartCodelessYaml.class.getClassLoader(), CLASS_NAME,
                dir.toString());
    }
}

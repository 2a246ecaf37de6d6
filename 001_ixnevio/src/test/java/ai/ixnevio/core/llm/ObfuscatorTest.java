package ai.ixnevio.core.llm;

import ai.ixnevio.core.llm.prompt.InputValuesPromptGenerator;
import ai.ixnevio.core.llm.prompt.PromptAttributes;
import ai.ixnevio.core.llm.util.LLMUtil;

import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.CompilationUnit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class ObfuscatorTest {

    /**
     * The class holds each kind of name that gets replaced: a method, parameters, a local and a
     * call to a private method.
     */
    private static final String CODE = """
            class Shop {
                int price(int quantity, String code) {
                    int total = quantity * 3;
                    if (code.startsWith("VIP")) {
                        total = discount(total);
                    }
                    return total;
                }
                private int discount(int amount) {
                    return amount / 2;
                }
            }
            """;

    @Test
    void promptCarriesObfuscatedNamesAndAnswerIsTurnedBack() {
        CompilationUnit unit = StaticJavaParser.parse(CODE);
        Map<String, String> obfuscationMap = new HashMap<>();

        // The map is filled in place, from original name to replacement, while the unit itself is
        // rewritten.
        new Obfuscator().obfuscate(unit, obfuscationMap);

        String quantity = obfuscationMap.get("quantity");
        String code = obfuscationMap.get("code");
        // Variable replacements start with var and method replacements start with method.
        assertThat(quantity).startsWith("var");
        assertThat(obfuscationMap.get("discount")).startsWith("method");
        List<DataTypeToVariableNamePair> parameters = List.of(
                new DataTypeToVariableNamePair(new TypePair("int", null), quantity),
                new DataTypeToVariableNamePair(new TypePair("java.lang.String", null), code));
        String prompt = new InputValuesPromptGenerator().generatePrompt(
                new PromptAttributes(unit.toString(), parameters, List.of()));
        // The prompt holds only replacements, and the absence of "price(" shows that method names
        // are replaced too.
        assertThat(prompt).contains(quantity, code, obfuscationMap.get("discount"))
                .doesNotContain("quantity", "discount", "total", "price(");

        // The "unknown" key is not a replacement in the map, so it is dropped, while answers keyed
        // by var names come back under quantity and code.
        Map<String, Object> answer = Map.of(quantity, Map.of("value", "4"), code, Map.of("value", "VIP1"), "unknown", "x");
        assertThat(LLMUtil.deObfuscateLLMResponse(answer, obfuscationMap))
                .containsOnly(Map.entry("quantity", Map.of("value", "4")), Map.entry("code", Map.of("value", "VIP1")));
    }

    @Test
    void sameNameGetsOneReplacementAndOnlyOwnCallsAreRenamed() {
        // helper is called bare, through this and through other, and a lambda inside first
        // declares x before second declares a local x.
        CompilationUnit unit = StaticJavaParser.parse("""
                class A {
                    void first(int n) { helper(n); this.helper(n); other.helper(n); list.forEach(x -> use(x)); }
                    void second(int n) { int x = n; helper(x); }
                }
                """);
        Map<String, String> obfuscationMap = new HashMap<>();

        new Obfuscator().obfuscate(unit, obfuscationMap);

        String text = unit.toString();
        String helper = obfuscationMap.get("helper");
        // Both methods' parameter n share one new name; a call on another object keeps its name.
        assertThat(text).contains("(int " + obfuscationMap.get("n") + ")")
                .contains(helper + "(").contains("this." + helper + "(").contains("other.helper(")
                .doesNotContain("first(", "second(");
        // The lambda parameter x is dropped from the map after the lambda, so the later local x
        // gets a name of its own.
        assertThat(obfuscationMap.get("x")).isNotNull();
        // The local x takes its own replacement, and its initializer reads the replacement shared
        // by both n parameters.
        assertThat(text).contains("int " + obfuscationMap.get("x") + " = " + obfuscationMap.get("n"));
    }

    @Test
    void lambdaParameterReusingFieldNameKeepsFieldMapping() {
        // The field x and the lambda parameter x have the same name, and y is read from x after
        // the lambda ends.
        CompilationUnit unit = StaticJavaParser.parse("""
                class A {
                    int x;
                    void m() { list.forEach(x -> use(x)); int y = x; }
                }
                """);
        Map<String, String> obfuscationMap = new HashMap<>();

        new Obfuscator().obfuscate(unit, obfuscationMap);

        assertThat(obfuscationMap.get("x")).isNotNull();
        // The field declaration and the later read y = x use one replacement, so the end of the
        // lambda's scope does not remove the field's mapping.
        assertThat(unit.toString()).contains("int " + obfuscationMap.get("x") + ";")
                .contains(" = " + obfuscationMap.get("x") + ";").doesNotContain(" = x;");
    }
}

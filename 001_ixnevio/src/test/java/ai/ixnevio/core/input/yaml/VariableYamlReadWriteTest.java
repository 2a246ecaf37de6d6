/*
 * Reads single variable entries through the program's ObjectMapper into the VariableYAML hierarchy
 * and checks which subclass each text form selects. It then writes the object back and reads it
 * again to confirm that the kind, name and value survive the round trip. The table-driven test
 * covers each kind in one line. The second test covers the extra keys fields, mock-name and
 * mock-expressions, and the EVAL flag of a stub.
 */
package ai.ixnevio.core.input.yaml;

import ai.ixnevio.core.common.yaml.ObjectMapperFactory;
import ai.ixnevio.core.input.yaml.variables.VariableArrayYAML;
import ai.ixnevio.core.input.yaml.variables.VariableClassYAML;
import ai.ixnevio.core.input.yaml.variables.VariableCollectionYAML;
import ai.ixnevio.core.input.yaml.variables.VariableMockYAML;
import ai.ixnevio.core.input.yaml.variables.VariableNotNullYAML;
import ai.ixnevio.core.input.yaml.variables.VariableNullYAML;
import ai.ixnevio.core.input.yaml.variables.VariableRealStaticCallYAML;
import ai.ixnevio.core.input.yaml.variables.VariableReferenceYAML;
import ai.ixnevio.core.input.yaml.variables.VariableStubYAML;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * How one variable entry of a codeless test is read (which kind the identifiers pick, first match
 * wins) and written back by the YAML mapper of the program.
 */
class VariableYamlReadWriteTest {

    /**
     * The same mapper both reads and writes, so the round trip uses a single configuration.
     */
    private final ObjectMapper mapper = new ObjectMapperFactory().create();

    /**
     * Every entry is read as the base type, so the concrete subclass comes from how the mapper
     * deserializes the content.
     */
    private VariableYAML read(String yaml) throws Exception {
        return mapper.readValue(yaml, VariableYAML.class);
    }

    /**
     * The key x is the variable name, and the text after it decides the kind. EVAL Item.class
     * alone gives a class entry, but adding a method-calls key makes it a real static call. NEW
     * with [] gives an array, while a generic type with () gives a collection. The plain values 5
     * and VOIDED fall back to the base type.
     */
    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', textBlock = """
            'x: ~'                                                     | VariableNullYAML
            'x: NOT_NULL'                                              | VariableNotNullYAML
            'x: REF y'                                                 | VariableReferenceYAML
            'x: MOCK'                                                  | VariableMockYAML
            'x: NEW Item()'                                            | VariableStubYAML
            'x: EVAL Item.create(int a):Item'                          | VariableStubYAML
            'x: EVAL Item.class'                                       | VariableClassYAML
            'x: EVAL Item.class\nmethod-calls: [\"now(): long r\"]'    | VariableRealStaticCallYAML
            'x: NEW Item[]\nelements: [REF a]'                         | VariableArrayYAML
            'x: NEW ArrayList<Integer>()\nelements: [REF a]'           | VariableCollectionYAML
            'x: 5'                                                     | VariableYAML
            'x: VOIDED'                                                | VariableYAML
            """)
    void readsEachKindAndWritesItBackTheSame(String yaml, String kind) throws Exception {
        // In the table, a backslash followed by n is two characters. Turning them into a real line
        // break puts the second key on its own line.
        VariableYAML variable = read(yaml.replace("\\n", "\n"));

        // The table holds simple class names, so the simple name is what gets compared.
        assertThat(variable.getClass().getSimpleName()).isEqualTo(kind);
        // After writing and rereading, only the class, name and value are compared, not the whole
        // object.
        VariableYAML reread = read(mapper.writeValueAsString(variable));
        assertThat(reread.getClass()).isEqualTo(variable.getClass());
        assertThat(reread.getName()).isEqualTo("x");
        assertThat(reread.getValue()).isEqualTo(variable.getValue());
    }

    @Test
    void stubAndMockKeepTheirFieldsMockExpressionsAndEvalFlag() throws Exception {
        // The first field line splits into type String, name name and reference name1. The line
        // "not a field" has no such form, and containsExactly with one element shows that it is
        // left out.
        VariableStubYAML stub = (VariableStubYAML) read("""
                item1: EVAL Item.create(int a):Item
                fields:
                  - String name = REF name1
                  - not a field
                """);
        VariableMockYAML mock = (VariableMockYAML) read("""
                m: MOCK
                mock-name: repository
                mock-expressions:
                  - "find(int id): Item item1"
                """);

        // The EVAL prefix on a stub sets the eval flag, whereas a NEW stub is read as the same
        // class.
        assertThat(stub.isEvalStub()).isTrue();
        assertThat(stub.getFields()).containsExactly(new FieldStubYAML("String", "name", "name1"));
        assertThat(mock.getMockName()).isEqualTo("repository");
        assertThat(mock.getMockExpressions()).containsExactly("find(int id): Item item1");

        // Each entry is written and read again so that the extra keys are shown to survive the
        // round trip as well.
        VariableStubYAML rereadStub = (VariableStubYAML) read(mapper.writeValueAsString(stub));
        VariableMockYAML rereadMock = (VariableMockYAML) read(mapper.writeValueAsString(mock));
        assertThat(rereadStub.getFields()).containsExactly(new FieldStubYAML("String", "name", "name1"));
        assertThat(rereadMock.getMockName()).isEqualTo("repository");
        assertThat(rereadMock.getMockExpressions()).isEqualTo(List.of("find(int id): Item item1"));
    }
}

/*
 * Checks how generated tests name their variables. Names come from a type's simple name, following
 * array, generic and suffix rules. Within a path, a taken or reserved name is changed. Variables
 * registered on a PathOutputData are found by uuid, and static mocks by type. Each PathOutputData
 * keeps its own variables, so a name taken in one path stays free in another.
 */
package ai.ixnevio.core.generator.variables;

import static org.assertj.core.api.Assertions.assertThat;

import ai.ixnevio.core.generator.beans.PathOutputData;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Names of the variables a generated test declares.
 */
class VariableUtilTest {

    /**
     * Rows: a class gives its lower-cased simple name, an array adds Array, a dotted suffix adds
     * user.id as UserId, a Map with a wildcard key gives anyMap, and a nested class uses the part
     * after the dollar sign.
     */
    @ParameterizedTest
    @CsvSource(nullValues = "NIL", value = {
            "com.shop.Order,   NIL,                              NIL,     order",
            "com.shop.Order[], NIL,                              NIL,     orderArray",
            "com.shop.Order,   NIL,                              user.id, orderUserId",
            "java.util.Map,    'java.util.Map<?,java.lang.Long>', NIL,    anyMap",
            "com.shop.Outer$Inner, NIL,                          NIL,     inner"})
    void nameFollowsTheTypeItsGenericsAndSuffix(String type, String genericType, String suffix, String expected) {
        assertThat(VariableUtil.generateVariableNameByType(type, genericType, suffix)).isEqualTo(expected);
    }

    @Test
    void takenAndReservedNamesAreChangedWithinAPath() {
        // A fresh path; only its variables count when checking for taken names.
        PathOutputData path = new PathOutputData("path", false, null, false);
        GeneratorVariableHandlerUtil.addReturnedObjectVariable(path, "u1", "order");
        GeneratorVariableHandlerUtil.addReturnedObjectVariable(path, "u2", "order2");

        // order and order2 are taken, so the next free name is order3; result and the keyword for
        // are reserved, giving resultVar and _for.
        assertThat(VariableUtil.generateNewVariableInContext(path, "order")).isEqualTo("order3");
        assertThat(VariableUtil.generateNewVariableInContext(path, "result")).isEqualTo("resultVar");
        assertThat(VariableUtil.generateNewVariableInContext(path, "for")).isEqualTo("_for");
        assertThat(VariableUtil.generateNewVariableInContext(new PathOutputData("other", false, null, false), "order"))
                .isEqualTo("order");
    }

    @Test
    void returnedObjectIsFoundByItsUuidAndStaticMocksByTheirType() {
        PathOutputData path = new PathOutputData("path", false, null, false);
        GeneratorVariableHandlerUtil.addReturnedObjectVariable(path, "u1", "order");
        GeneratorVariableHandlerUtil.addMockedVariable(path, "u2", "com.shop.Clock", "clockMock", false, false);
        // Two mocks of Clock; the final true flags u3 as static, and the lookup by type and static
        // is expected to return it rather than clockMock.
        GeneratorVariableHandlerUtil.addMockedVariable(path, "u3", "com.shop.Clock", "clockStatic", false, true);

        assertThat(GeneratorVariableHandlerUtil.getVariableByUuid(path, "u1"))
                .isInstanceOf(ReturnedObjectVariable.class)
                .extracting(GeneratorVariable::getReferenceName).isEqualTo("order");
        // A null uuid finds no variable and gives a null name.
        assertThat(GeneratorVariableHandlerUtil.getVariableName(path, null)).isNull();
        assertThat(GeneratorVariableHandlerUtil.getVariableByTypeAndStatic(path, "com.shop.Clock").getReferenceName())
                .isEqualTo("clockStatic");
        // No mock of Order is registered, so the lookup gives null.
        assertThat(GeneratorVariableHandlerUtil.getVariableByTypeAndStatic(path, "com.shop.Order")).isNull();
    }
}

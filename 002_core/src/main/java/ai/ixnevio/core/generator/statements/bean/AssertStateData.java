/*
 * Describes one assert call: the assertion function name and its argument strings in call order.
 */
package ai.ixnevio.core.generator.statements.bean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class AssertStateData extends StateData {
    private String assertFunctionName;
    private List<String> varArgs;

    public AssertStateData(String assertFunctionName, String... varArgs) {
        this.assertFunctionName = assertFunctionName;
        this.varArgs = new ArrayList<>();
        // The varargs are copied into a new ArrayList so the list can grow later, which the
        // fixed-size Arrays.asList view cannot; no arguments give an empty list.
        this.varArgs.addAll(CollectionUtils.emptyIfNull(Arrays.asList(varArgs)));
    }
}

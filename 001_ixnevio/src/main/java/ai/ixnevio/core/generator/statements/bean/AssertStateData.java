/*
 * Holds an assertion function name and its argument strings, both changeable through
 * Lombok-generated setters.
 */
package ai.ixnevio.core.generator.statements.bean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.apache.commons.collections4.CollectionUtils;

@EqualsAndHashCode(callSuper = true)
@Data
public class AssertStateData extends StateData {

    private String assertFunctionName;
    private List<String> varArgs;

    public AssertStateData(String assertFunctionName, String... objects) {
        this.assertFunctionName = assertFunctionName;
        // The varargs are copied into a growable list, so arguments can be appended later without
        // touching the caller's array.
        this.varArgs = new ArrayList<>();
        varArgs.addAll(CollectionUtils.emptyIfNull(Arrays.asList(objects)));
    }
}

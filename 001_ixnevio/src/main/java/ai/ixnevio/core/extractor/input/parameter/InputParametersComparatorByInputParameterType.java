/*
 * Sorts input parameters by the declaration order of their InputParameterType. Ties within a type
 * are broken only when both parameters have a value, and only for STATIC, LOCAL_VARIABLE, FIELD
 * and FIELD_ACCESS; other ties return 0.
 */
package ai.ixnevio.core.extractor.input.parameter;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public class InputParametersComparatorByInputParameterType implements Comparator<InputParameter> {
    private final Comparator<String> fieldUuidComparator;
    private final Map<String, Integer> mapFieldsInOrder = new HashMap<>();

    public InputParametersComparatorByInputParameterType(List<String> fieldsInOrder) {
        for (int i = 0; i < fieldsInOrder.size(); i++) {
            mapFieldsInOrder.put(fieldsInOrder.get(i), i);
        }
        // Field uuids sort by their position in fieldsInOrder, and unknown uuids go last as ties
        // with each other. For [a, b], a maps to 0, b to 1 and c to MAX_VALUE. A duplicated uuid
        // keeps its last index.
        fieldUuidComparator = Comparator.comparingInt(item -> mapFieldsInOrder.getOrDefault(item, Integer.MAX_VALUE));
    }

    @Override
    public int compare(InputParameter o1, InputParameter o2) {
        // Enum compareTo uses declaration order, so reordering InputParameterType constants
        // changes this sort.
        int typeCompareToResult = o1.getType().compareTo(o2.getType());
        if (typeCompareToResult == 0
                && o1.getValue() != null && o2.getValue() != null) {
            if (List.of(InputParameterType.STATIC, InputParameterType.LOCAL_VARIABLE)
                    .contains(o1.getType())) {
                // Plain string order of value uuids, not creation order.
                return o1.getValue().getUuid().compareTo(o2.getValue().getUuid());
            } else if (o1.getType() == InputParameterType.FIELD) {
                return fieldUuidComparator.compare(o1.getValueUuid(), o2.getValueUuid());
            } else if (o1.getType() == InputParameterType.FIELD_ACCESS) {
                return o1.getName().compareTo(o2.getName());
            }
        }
        return typeCompareToResult;
    }
}

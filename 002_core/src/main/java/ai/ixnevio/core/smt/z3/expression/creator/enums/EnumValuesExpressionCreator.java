/*
 * Fills the target with an array value holding one enum element per constant of the given enum
 * type, in the order the constant names are listed, with no solver constraints.
 */
package ai.ixnevio.core.smt.z3.expression.creator.enums;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;

/**
 * Creates an array of the enum's constants
 */
@AllArgsConstructor
public class EnumValuesExpressionCreator implements ExpressionCreator {

    private final String enumType;
    private final Value target;

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {
        ClassUtil classUtil = new ClassUtil(classLoader);
        String[] enumConstantNames = classUtil.getEnumConstantNames(enumType);
        TypeUtil typeUtil = new TypeUtil(classLoader);
        Class<Enum> enumClass = (Class<Enum>) typeUtil.loadClass(enumType);
        // Elements are keyed by array index starting at zero, so constants A, B, C map to 0, 1, 2.
        Map<Integer, Value> elements = new HashMap<>();
        int counter = 0;
        for (String enumConstantName : enumConstantNames) {
            // Each name goes through Enum.valueOf and back through name(), and the element stores
            // that name string as content, not the enum object. The element is typed with the enum
            // class name.
            Enum enumValue = Enum.valueOf(enumClass, enumConstantName);
            Value element = Value.builder().ixnevioType(IxnevioType.ENUM).content(RegularContent.create(enumValue.name()))
                    .valueType(enumType).build();
            elements.put(counter++, element);
        }
        ArrayContent content = new ArrayContent(elements);
        target.setContent(content);
        return true;
    }
}

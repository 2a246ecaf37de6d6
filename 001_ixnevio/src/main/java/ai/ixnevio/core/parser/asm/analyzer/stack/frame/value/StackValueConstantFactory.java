/*
 * Turns ASM constant-push opcodes (ACONST_NULL, ICONST_M1 to ICONST_5, LCONST, FCONST, DCONST)
 * into stack values that carry their known value. The opcode table is built on the first call to
 * create and reused afterwards. Each entry holds the boxed constant, its ASM type and its
 * primitive type name, which InterpreterUtil turns into a Value.
 */
package ai.ixnevio.core.parser.asm.analyzer.stack.frame.value;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.util.InterpreterUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public class StackValueConstantFactory {
    /**
     * Null until the first create call. ACONST_NULL is stored with a null entry, so containsKey,
     * not the entry, marks a known opcode.
     */
    private Map<Integer, ImmutableTriple<Object, Type, String>> mapping;

    public StackValue create(int opcode) {
        if (mapping == null) {
            mapping = new HashMap<>();
            mapping.put(Opcodes.ACONST_NULL, null);
            mapping.put(Opcodes.ICONST_M1, new ImmutableTriple<>(-1, Type.INT_TYPE, "int"));
            mapping.put(Opcodes.ICONST_0, new ImmutableTriple<>(0, Type.INT_TYPE, "int"));
            mapping.put(Opcodes.ICONST_1, new ImmutableTriple<>(1, Type.INT_TYPE, "int"));
            mapping.put(Opcodes.ICONST_2, new ImmutableTriple<>(2, Type.INT_TYPE, "int"));
            mapping.put(Opcodes.ICONST_3, new ImmutableTriple<>(3, Type.INT_TYPE, "int"));
            mapping.put(Opcodes.ICONST_4, new ImmutableTriple<>(4, Type.INT_TYPE, "int"));
            mapping.put(Opcodes.ICONST_5, new ImmutableTriple<>(5, Type.INT_TYPE, "int"));
            mapping.put(Opcodes.LCONST_0, new ImmutableTriple<>(0L, Type.LONG_TYPE, "long"));
            mapping.put(Opcodes.LCONST_1, new ImmutableTriple<>(1L, Type.LONG_TYPE, "long"));
            mapping.put(Opcodes.FCONST_0, new ImmutableTriple<>(0f, Type.FLOAT_TYPE, "float"));
            mapping.put(Opcodes.FCONST_1, new ImmutableTriple<>(1f, Type.FLOAT_TYPE, "float"));
            mapping.put(Opcodes.FCONST_2, new ImmutableTriple<>(2f, Type.FLOAT_TYPE, "float"));
            mapping.put(Opcodes.DCONST_0, new ImmutableTriple<>(0d, Type.DOUBLE_TYPE, "double"));
            mapping.put(Opcodes.DCONST_1, new ImmutableTriple<>(1d, Type.DOUBLE_TYPE, "double"));
        }

        if (mapping.containsKey(opcode)) {
            ImmutableTriple<Object, Type, String> triplet = mapping.get(opcode);
            // The null constant gets no ASM type or class name, only a Value of type NULL.
            if (triplet == null) {
                return new StackValue(null, null, null, null, new Value(IxnevioType.NULL));
            }
            // For ICONST_3 the entry is (3, INT_TYPE, "int"), so the Value is built from "int" and
            // 3. The result is a StackValue of INT_TYPE with class type "int" and no generic type
            // or reference.
            Value value = InterpreterUtil.createBasicValueForConstant(triplet.right, triplet.left);

            return new StackValue(triplet.middle, triplet.right, null, null, value);
        }
        // Any opcode outside the table, such as BIPUSH or LDC, yields null.
        return null;
    }
}

/*
 * Turns the JVM opcodes that push a fixed constant (ACONST_NULL, ICONST_M1 to ICONST_5,
 * LCONST_0/1, FCONST_0 to FCONST_2, DCONST_0/1) into StackValue objects. Each carries both its ASM
 * type and a Value built through ValueFactory with the class loader given at construction. The
 * opcode table is built once per instance on the first loadConstant call and reused afterwards.
 * Any other opcode yields null, so callers must handle non-constant instructions themselves.
 */
package ai.ixnevio.core.parser.asm.analyzer.stack.frame.value;

import static org.objectweb.asm.Opcodes.*;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.util.ValueFactory;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.objectweb.asm.Type;

public class ConstantStackValues {

    /**
     * Maps each opcode to a triple of boxed value, ASM type and type name, and stays null until
     * the first loadConstant call. ACONST_NULL is stored with a null triple, so the lookup below
     * uses containsKey rather than a null check on get.
     */
    private Map<Integer, ImmutableTriple<Object, Type, String>> constantCache;
    private final ClassLoader classLoader;

    public ConstantStackValues(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public StackValue loadConstant(int nextOpCode) {
        // table of constant-pushing opcodes, built on first use
        if (constantCache == null) {
            constantCache = new HashMap<>();
            constantCache.put(ACONST_NULL, null);
            constantCache.put(ICONST_M1, new ImmutableTriple<>(-1, Type.INT_TYPE, "int"));
            constantCache.put(ICONST_0, new ImmutableTriple<>(0, Type.INT_TYPE, "int"));
            constantCache.put(ICONST_1, new ImmutableTriple<>(1, Type.INT_TYPE, "int"));
            constantCache.put(ICONST_2, new ImmutableTriple<>(2, Type.INT_TYPE, "int"));
            constantCache.put(ICONST_3, new ImmutableTriple<>(3, Type.INT_TYPE, "int"));
            constantCache.put(ICONST_4, new ImmutableTriple<>(4, Type.INT_TYPE, "int"));
            constantCache.put(ICONST_5, new ImmutableTriple<>(5, Type.INT_TYPE, "int"));
            constantCache.put(LCONST_0, new ImmutableTriple<>(0L, Type.LONG_TYPE, "long"));
            constantCache.put(LCONST_1, new ImmutableTriple<>(1L, Type.LONG_TYPE, "long"));
            constantCache.put(FCONST_0, new ImmutableTriple<>(0.0f, Type.FLOAT_TYPE, "float"));
            constantCache.put(FCONST_1, new ImmutableTriple<>(1.0f, Type.FLOAT_TYPE, "float"));
            constantCache.put(FCONST_2, new ImmutableTriple<>(2.0f, Type.FLOAT_TYPE, "float"));
            constantCache.put(DCONST_0, new ImmutableTriple<>(0.0D, Type.DOUBLE_TYPE, "double"));
            constantCache.put(DCONST_1, new ImmutableTriple<>(1.0D, Type.DOUBLE_TYPE, "double"));
        }

        // For example, ICONST_M1 finds (-1, INT_TYPE, "int") and yields a StackValue typed int
        // with class type "int" and no generic type or reference.
        if (constantCache.containsKey(nextOpCode)) {
            ImmutableTriple<Object, Type, String> constant = constantCache.get(nextOpCode);
            if (constant == null) {
                // The null constant gets no type or names, only a NULL-kind Value, so
                // StackValue.equals treats it as equal to any other untyped StackValue.
                return new StackValue(null, null, null, null, new Value(IxnevioType.NULL));
            }
            Value value = new ValueFactory(classLoader).createBasicValue(constant.getRight(), constant.getLeft());
            return new StackValue(constant.getMiddle(), constant.getRight(), null, null, value);
        }
        return null;
    }
}

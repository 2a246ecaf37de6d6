/*
 * Dispatches each simulated bytecode instruction to a handler chosen by a string key. A static
 * map, filled once when the class is initialised, maps instruction-class simple names to one
 * shared handler instance each; for conditional jumps the key is the simple name followed by the
 * JVM opcode. handle looks up the string that the instruction's getSimpleName returns and passes
 * the execution state, the class loader and the instruction to the matching handler. When no key
 * matches, a single default handler is used instead. Every call shares the same handler instances,
 * so any data a handler kept in its own fields would be seen by all later instructions.
 */
package ai.ixnevio.core.parser.asm.instruction.util;

import ai.ixnevio.core.parser.MethodExecutionState;
import ai.ixnevio.core.parser.asm.instruction.ArithmeticInstruction;
import ai.ixnevio.core.parser.asm.instruction.ArrayLengthInstruction;
import ai.ixnevio.core.parser.asm.instruction.ArrayLoadInstruction;
import ai.ixnevio.core.parser.asm.instruction.ArrayNewInstruction;
import ai.ixnevio.core.parser.asm.instruction.ArrayStoreInstruction;
import ai.ixnevio.core.parser.asm.instruction.BitwiseInstruction;
import ai.ixnevio.core.parser.asm.instruction.CheckCastInstruction;
import ai.ixnevio.core.parser.asm.instruction.CompareNumbersInstruction;
import ai.ixnevio.core.parser.asm.instruction.ConversionInstruction;
import ai.ixnevio.core.parser.asm.instruction.GetFieldInstruction;
import ai.ixnevio.core.parser.asm.instruction.GetStaticFinalFieldInstruction;
import ai.ixnevio.core.parser.asm.instruction.GotoInstruction;
import ai.ixnevio.core.parser.asm.instruction.IConstInstruction;
import ai.ixnevio.core.parser.asm.instruction.IIncInstruction;
import ai.ixnevio.core.parser.asm.instruction.IfInstruction;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.parser.asm.instruction.InstanceOfInstruction;
import ai.ixnevio.core.parser.asm.instruction.LoadInstruction;
import ai.ixnevio.core.parser.asm.instruction.LookupSwitchInstruction;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstructionConstructor;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstructionField;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstructionInternalMethod;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstructionLocalVariable;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstructionTransitive;
import ai.ixnevio.core.parser.asm.instruction.NegInstruction;
import ai.ixnevio.core.parser.asm.instruction.RemInstruction;
import ai.ixnevio.core.parser.asm.instruction.ReturnInstruction;
import ai.ixnevio.core.parser.asm.instruction.StaticCallInstruction;
import ai.ixnevio.core.parser.asm.instruction.StoreInstruction;
import ai.ixnevio.core.parser.asm.instruction.StringConcatenationInstruction;
import ai.ixnevio.core.parser.asm.instruction.ThrowInstruction;
import ai.ixnevio.core.parser.asm.instruction.VoidReturnInstruction;
import ai.ixnevio.core.parser.asm.instruction.handler.ArithmeticInstructionHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.ArrayCreationInstructionHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.ArrayLengthInstructionHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.ArrayLoadInstructionHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.ArrayStoreInstructionHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.BitwiseInstructionHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.CheckCastInstructionHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.ConversionInstructionHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.CopyValueHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.DefaultInstructionHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.FieldLoadHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.IfGreaterEqualZeroHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.IfGreaterZeroHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.IfLessOrEqualZeroHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.IfLessThanZeroHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.IfNonZeroHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.IfNotEqualHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.IfNotNullHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.IfNullHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.IfZeroBranchHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.IncrementHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.InstanceOfHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.InstructionHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.IntEqualsBranchHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.InvokeDynamicStringConcatHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.LocalStoreHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.LocalVariableCallInstructionHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.LongGreaterBranchHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.LongGreaterEqualBranchHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.LongLessBranchHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.LongLessEqualBranchHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.LookupSwitchHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.MethodCallHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.MethodCallInstructionHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.NegationInstructionHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.NewInstanceHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.NumberOperationInstructionHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.ObjectEqualsBranchHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.ObjectNotEqualsBranchHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.PutFieldInstructionHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.RemainderInstructionHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.ReturnInstructionHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.StackResetHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.StaticCallInstructionHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.StaticFieldLoadHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.ThrowInstructionHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.TransitiveCallInstructionHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.VoidReturnInstructionHandler;

import java.util.HashMap;
import java.util.Map;

public final class InstructionHandlerFactory {

    /**
     * The map is written only in the static block below and only read afterwards. It has to stay
     * declared above that block, because static initialisers run in textual order and the block
     * uses it.
     */
    private static final Map<String, InstructionHandler> handlers = new HashMap<>();

    static {
        // Keys are Class.getSimpleName() values. Renaming one of these instruction classes changes
        // its key, and an instruction whose getSimpleName() no longer matches any key falls
        // through to the default handler without any error.
        handlers.put(MethodCallInstructionField.class.getSimpleName(), new MethodCallHandler());
        handlers.put(StoreInstruction.class.getSimpleName(), new PutFieldInstructionHandler());
        // A StoreInstruction or LoadInstruction reaches one handler no matter which local or field
        // it targets.
        handlers.put(LoadInstruction.class.getSimpleName(), new CopyValueHandler());

        // Conditional jumps are keyed by their JVM opcode.
        handlers.put(IfInstruction.class.getSimpleName() + "198", new IfNullHandler());
        // 198 and 199 are the opcodes ifnull and ifnonnull. Each key is a plain concatenation such
        // as "IfInstruction198", so an if-instruction reaches these entries only when its
        // getSimpleName() returns the class name followed by the decimal opcode.
        handlers.put(IfInstruction.class.getSimpleName() + "199", new IfNotNullHandler());

        // 153 to 158 are the opcodes that compare one int with zero: ifeq, ifne, iflt, ifge, ifgt
        // and ifle, in that order.
        handlers.put(IfInstruction.class.getSimpleName() + "153", new IfZeroBranchHandler());
        handlers.put(IfInstruction.class.getSimpleName() + "154", new IfNonZeroHandler());
        handlers.put(IfInstruction.class.getSimpleName() + "155", new IfLessThanZeroHandler());
        handlers.put(IfInstruction.class.getSimpleName() + "156", new IfGreaterEqualZeroHandler());
        handlers.put(IfInstruction.class.getSimpleName() + "157", new IfGreaterZeroHandler());
        handlers.put(IfInstruction.class.getSimpleName() + "158", new IfLessOrEqualZeroHandler());

        // 165 and 166 are if_acmpeq and if_acmpne, which compare two references by identity.
        handlers.put(IfInstruction.class.getSimpleName() + "166", new ObjectNotEqualsBranchHandler());
        handlers.put(IfInstruction.class.getSimpleName() + "165", new ObjectEqualsBranchHandler());

        // 159 and 160 are if_icmpeq and if_icmpne, which compare two ints taken from the stack.
        handlers.put(IfInstruction.class.getSimpleName() + "160", new IfNotEqualHandler());
        handlers.put(IfInstruction.class.getSimpleName() + "159", new IntEqualsBranchHandler());

        // 161 to 164 are if_icmplt, if_icmpge, if_icmpgt and if_icmple. Keys exist only for the
        // opcodes 153 to 166, 198 and 199, so an if-instruction named with any other opcode finds
        // no entry and is passed to the default handler.
        handlers.put(IfInstruction.class.getSimpleName() + "161", new LongLessBranchHandler());
        handlers.put(IfInstruction.class.getSimpleName() + "162", new LongGreaterEqualBranchHandler());
        handlers.put(IfInstruction.class.getSimpleName() + "163", new LongGreaterBranchHandler());
        handlers.put(IfInstruction.class.getSimpleName() + "164", new LongLessEqualBranchHandler());

        // From here on, each instruction class has exactly one entry whatever its opcode. A
        // handler such as the arithmetic one therefore receives every opcode of its instruction
        // class.
        handlers.put(ArithmeticInstruction.class.getSimpleName(), new ArithmeticInstructionHandler());
        handlers.put(IIncInstruction.class.getSimpleName(), new IncrementHandler());
        handlers.put(NegInstruction.class.getSimpleName(), new NegationInstructionHandler());
        handlers.put(RemInstruction.class.getSimpleName(), new RemainderInstructionHandler());
        handlers.put(ConversionInstruction.class.getSimpleName(), new ConversionInstructionHandler());
        handlers.put(BitwiseInstruction.class.getSimpleName(), new BitwiseInstructionHandler());
        handlers.put(CompareNumbersInstruction.class.getSimpleName(), new NumberOperationInstructionHandler());
        handlers.put(InstanceOfInstruction.class.getSimpleName(), new InstanceOfHandler());
        handlers.put(CheckCastInstruction.class.getSimpleName(), new CheckCastInstructionHandler());
        handlers.put(IConstInstruction.class.getSimpleName(), new StackResetHandler());
        handlers.put(ReturnInstruction.class.getSimpleName(), new ReturnInstructionHandler());
        handlers.put(VoidReturnInstruction.class.getSimpleName(), new VoidReturnInstructionHandler());
        handlers.put(MethodCallInstructionLocalVariable.class.getSimpleName(), new LocalVariableCallInstructionHandler());
        handlers.put(MethodCallInstructionTransitive.class.getSimpleName(), new TransitiveCallInstructionHandler());
        handlers.put(MethodCallInstructionConstructor.class.getSimpleName(), new NewInstanceHandler());
        handlers.put(GotoInstruction.class.getSimpleName(), new LocalStoreHandler());
        handlers.put(StaticCallInstruction.class.getSimpleName(), new StaticCallInstructionHandler());
        handlers.put(MethodCallInstructionInternalMethod.class.getSimpleName(), new MethodCallInstructionHandler());

        handlers.put(ThrowInstruction.class.getSimpleName(), new ThrowInstructionHandler());
        handlers.put(LookupSwitchInstruction.class.getSimpleName(), new LookupSwitchHandler());

        // Array length, element load, element store and array creation each go to their own
        // handler.
        handlers.put(ArrayLengthInstruction.class.getSimpleName(), new ArrayLengthInstructionHandler());
        handlers.put(ArrayLoadInstruction.class.getSimpleName(), new ArrayLoadInstructionHandler());
        handlers.put(ArrayStoreInstruction.class.getSimpleName(), new ArrayStoreInstructionHandler());
        handlers.put(ArrayNewInstruction.class.getSimpleName(), new ArrayCreationInstructionHandler());

        handlers.put(StringConcatenationInstruction.class.getSimpleName(), new InvokeDynamicStringConcatHandler());

        // Static-final field reads and instance field reads have separate keys. Because lookup
        // uses the exact name and not the type hierarchy, one instruction class never reaches the
        // other's handler, even if one extends the other.
        handlers.put(GetStaticFinalFieldInstruction.class.getSimpleName(), new StaticFieldLoadHandler());
        handlers.put(GetFieldInstruction.class.getSimpleName(), new FieldLoadHandler());

    }

    /**
     * This field is declared after the static block, which causes no problem: handle can only run
     * after class initialisation has finished, and that initialisation sets this field. The one
     * instance serves every instruction that has no entry in the map.
     */
    private static final DefaultInstructionHandler defaultHandler = new DefaultInstructionHandler();

    public static void handle(final MethodExecutionState state, final ClassLoader classLoader, final Instruction instruction) {

        // HashMap.get accepts a null key and returns null for it, so a null name or an unknown
        // name both end at the default handler. A null instruction, however, throws
        // NullPointerException here.
        InstructionHandler handler = handlers.get(instruction.getSimpleName());

        if (handler == null) {
            handler = defaultHandler;
        }

        // Any exception thrown by the handler propagates unchanged to the caller of handle.
        handler.handle(state, classLoader, instruction);
    }

    /**
     * The constructor throws even when invoked through reflection, so this class only ever serves
     * as a holder of static members.
     */
    private InstructionHandlerFactory() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}

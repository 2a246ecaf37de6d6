/*
 * Routes each Instruction to the handler that updates the method-path building context for it. A
 * static block fills a map from string keys to handler instances once, when the class is loaded.
 * The handle method looks up the key returned by the instruction's getSimpleName in that map and
 * falls back to a shared default handler when no entry matches. Conditional-jump handlers all
 * share the IfInstruction type, so their keys append a numeric suffix to tell the variants apart.
 * The same handler instances are reused for every call, so any state a handler keeps is shared by
 * all callers and contexts.
 */
package ai.ixnevio.core.parser.asm.instruction.util;

import ai.ixnevio.core.parser.MethodPathBuilderContext;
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
import ai.ixnevio.core.parser.asm.instruction.InstanceOfInstruction;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.parser.asm.instruction.LoadInstruction;
import ai.ixnevio.core.parser.asm.instruction.LookupSwitchInstruction;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstructionConstructor;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstructionField;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstructionInternalMethod;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstructionLocalVariable;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstructionStatic;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstructionTransitive;
import ai.ixnevio.core.parser.asm.instruction.NEGInstruction;
import ai.ixnevio.core.parser.asm.instruction.REMInstruction;
import ai.ixnevio.core.parser.asm.instruction.ReturnInstruction;
import ai.ixnevio.core.parser.asm.instruction.StoreInstruction;
import ai.ixnevio.core.parser.asm.instruction.StringConcatenationInstruction;
import ai.ixnevio.core.parser.asm.instruction.ThrowInstruction;
import ai.ixnevio.core.parser.asm.instruction.VoidReturnInstruction;
import ai.ixnevio.core.parser.asm.instruction.handler.ArithmeticInstructionHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.ArrayLengthInstructionHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.ArrayLoadInstructionHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.ArrayNewInstructionHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.ArrayStoreInstructionHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.BitwiseInstructionHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.CheckCastInstructionHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.CompareNumbersInstructionHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.ConversionInstructionHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.DefaultInstructionHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.GetFieldInstructionHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.GetStaticFinalFieldInstructionHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.GotoInstructionHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.IConstInstructionHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.IIncInstructionHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.IfAcmpeqInstructionHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.IfAcmpneInstructionHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.IfEqInstructionHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.IfGeInstructionHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.IfGtInstructionHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.IfIcmpeqInstructionHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.IfIcmpgeInstructionHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.IfIcmpgtInstructionHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.IfIcmpleInstructionHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.IfIcmpltInstructionHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.IfIcmpneInstructionHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.IfLeInstructionHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.IfLtInstructionHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.IfNeInstructionHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.IfNotNullInstructionHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.IfNullInstructionHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.InstanceOfInstructionHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.InstructionHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.LoadInstructionHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.LookupSwitchInstructionHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.MethodCallInstructionConstructorHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.MethodCallInstructionFieldHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.MethodCallInstructionInternalMethodHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.MethodCallInstructionLocalVariableHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.MethodCallInstructionStaticHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.MethodCallInstructionTransitiveHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.NEGInstructionHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.REMInstructionHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.ReturnInstructionHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.StoreInstructionHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.StringConcatenationInstructionHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.ThrowInstructionHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.VoidReturnInstructionHandler;

import java.util.HashMap;
import java.util.Map;

import lombok.experimental.UtilityClass;

/**
 * Lombok's UtilityClass makes the class final and gives it a private constructor that throws, so
 * the class is never instantiated and is used only through the static handle method.
 */
@UtilityClass
public class InstructionHandlerFactory {

    /**
     * Keys must equal what Instruction.getSimpleName returns, or the lookup misses. Entries are
     * added only in the static block below. Because put replaces an existing value, a duplicated
     * key would silently keep only the later handler, so each key must be unique.
     */
    private final static Map<String, InstructionHandler> handlers = new HashMap<>();

    /**
     * Receives every instruction whose key has no entry in the map, so unregistered instruction
     * kinds still reach a handler instead of being dropped silently.
     */
    private final static DefaultInstructionHandler defaultHandler;

    static {
        // Most keys are the bare simple name of the instruction class, for example
        // "StoreInstruction". Renaming an instruction class changes its key here automatically,
        // but the lookup still depends on getSimpleName on the instance producing exactly the same
        // string.
        handlers.put(MethodCallInstructionField.class.getSimpleName(), new MethodCallInstructionFieldHandler());
        handlers.put(StoreInstruction.class.getSimpleName(), new StoreInstructionHandler());
        handlers.put(LoadInstruction.class.getSimpleName(), new LoadInstructionHandler());
        // IfInstruction covers several conditional variants, so each one gets its own key made of
        // the class name plus a numeric suffix, for example "IfInstruction198". An IfInstruction
        // whose getSimpleName yields the bare class name, or an unregistered suffix, has no entry
        // here and goes to the default handler.
        handlers.put(IfInstruction.class.getSimpleName() + "198", new IfNullInstructionHandler());
        handlers.put(IfInstruction.class.getSimpleName() + "199", new IfNotNullInstructionHandler());
        handlers.put(IfInstruction.class.getSimpleName() + "153", new IfEqInstructionHandler());
        handlers.put(IfInstruction.class.getSimpleName() + "154", new IfNeInstructionHandler());
        handlers.put(IfInstruction.class.getSimpleName() + "155", new IfLtInstructionHandler());
        handlers.put(IfInstruction.class.getSimpleName() + "156", new IfGeInstructionHandler());
        handlers.put(IfInstruction.class.getSimpleName() + "157", new IfGtInstructionHandler());
        handlers.put(IfInstruction.class.getSimpleName() + "158", new IfLeInstructionHandler());
        // The order of these registrations does not matter, because every suffix is distinct. They
        // are also not sorted by suffix, so check the full list before adding a new one.
        handlers.put(IfInstruction.class.getSimpleName() + "166", new IfAcmpneInstructionHandler());
        handlers.put(IfInstruction.class.getSimpleName() + "165", new IfAcmpeqInstructionHandler());
        handlers.put(IfInstruction.class.getSimpleName() + "160", new IfIcmpneInstructionHandler());
        handlers.put(IfInstruction.class.getSimpleName() + "159", new IfIcmpeqInstructionHandler());
        handlers.put(IfInstruction.class.getSimpleName() + "161", new IfIcmpltInstructionHandler());
        handlers.put(IfInstruction.class.getSimpleName() + "162", new IfIcmpgeInstructionHandler());
        handlers.put(IfInstruction.class.getSimpleName() + "163", new IfIcmpgtInstructionHandler());
        handlers.put(IfInstruction.class.getSimpleName() + "164", new IfIcmpleInstructionHandler());
        // Arithmetic, negation, remainder, conversion and bitwise instructions are registered
        // separately. Each kind reaches only its own handler and never shares one with another
        // kind.
        handlers.put(ArithmeticInstruction.class.getSimpleName(), new ArithmeticInstructionHandler());
        handlers.put(IIncInstruction.class.getSimpleName(), new IIncInstructionHandler());
        handlers.put(NEGInstruction.class.getSimpleName(), new NEGInstructionHandler());
        handlers.put(REMInstruction.class.getSimpleName(), new REMInstructionHandler());
        handlers.put(ConversionInstruction.class.getSimpleName(), new ConversionInstructionHandler());
        handlers.put(BitwiseInstruction.class.getSimpleName(), new BitwiseInstructionHandler());
        handlers.put(CompareNumbersInstruction.class.getSimpleName(), new CompareNumbersInstructionHandler());
        handlers.put(InstanceOfInstruction.class.getSimpleName(), new InstanceOfInstructionHandler());
        handlers.put(CheckCastInstruction.class.getSimpleName(), new CheckCastInstructionHandler());
        handlers.put(IConstInstruction.class.getSimpleName(), new IConstInstructionHandler());
        handlers.put(ReturnInstruction.class.getSimpleName(), new ReturnInstructionHandler());
        handlers.put(VoidReturnInstruction.class.getSimpleName(), new VoidReturnInstructionHandler());
        // Each of the six MethodCallInstruction classes maps to its own handler. A new call kind
        // needs an entry of its own here, otherwise it silently falls through to the default
        // handler.
        handlers.put(MethodCallInstructionLocalVariable.class.getSimpleName(), new MethodCallInstructionLocalVariableHandler());
        handlers.put(MethodCallInstructionTransitive.class.getSimpleName(), new MethodCallInstructionTransitiveHandler());
        handlers.put(MethodCallInstructionConstructor.class.getSimpleName(), new MethodCallInstructionConstructorHandler());
        handlers.put(GotoInstruction.class.getSimpleName(), new GotoInstructionHandler());
        handlers.put(MethodCallInstructionStatic.class.getSimpleName(), new MethodCallInstructionStaticHandler());
        handlers.put(MethodCallInstructionInternalMethod.class.getSimpleName(), new MethodCallInstructionInternalMethodHandler());
        handlers.put(ThrowInstruction.class.getSimpleName(), new ThrowInstructionHandler());
        // The switch and array instructions are keyed only by class name. All variants of one
        // class therefore share a single handler, unlike the conditional jumps above.
        handlers.put(LookupSwitchInstruction.class.getSimpleName(), new LookupSwitchInstructionHandler());
        handlers.put(ArrayLengthInstruction.class.getSimpleName(), new ArrayLengthInstructionHandler());
        handlers.put(ArrayLoadInstruction.class.getSimpleName(), new ArrayLoadInstructionHandler());
        handlers.put(ArrayStoreInstruction.class.getSimpleName(), new ArrayStoreInstructionHandler());
        handlers.put(ArrayNewInstruction.class.getSimpleName(), new ArrayNewInstructionHandler());
        handlers.put(StringConcatenationInstruction.class.getSimpleName(), new StringConcatenationInstructionHandler());
        handlers.put(GetStaticFinalFieldInstruction.class.getSimpleName(), new GetStaticFinalFieldInstructionHandler());
        handlers.put(GetFieldInstruction.class.getSimpleName(), new GetFieldInstructionHandler());
        // Assigned last, inside the same initializer. As a static final field it must be set
        // exactly once before class initialization ends, which guarantees it is non-null whenever
        // handle runs.
        defaultHandler = new DefaultInstructionHandler();
    }

    /**
     * Handles the given {@link Instruction} by delegating to the appropriate {@link InstructionHandler}
     * and updates the provided {@link MethodPathBuilderContext}.
     *
     * @param _methodPathBuilderContext the context object that tracks the current state during path building.
     * @param instruction               the Instruction object to be handled.
     */
    public static void handle(final MethodPathBuilderContext _methodPathBuilderContext, final Instruction instruction) {
        // A null instruction is ignored and the context is left unchanged. Callers may therefore
        // pass the result of a lookup that found nothing without checking it first.
        if (instruction == null) {
            return;
        }
        // For example, an instruction whose getSimpleName returns "IfInstruction153" gets the
        // IfEqInstructionHandler, while one returning "IfInstruction200" finds no entry and yields
        // null.
        InstructionHandler currentHandler = handlers.get(instruction.getSimpleName());
        if (currentHandler == null) {
            // Unknown keys still reach a handler, so handle never skips a non-null instruction.
            currentHandler = defaultHandler;
        }
        // The context object is passed through as is, and the chosen handler is what updates it.
        // Any exception the handler throws propagates to the caller unchanged.
        currentHandler.handle(_methodPathBuilderContext, instruction);
    }
}

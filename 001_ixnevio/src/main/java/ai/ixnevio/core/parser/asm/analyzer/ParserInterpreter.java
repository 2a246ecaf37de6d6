/*
 * Builds a list of instruction records for one method's bytecode by acting as the ASM interpreter
 * that an analyzer calls back for each simulated instruction. Each callback turns the operand
 * values it receives into StackValue objects, appends an Instruction tagged with line number,
 * label name and bytecode index, and returns the value the instruction pushes. Local slots come
 * from a StackInterpreter, fields from a FieldsAnalyzer, and method calls and jumps from factories
 * that use this object as their StackValueFactory. Because the analyzer can reach an instruction
 * more than once, constants, loads and method calls are looked up by index and reused.
 * getInstructions finally hands out the records sorted by index.
 */
package ai.ixnevio.core.parser.asm.analyzer;

import ai.ixnevio.core.common.util.ClassWrapper;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.MethodInformation;
import ai.ixnevio.core.parser.asm.analyzer.field.FieldsAnalyzer;
import ai.ixnevio.core.parser.asm.analyzer.innerclass.InnerClassAnalyzer;
import ai.ixnevio.core.parser.asm.analyzer.stack.StackInterpreter;
import ai.ixnevio.core.parser.asm.analyzer.stack.StackItemInterpreter;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.FieldStackValue;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.InvokeDynamicStackValue;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValueConstantFactory;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValueFactory;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.VariableStackValue;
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
import ai.ixnevio.core.parser.asm.instruction.IConstInstruction;
import ai.ixnevio.core.parser.asm.instruction.IIncInstruction;
import ai.ixnevio.core.parser.asm.instruction.InstanceOfInstruction;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.parser.asm.instruction.InvokeDynamicInstruction;
import ai.ixnevio.core.parser.asm.instruction.LoadInstruction;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstruction;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstructionInternalMethod;
import ai.ixnevio.core.parser.asm.instruction.NEGInstruction;
import ai.ixnevio.core.parser.asm.instruction.REMInstruction;
import ai.ixnevio.core.parser.asm.instruction.ReturnInstruction;
import ai.ixnevio.core.parser.asm.instruction.StoreInstruction;
import ai.ixnevio.core.parser.asm.instruction.StringConcatenationInstruction;
import ai.ixnevio.core.parser.asm.instruction.ThrowInstruction;
import ai.ixnevio.core.parser.asm.instruction.VoidReturnInstruction;
import ai.ixnevio.core.parser.asm.instruction.data.InstructionInfo;
import ai.ixnevio.core.parser.asm.instruction.util.JumpInstructionFactory;
import ai.ixnevio.core.parser.asm.instruction.util.MethodInstructionFactory;
import ai.ixnevio.core.parser.asm.util.AsmClassUtil;
import ai.ixnevio.core.parser.asm.util.InstNodeUtil;
import ai.ixnevio.core.parser.asm.util.InterpreterUtil;
import ai.ixnevio.core.parser.asm.util.MethodNodeWrapper;
import ai.ixnevio.core.parser.source.ParsedSourceCode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.BasicInterpreter;
import org.objectweb.asm.tree.analysis.BasicValue;

import static ai.ixnevio.core.parser.asm.util.OpcodesUtil.getJumpOpDescription;
import static ai.ixnevio.core.parser.asm.util.OpcodesUtil.isALoadOpcode;
import static ai.ixnevio.core.parser.asm.util.OpcodesUtil.isAStoreOpcode;
import static ai.ixnevio.core.parser.asm.util.OpcodesUtil.isArrayLength;
import static ai.ixnevio.core.parser.asm.util.OpcodesUtil.isCheckCast;
import static ai.ixnevio.core.parser.asm.util.OpcodesUtil.isConstantCode;
import static ai.ixnevio.core.parser.asm.util.OpcodesUtil.isConvertCode;
import static ai.ixnevio.core.parser.asm.util.OpcodesUtil.isGetFieldCode;
import static ai.ixnevio.core.parser.asm.util.OpcodesUtil.isGetStaticFieldCode;
import static ai.ixnevio.core.parser.asm.util.OpcodesUtil.isInstanceOf;
import static ai.ixnevio.core.parser.asm.util.OpcodesUtil.isLoadCode;
import static ai.ixnevio.core.parser.asm.util.OpcodesUtil.isNegationCode;
import static ai.ixnevio.core.parser.asm.util.OpcodesUtil.isNewArray;
import static ai.ixnevio.core.parser.asm.util.OpcodesUtil.isRemainderCode;
import static ai.ixnevio.core.parser.asm.util.OpcodesUtil.isStoreCode;
import static ai.ixnevio.core.parser.asm.util.OpcodesUtil.isThrowCode;

/**
 * Extends BasicInterpreter so the base class still works out the correct type for each opcode,
 * while this subclass swaps the returned values for StackValue objects and records what each
 * instruction did. It also implements StackValueFactory, so the factories it owns create values
 * with the same private-inner-class handling.
 */
@Slf4j
public class ParserInterpreter extends BasicInterpreter implements StackValueFactory {

    /**
     * Per-slot local variable state. getLocalByIndex takes the slot, the bytecode index of the
     * accessing instruction (0 for parameters) and the type, and yields the variable that a store,
     * load or increment works on.
     */
    private final StackInterpreter stack;
    /**
     * Resolves a field by owner, descriptor and name into a FieldStackValue. It is given the
     * object value the field is read from or written to (null for static access) and the current
     * method's name.
     */
    private final FieldsAnalyzer fieldsInterpreter;
    /**
     * Records in the order the analyzer fired its callbacks, which is not bytecode order and may
     * hold more than one record per index. getInstructionByIndex searches it for reuse, and
     * getInstructions returns a sorted copy.
     */
    private final List<Instruction> instructions = new ArrayList<>();
    /**
     * Builds values for opcodes that push a fixed constant; the value is chosen by the opcode
     * alone.
     */
    private final StackValueConstantFactory constantFactory = new StackValueConstantFactory();
    private final MethodNodeWrapper wrapper;
    private final InnerClassAnalyzer innerClassAnalyzer;
    /**
     * Filled by newParameterValue in slot order. The receiver of an instance method is left out.
     */
    @Getter
    private final List<StackValue> parameters = new ArrayList<>();
    /**
     * Receives this object as its StackValueFactory, so the return values of calls go through the
     * same createStackValue rules.
     */
    private final MethodInstructionFactory methodFactory;
    /**
     * Turns conditional jumps and switches into instruction records using the parsed source code.
     * It may return null, and then nothing is recorded.
     */
    private final JumpInstructionFactory jumpFactory;
    /**
     * Internal, slash-separated name, compared directly with field owners and method handle
     * owners. Nested classes are matched by this name followed by a dollar sign.
     */
    private final String classBeingAnalysedInternalName;
    /**
     * Both method lists are handed to the method factory on every call instruction, together with
     * the popped values.
     */
    private final List<MethodInformation> methodsAlreadyAnalysed;
    private final List<MethodNode> methodsBeingAnalyzedCurrentClass;

    public ParserInterpreter(String classBeingAnalysedInternalName,
                             MethodNodeWrapper wrapper,
                             FieldsAnalyzer fieldsInterpreter,
                             InnerClassAnalyzer innerClassAnalyzer,
                             ParsedSourceCode sourceCode,
                             Map<String, String> formalTypesMap,
                             List<MethodInformation> methodsAlreadyAnalysed,
                             List<MethodNode> methodsBeingAnalyzedCurrentClass) {
        // The API level must be passed explicitly, because BasicInterpreter's no-argument
        // constructor throws IllegalStateException when it is invoked from a subclass.
        super(Opcodes.ASM9);
        this.wrapper = wrapper;
        this.innerClassAnalyzer = innerClassAnalyzer;
        this.stack = StackInterpreter.create(wrapper, formalTypesMap);
        this.fieldsInterpreter = fieldsInterpreter;
        this.classBeingAnalysedInternalName = classBeingAnalysedInternalName;
        this.methodFactory = new MethodInstructionFactory(classBeingAnalysedInternalName, wrapper, this, innerClassAnalyzer);
        this.jumpFactory = JumpInstructionFactory.create(wrapper, sourceCode);
        this.methodsAlreadyAnalysed = methodsAlreadyAnalysed;
        this.methodsBeingAnalyzedCurrentClass = methodsBeingAnalyzedCurrentClass;
    }

    /**
     * Returns the method factory's list directly. Its contents depend on the calls that
     * naryOperation has passed to that factory so far.
     */
    public List<MethodCallInstructionInternalMethod> getMethodCallInstructionToInternalMethodList() {
        return this.methodFactory.getMethodCallInstructionToInternalMethodList();
    }

    @Override
    public BasicValue newValue(Type type) {
        log.debug("newValue: {}", type);
        // Void yields null, which the analyzer treats as "no value". A null type is not
        // special-cased and goes to createStackValue like any other type.
        if (type != null && type.getSort() == Type.VOID) {
            return null;
        }
        return createStackValue(type);
    }

    @Override
    public StackValue createStackValue(Type type) {
        // A type that the inner class analyzer reports as a private inner class gets its value
        // from that analyzer; every other type gets a plain StackValue.
        if (innerClassAnalyzer.isPrivateInnerClass(type)) {
            return innerClassAnalyzer.createNewStackValueForPrivateInnerClass(type);
        }
        return new StackValue(type);
    }

    @Override
    public StackValue createStackValue(Type type, String className, String genericType, String reference) {
        // Same branch as the single-argument overload. For a private inner class, the className,
        // genericType and reference arguments are dropped.
        if (innerClassAnalyzer.isPrivateInnerClass(type)) {
            return innerClassAnalyzer.createNewStackValueForPrivateInnerClass(type);
        }
        return new StackValue(type, className, genericType, reference);
    }

    @Override
    public BasicValue newParameterValue(boolean isInstanceMethod, final int local, final Type type) {
        log.debug("newParameterValue: {}", type);
        // Instruction index 0 is used because parameters are set before any instruction runs.
        final StackItemInterpreter stackItem = stack.getLocalByIndex(local, 0, type);
        // Slot 0 of an instance method holds this, so it is excluded from parameters; in a static
        // method every slot is a parameter. Example: instance method m(int a, long b) gets slots 0
        // (this), 1 (a) and 2 (b), and only a and b are added.
        if (!isInstanceMethod || local > 0) {
            parameters.add(stackItem.getParserStackValueVariable());
        }
        return stackItem.getParserStackValueVariable();
    }

    @Override
    public BasicValue newReturnTypeValue(Type type) {
        log.debug("newReturnTypeValue: {}", type);
        // Returning null for void mirrors newValue. A non-void result becomes the expected value
        // the analyzer passes to returnOperation.
        if (type.equals(Type.VOID_TYPE)) {
            return null;
        }
        return createStackValue(type);
    }

    @Override
    public BasicValue newOperation(AbstractInsnNode inst) throws AnalyzerException {
        // The bytecode index ties each record to its instruction, and revisits are matched on it.
        int instructionIndex = InstNodeUtil.extractIndex(wrapper, inst);
        log.debug("newOperation: {} - currentLabel: {} - instructionIndex: {}", InstNodeUtil.description(inst), toString(InstNodeUtil.extractLabel(inst)), instructionIndex);
        // If the analyzer has already passed this instruction, the constant value recorded then is
        // returned. Every visit therefore yields the same object and no second record is added.
        // LDC, BIPUSH and SIPUSH also create IConstInstruction, so they are covered too.
        Instruction instruction = getInstructionByIndex(instructionIndex);
        if (instruction instanceof IConstInstruction constInstruction) {
            return constInstruction.getConstantValue();
        }
        // Opcodes with an implied constant are handled here, before the operand-carrying forms
        // below.
        if (isConstantCode(inst.getOpcode())) {
            StackValue constantValue = constantFactory.create(inst.getOpcode());
            instructions.add(new IConstInstruction(InstNodeUtil.toLineNumber(InstNodeUtil.extractLineNumber(inst)), toString(InstNodeUtil.extractLabel(inst)), instructionIndex, InstNodeUtil.description(inst), constantValue));
            return constantValue;
        }
        // The base class supplies only the type of the loaded constant; the literal itself is
        // attached as the real value.
        if (inst instanceof LdcInsnNode ldcInst) {
            BasicValue value = super.newOperation(inst);
            StackValue stackValue = createStackValue(value.getType());
            Value realValue;
            // For a class literal such as String.class, the type is java.lang.Class and cst holds
            // the referenced Type. The real value therefore names that class, not a value of type
            // Class.
            if (Class.class.getName().equals(stackValue.getClassType())) {
                Type type = (Type) ldcInst.cst;
                realValue = InterpreterUtil.createClassValueForConstant(AsmClassUtil.getClassName(type));
            } else {
                // Other constants, such as numbers and strings, keep cst as the literal, paired
                // with the class name of the loaded type.
                realValue = InterpreterUtil.createBasicValueForConstant(AsmClassUtil.getClassName(value.getType()), ldcInst.cst);
            }
            stackValue.setRealValue(realValue);
            instructions.add(new IConstInstruction(InstNodeUtil.toLineNumber(InstNodeUtil.extractLineNumber(inst)), toString(InstNodeUtil.extractLabel(inst)), instructionIndex, InstNodeUtil.description(inst), stackValue));
            return stackValue;
        }
        // Reached by BIPUSH and SIPUSH here, where the operand is the pushed int itself. Example:
        // BIPUSH 42 gives an int value whose real value is 42.
        if (inst instanceof IntInsnNode intInsnNode) {
            BasicValue value = super.newOperation(inst);
            StackValue stackValue = createStackValue(value.getType());
            Value realValue = InterpreterUtil.createBasicValueForConstant(AsmClassUtil.getClassName(value.getType()), intInsnNode.operand);
            stackValue.setRealValue(realValue);
            instructions.add(new IConstInstruction(InstNodeUtil.toLineNumber(InstNodeUtil.extractLineNumber(inst)), toString(InstNodeUtil.extractLabel(inst)), instructionIndex, InstNodeUtil.description(inst), stackValue));
            return stackValue;
        }

        if (inst instanceof FieldInsnNode fieldInsnNode) { // Reading a static field
            // The field is resolved with no object value, because a static read has no receiver.
            FieldStackValue fieldStackValue = getParserStackValueField(fieldInsnNode, null);
            String ownerClassName = AsmClassUtil.obtainClassNameFromInternalType(fieldInsnNode.owner);
            // Only a static final field is recorded, with its real value cleared. A non-final
            // static read returns the field value without adding any record.
            if (isGetStaticFieldCode(fieldInsnNode.getOpcode())) {
                if (ClassWrapper.isFinalMember(ownerClassName, fieldInsnNode.name)) {
                    fieldStackValue.setRealValue(null);
                    instructions.add(new GetStaticFinalFieldInstruction(InstNodeUtil.toLineNumber(InstNodeUtil.extractLineNumber(fieldInsnNode)), toString(InstNodeUtil.extractLabel(fieldInsnNode)),
                            instructionIndex, InstNodeUtil.description(inst), ownerClassName, fieldInsnNode.name, fieldStackValue));
                }
            }
            return fieldStackValue;
        }

        // Anything not matched above keeps the base-class result.
        return super.newOperation(inst);
    }

    /**
     * Shared by static reads (value null) and instance reads (value is the object read from); the
     * current method's name is passed along to the fields analyzer.
     */
    private FieldStackValue getParserStackValueField(FieldInsnNode fieldInsnNode, StackValue value) {
        log.debug("fieldUnaryOperation: {} - fieldName: {}", InstNodeUtil.description(fieldInsnNode), fieldInsnNode.name);
        return fieldsInterpreter.getField(fieldInsnNode.owner, fieldInsnNode.desc, fieldInsnNode.name, value, wrapper.getMethod().name);
    }

    @Override
    public BasicValue copyOperation(AbstractInsnNode inst, BasicValue value) {
        // Called for loads, stores and stack-shuffling opcodes such as DUP and SWAP. Only
        // VarInsnNode, meaning loads and stores, gets special handling.
        String currentLabel = toString(InstNodeUtil.extractLabel(inst));
        int instructionIndex = InstNodeUtil.extractIndex(wrapper, inst);
        log.debug("copyOperation: {} - currentLabel: {} - instructionIndex: {}", InstNodeUtil.description(inst), currentLabel, instructionIndex);
        if (inst instanceof VarInsnNode varInst) {
            StackValue parserStackValue = (StackValue) value;
            // The slot variable is looked up with the current index and the type of the value
            // being moved.
            StackItemInterpreter stackItem = stack.getLocalByIndex(varInst.var, instructionIndex, parserStackValue.getType());
            VariableStackValue parserStackValueVariable = stackItem.getParserStackValueVariable();
            if (isStoreCode(inst.getOpcode())) {
                // A store links the stored value to the slot's variable and returns the variable
                // itself. The frame's local then holds the variable rather than the raw value.
                parserStackValueVariable.setInvokeDynamicStackValue(parserStackValue);
                instructions.add(new StoreInstruction(InstNodeUtil.toLineNumber(InstNodeUtil.extractLineNumber(inst)), currentLabel, instructionIndex, InstNodeUtil.description(inst), parserStackValueVariable, parserStackValue));
                return parserStackValueVariable;
            }
            if (isLoadCode(inst.getOpcode())) {
                // On a revisit, the copy made the first time is returned. This keeps one
                // LoadInstruction and one pushed value object per load instruction.
                Instruction instruction = getInstructionByIndex(instructionIndex);
                if (instruction instanceof LoadInstruction loadInstruction) {
                    return loadInstruction.getCopy();
                } else {
                    // A load pushes a copy of the variable, not the variable itself, so the
                    // LoadInstruction can refer to the slot variable and the pushed copy
                    // separately.
                    VariableStackValue copy = parserStackValueVariable.copy();
                    instructions.add(new LoadInstruction(InstNodeUtil.toLineNumber(InstNodeUtil.extractLineNumber(inst)), currentLabel, instructionIndex, InstNodeUtil.description(inst), parserStackValueVariable, copy));
                    return copy;
                }
            }
        }
        // Stack shuffles return the same object. For example, both stack entries after DUP are one
        // value, and anything later attached to one is seen through the other.
        return value;
    }

    @Override
    public BasicValue unaryOperation(AbstractInsnNode inst, BasicValue value) throws AnalyzerException {
        String currentLabel = toString(InstNodeUtil.extractLabel(inst));
        int instructionIndex = InstNodeUtil.extractIndex(wrapper, inst);
        log.debug("unaryOperation: {} - currentLabel: {} - instructionIndex: {}", InstNodeUtil.description(inst), currentLabel, instructionIndex);

        // GETFIELD pops the object and pushes the field. PUTSTATIC is the other single-operand
        // field opcode and goes to putField with no object.
        if (inst instanceof FieldInsnNode fieldInsnNode) {
            if (isGetFieldCode(inst.getOpcode())) {
                FieldStackValue fieldStackValue = getParserStackValueField(fieldInsnNode, (StackValue) value);
                String className = AsmClassUtil.obtainClassNameFromInternalType(fieldInsnNode.owner);
                // A public external field is public according to ClassWrapper and owned neither by
                // the analysed class nor by a class nested in it. Example: when analysing com/x/A,
                // a public field of com/x/A$Inner is not external, while a public field of com/x/B
                // is.
                boolean publicMemberFromExternalClass = ClassWrapper.isPublicMember(className, fieldInsnNode.name) &&
                        !fieldInsnNode.owner.equals(this.classBeingAnalysedInternalName) &&
                        !fieldInsnNode.owner.startsWith(this.classBeingAnalysedInternalName + "$");
                // Any real value the field value holds is cleared before the read is recorded.
                fieldStackValue.setRealValue(null);
                instructions.add(new GetFieldInstruction(InstNodeUtil.toLineNumber(InstNodeUtil.extractLineNumber(fieldInsnNode)), toString(InstNodeUtil.extractLabel(fieldInsnNode)), instructionIndex,
                        InstNodeUtil.description(inst), fieldStackValue, publicMemberFromExternalClass));
                return fieldStackValue;
            } else {
                putField(fieldInsnNode, null, (StackValue) value);
                // Null, because PUTSTATIC pushes nothing.
                return null;
            }
        }

        // Single-operand jumps such as IFEQ and IFNULL test the popped value. The null return
        // means nothing is pushed, and a null from the factory means nothing is recorded.
        if (inst instanceof JumpInsnNode jumpInst) {
            log.debug("jumpUnaryOperation: {} - labelToGo: {}", getJumpOpDescription(inst.getOpcode()), wrapper.getLabelName(jumpInst.label));
            Instruction instruction = jumpFactory.createJumpInstruction(inst, (StackValue) value);
            if (instruction != null) {
                instructions.add(instruction);
            }
            return null;
        }
        // Table switches use the factory's TableSwitchInsnNode overload of the same method name as
        // lookup switches; the popped value is the switch key.
        if (inst instanceof TableSwitchInsnNode tableSwitchInsnNode) {
            log.debug("TableSwitchInstNode - quantityOfLabels: {}", tableSwitchInsnNode.labels.size());
            Instruction instruction = jumpFactory.createLookupSwitchInstruction(tableSwitchInsnNode, (StackValue) value);
            if (instruction != null) {
                instructions.add(instruction);
            }
            return null;
        }
        // Lookup switches likewise pass the key value and push nothing.
        if (inst instanceof LookupSwitchInsnNode lookupSwitchInsnNode) {
            log.debug("LookupSwitchInstNode - quantityOfLabels: {}", lookupSwitchInsnNode.labels.size());
            Instruction instruction = jumpFactory.createLookupSwitchInstruction(lookupSwitchInsnNode, (StackValue) value);
            if (instruction != null) {
                instructions.add(instruction);
            }
            return null;
        }

        // IINC changes a local in place, so the record points at the slot variable and the
        // constant increment (i++ has incr 1, i -= 3 has incr -3). The variable is returned as the
        // slot's new value.
        if (inst instanceof IincInsnNode iincInsnNode) {
            StackValue parserStackValue = (StackValue) value;
            StackItemInterpreter stackItem = stack.getLocalByIndex(iincInsnNode.var, instructionIndex, parserStackValue.getType());
            VariableStackValue parserStackValueVariable = stackItem.getParserStackValueVariable();
            instructions.add(new IIncInstruction(InstNodeUtil.toLineNumber(InstNodeUtil.extractLineNumber(inst)), currentLabel, instructionIndex, InstNodeUtil.description(inst), parserStackValueVariable, iincInsnNode.incr));
            return parserStackValueVariable;
        }

        // FNEG and DNEG are flagged as floating point, while INEG and LNEG are not. The base call
        // only provides the result type.
        if (isNegationCode(inst.getOpcode())) {
            InsnNode insnNode = (InsnNode) inst;
            boolean isFloatingPoint = List.of(Opcodes.FNEG, Opcodes.DNEG).contains(insnNode.getOpcode());
            BasicValue basicValue = super.unaryOperation(insnNode, value);
            StackValue resultValue = createStackValue(basicValue.getType());
            instructions.add(new NEGInstruction(new InstructionInfo(
                    InstNodeUtil.toLineNumber(InstNodeUtil.extractLineNumber(insnNode)),
                    currentLabel,
                    instructionIndex,
                    InstNodeUtil.description(insnNode)
            ), (StackValue) value, isFloatingPoint, resultValue));
            return resultValue;
        }

        // ATHROW pops the exception value and pushes nothing, hence the null return.
        if (isThrowCode(inst.getOpcode())) {
            StackValue stackValue = (StackValue) value;
            // Throw Exception is an Unary instruction.
            instructions.add(new ThrowInstruction(InstNodeUtil.toLineNumber(InstNodeUtil.extractLineNumber(inst)), currentLabel, instructionIndex, InstNodeUtil.description(inst), stackValue));
            return null;
        }

        // The base class types I2B, I2C and I2S as int, so the helper narrows them to byte, char
        // and short before the result value is built. The record links the source value to the
        // result.
        if (isConvertCode(inst.getOpcode())) {
            InsnNode insnNode = (InsnNode) inst;
            BasicValue basicValue = super.unaryOperation(insnNode, value);
            basicValue = getBasicValueReturnForConvert(inst, basicValue);
            StackValue resultValue = createStackValue(basicValue.getType());
            instructions.add(new ConversionInstruction(new InstructionInfo(
                    InstNodeUtil.toLineNumber(InstNodeUtil.extractLineNumber(insnNode)),
                    currentLabel,
                    instructionIndex,
                    InstNodeUtil.description(insnNode)
            ), (StackValue) value, resultValue));
            return resultValue;
        }

        // ARRAYLENGTH pops the array and pushes an int length, and both are kept in the record.
        if (isArrayLength(inst.getOpcode())) {
            BasicValue basicValue = super.unaryOperation(inst, value);
            StackValue parserStackValue = (StackValue) value;
            StackValue arrayLengthValue = createStackValue(basicValue.getType());
            instructions.add(new ArrayLengthInstruction(new InstructionInfo(
                    InstNodeUtil.toLineNumber(InstNodeUtil.extractLineNumber(inst)),
                    currentLabel,
                    instructionIndex,
                    InstNodeUtil.description(inst)
            ), parserStackValue, arrayLengthValue));
            return arrayLengthValue;
        }

        // NEWARRAY and ANEWARRAY pop the element count. The record holds the new array value and
        // that count.
        if (isNewArray(inst.getOpcode())) {
            BasicValue basicValue = super.unaryOperation(inst, value);
            StackValue newParserStackValue = createStackValue(basicValue.getType());

            instructions.add(new ArrayNewInstruction(new InstructionInfo(
                    InstNodeUtil.toLineNumber(InstNodeUtil.extractLineNumber(inst)),
                    currentLabel,
                    instructionIndex,
                    InstNodeUtil.description(inst)
            ), newParserStackValue, (StackValue) value));
            return newParserStackValue;
        }

        // CHECKCAST produces a new value of the target type instead of retyping the original, and
        // the record links the two values.
        if (isCheckCast(inst.getOpcode())) {
            BasicValue basicValue = super.unaryOperation(inst, value);
            StackValue checkedStackValue = createStackValue(basicValue.getType());
            StackValue originalStackValue = (StackValue) value;
            instructions.add(new CheckCastInstruction(new InstructionInfo(
                    InstNodeUtil.toLineNumber(InstNodeUtil.extractLineNumber(inst)),
                    currentLabel,
                    instructionIndex,
                    InstNodeUtil.description(inst)
            ), originalStackValue, checkedStackValue));
            return checkedStackValue;
        }

        // INSTANCEOF pushes an int result. The tested type comes from the instruction's descriptor
        // and is stored as the class name AsmClassUtil derives from it.
        if (isInstanceOf(inst.getOpcode())) {
            BasicValue basicValue = super.unaryOperation(inst, value);
            StackValue newParserStackValue = createStackValue(basicValue.getType());
            TypeInsnNode typeInsnNode = (TypeInsnNode) inst;
            Type type = Type.getObjectType(typeInsnNode.desc);

            instructions.add(new InstanceOfInstruction(new InstructionInfo(
                    InstNodeUtil.toLineNumber(InstNodeUtil.extractLineNumber(inst)),
                    currentLabel,
                    instructionIndex,
                    InstNodeUtil.description(inst)
            ), (StackValue) value, AsmClassUtil.getClassName(type), newParserStackValue));
            return newParserStackValue;
        }

        // Any other unary opcode gets a fresh StackValue of the base-class result type, or null
        // when the opcode pushes nothing, as for MONITORENTER.
        BasicValue basicValue = super.unaryOperation(inst, value);
        return basicValue != null ? createStackValue(basicValue.getType()) : null;
    }

    /**
     * Only the three int-narrowing conversions are changed. Every other opcode returns the
     * base-class value untouched; for example, I2L stays long.
     */
    private static BasicValue getBasicValueReturnForConvert(AbstractInsnNode inst, BasicValue basicValue) {
        switch (inst.getOpcode()) {
            case Opcodes.I2B:
                basicValue = new BasicValue(Type.BYTE_TYPE);
                break;
            case Opcodes.I2C:
                basicValue = new BasicValue(Type.CHAR_TYPE);
                break;
            case Opcodes.I2S:
                basicValue = new BasicValue(Type.SHORT_TYPE);
                break;
            default:
        }
        return basicValue;
    }

    @Override
    public BasicValue binaryOperation(AbstractInsnNode inst, BasicValue value1, BasicValue value2) throws AnalyzerException {
        String currentLabel = toString(InstNodeUtil.extractLabel(inst));
        int instructionIndex = InstNodeUtil.extractIndex(wrapper, inst);
        log.debug("binaryOperation: {} - currentLabel: {} - instructionIndex: {}", InstNodeUtil.description(inst), toString(InstNodeUtil.extractLabel(inst)), instructionIndex);
        // Two-operand jumps such as IF_ICMPLT and IF_ACMPEQ compare value1 with value2. As with
        // single-operand jumps, a null from the factory records nothing, and nothing is pushed.
        if (inst instanceof JumpInsnNode jumpInst) {
            log.debug("jumpBinaryOperation: {} - labelToGo: {} - currentLabel: {}",
                    getJumpOpDescription(inst.getOpcode()), wrapper.getLabelName(jumpInst.label), toString(InstNodeUtil.extractLabel(inst)));
            Instruction instruction = jumpFactory.createJumpInstruction(inst, (StackValue) value1, (StackValue) value2);
            if (instruction != null) {
                instructions.add(instruction);
            }
            return null;
        }

        // PUTFIELD pops the object (value1) and the value to store (value2).
        if (inst instanceof FieldInsnNode fieldInsnNode) {
            putField(fieldInsnNode, (StackValue) value1, (StackValue) value2);
            return null;
        }

        // FREM and DREM are flagged as floating point, while IREM and LREM are not. value1 is the
        // dividend and value2 the divisor.
        if (isRemainderCode(inst.getOpcode())) {
            InsnNode insnNode = (InsnNode) inst;
            boolean isFloatingPoint = List.of(Opcodes.FREM, Opcodes.DREM).contains(insnNode.getOpcode());
            BasicValue value = super.binaryOperation(insnNode, value1, value2);
            StackValue resultValue = createStackValue(value.getType());
            instructions.add(new REMInstruction(new InstructionInfo(
                    InstNodeUtil.toLineNumber(InstNodeUtil.extractLineNumber(insnNode)),
                    currentLabel,
                    instructionIndex,
                    InstNodeUtil.description(insnNode)
            ), isFloatingPoint, (StackValue) value1, (StackValue) value2, resultValue));
            return resultValue;
        }

        // Array element loads pop the array (value1) and the index (value2). The element gets a
        // fresh value of the base-class type.
        if (isALoadOpcode(inst.getOpcode())) {
            BasicValue basicValue = super.binaryOperation(inst, value1, value2);
            StackValue arrayItemReturned = createStackValue(basicValue.getType());
            instructions.add(new ArrayLoadInstruction(new InstructionInfo(
                    InstNodeUtil.toLineNumber(InstNodeUtil.extractLineNumber(inst)),
                    currentLabel,
                    instructionIndex,
                    InstNodeUtil.description(inst)
            ), (StackValue) value1, (StackValue) value2, arrayItemReturned));
            return arrayItemReturned;
        }

        // Each case picks the operation kind. The floating flag is set only for float and double
        // opcodes, so int and long share false.
        if (inst instanceof InsnNode insnNode) {
            switch (insnNode.getOpcode()) {
                // Takes two integers or two longs, adds them, and pushes the result onto the stack
                case Opcodes.IADD, Opcodes.LADD:
                    return createArithmeticResult(inst, currentLabel, value1, value2, ArithmeticInstruction.Type.ADD, false);
                case Opcodes.FADD, Opcodes.DADD:
                    return createArithmeticResult(inst, currentLabel, value1, value2, ArithmeticInstruction.Type.ADD, true);

                // Takes two integers or two longs, subtracts them, and pushes the result onto the stack
                case Opcodes.ISUB, Opcodes.LSUB:
                    return createArithmeticResult(inst, currentLabel, value1, value2, ArithmeticInstruction.Type.SUBTRACT, false);
                case Opcodes.FSUB, Opcodes.DSUB:
                    return createArithmeticResult(inst, currentLabel, value1, value2, ArithmeticInstruction.Type.SUBTRACT, true);

                // Takes two integers or two longs, multiplies them, and pushes the result onto the stack
                case Opcodes.IMUL, Opcodes.LMUL:
                    return createArithmeticResult(inst, currentLabel, value1, value2, ArithmeticInstruction.Type.MULTIPLY, false);
                case Opcodes.FMUL, Opcodes.DMUL:
                    return createArithmeticResult(inst, currentLabel, value1, value2, ArithmeticInstruction.Type.MULTIPLY, true);

                // Takes two integers or two longs, divides them, and pushes the result onto the stack
                case Opcodes.IDIV, Opcodes.LDIV:
                    return createArithmeticResult(inst, currentLabel, value1, value2, ArithmeticInstruction.Type.DIVIDE, false);
                case Opcodes.FDIV, Opcodes.DDIV:
                    return createArithmeticResult(inst, currentLabel, value1, value2, ArithmeticInstruction.Type.DIVIDE, true);

                // Shifts the first integer / long left by the low 5 or 6 bits of the second, and pushes the result onto the stack
                case Opcodes.ISHL, Opcodes.LSHL:
                    return createBitwiseResult(inst, currentLabel, value1, value2, BitwiseInstruction.Type.LEFT_SHIFT);

                // Signed shifts the first integer / long right by the low 5 or 6 bits of the second, and pushes the result onto the stack
                case Opcodes.ISHR, Opcodes.LSHR:
                    return createBitwiseResult(inst, currentLabel, value1, value2, BitwiseInstruction.Type.RIGHT_SHIFT);

                // Unsigned shifts the first integer / long right by the low 5 or 6 bits of the second, and pushes the result onto the stack
                case Opcodes.IUSHR, Opcodes.LUSHR:
                    return createBitwiseResult(inst, currentLabel, value1, value2, BitwiseInstruction.Type.U_RIGHT_SHIFT);

                // Takes two integers or two longs, binary ANDs them, and pushes the result onto the stack
                case Opcodes.IAND, Opcodes.LAND:
                    return createBitwiseResult(inst, currentLabel, value1, value2, BitwiseInstruction.Type.AND);

                // Takes two integers or two longs, binary ORs them, and pushes the result onto the stack
                case Opcodes.IOR, Opcodes.LOR:
                    return createBitwiseResult(inst, currentLabel, value1, value2, BitwiseInstruction.Type.OR);

                case Opcodes.IXOR, Opcodes.LXOR:
                    return createBitwiseResult(inst, currentLabel, value1, value2, BitwiseInstruction.Type.XOR);

                // LCMP compares two longs, while the float and double compare opcodes are marked
                // floating point. Each pushes an int of -1, 0 or 1.
                case Opcodes.LCMP:
                    return createCompareResult(inst, currentLabel, value1, value2, false);

                case Opcodes.FCMPL, Opcodes.FCMPG, Opcodes.DCMPL, Opcodes.DCMPG:
                    return createCompareResult(inst, currentLabel, value1, value2, true);
            }
        }

        // Opcodes not matched above fall back to a fresh value of the base-class result type, or
        // null if there is none.
        BasicValue value = super.binaryOperation(inst, value1, value2);
        return value != null ? createStackValue(value.getType()) : null;
    }

    /**
     * Shared shape of the three helpers: the base class yields the result type, a new StackValue
     * of that type is created, and a record links both operands to the result.
     */
    private StackValue createCompareResult(AbstractInsnNode instNode, String currentLabel, BasicValue value1, BasicValue value2, boolean isFloatingPoint) throws AnalyzerException {
        int instructionIndex = InstNodeUtil.extractIndex(wrapper, instNode);
        BasicValue value = super.binaryOperation(instNode, value1, value2);
        StackValue resultValue = createStackValue(value.getType());
        instructions.add(new CompareNumbersInstruction(new InstructionInfo(
                InstNodeUtil.toLineNumber(InstNodeUtil.extractLineNumber(instNode)),
                currentLabel,
                instructionIndex,
                InstNodeUtil.description(instNode)
        ), isFloatingPoint, (StackValue) value1, (StackValue) value2, resultValue));
        return resultValue;
    }

    /**
     * isFloatingPoint is all that separates, for instance, an IADD record from an FADD record; the
     * operation kind is the same.
     */
    private StackValue createArithmeticResult(AbstractInsnNode instNode, String currentLabel, BasicValue value1, BasicValue value2,
                                              ArithmeticInstruction.Type arithmeticType, boolean isFloatingPoint) throws AnalyzerException {
        int instructionIndex = InstNodeUtil.extractIndex(wrapper, instNode);
        BasicValue value = super.binaryOperation(instNode, value1, value2);
        StackValue resultValue = createStackValue(value.getType());
        instructions.add(new ArithmeticInstruction(new InstructionInfo(
                InstNodeUtil.toLineNumber(InstNodeUtil.extractLineNumber(instNode)),
                currentLabel,
                instructionIndex,
                InstNodeUtil.description(instNode)
        ), arithmeticType, isFloatingPoint, (StackValue) value1, (StackValue) value2, resultValue));
        return resultValue;
    }

    /**
     * No floating flag is passed, because shifts and logical operations only exist for int and
     * long.
     */
    private StackValue createBitwiseResult(AbstractInsnNode instNode, String currentLabel, BasicValue value1, BasicValue value2, BitwiseInstruction.Type bitwiseType) throws AnalyzerException {
        int instructionIndex = InstNodeUtil.extractIndex(wrapper, instNode);
        BasicValue value = super.binaryOperation(instNode, value1, value2);
        StackValue resultValue = createStackValue(value.getType());
        instructions.add(new BitwiseInstruction(new InstructionInfo(
                InstNodeUtil.toLineNumber(InstNodeUtil.extractLineNumber(instNode)),
                currentLabel,
                instructionIndex,
                InstNodeUtil.description(instNode)
        ), bitwiseType, (StackValue) value1, (StackValue) value2, resultValue));
        return resultValue;
    }

    /**
     * Linear search that returns the first record with this bytecode index, or null if there is
     * none. Callers use it to detect that the analyzer is revisiting an instruction.
     */
    private Instruction getInstructionByIndex(int instructionIndex) {
        return instructions.stream().filter(i -> i.getIndex() == instructionIndex).findFirst().orElse(null);
    }

    /**
     * value1 is the object written to, which is null for PUTSTATIC, and value2 is the value
     * stored.
     */
    private void putField(FieldInsnNode fieldInsnNode, StackValue value1, StackValue value2) {
        int instructionIndex = InstNodeUtil.extractIndex(wrapper, fieldInsnNode);
        log.debug("fieldBinaryOperation: {} - fieldName: {} - currentLabel: {} - instructionIndex: {}",
                InstNodeUtil.description(fieldInsnNode), fieldInsnNode.name, toString(InstNodeUtil.extractLabel(fieldInsnNode)), instructionIndex);
        FieldStackValue parserStackValueField = fieldsInterpreter.getField(fieldInsnNode.owner, fieldInsnNode.desc, fieldInsnNode.name, value1, wrapper.getMethod().name);
        // The stored value is linked to the field value. A StoreInstruction records the field as
        // its target, the same record type used for local stores.
        parserStackValueField.setInvokeDynamicStackValue(value2);
        String currentLabel = toString(InstNodeUtil.extractLabel(fieldInsnNode));
        instructions.add(new StoreInstruction(InstNodeUtil.toLineNumber(InstNodeUtil.extractLineNumber(fieldInsnNode)), currentLabel, instructionIndex, InstNodeUtil.description(fieldInsnNode), parserStackValueField, value2));
    }

    @Override
    public BasicValue ternaryOperation(AbstractInsnNode inst, BasicValue value1, BasicValue value2, BasicValue value3) throws AnalyzerException {
        int instructionIndex = InstNodeUtil.extractIndex(wrapper, inst);
        String currentLabel = toString(InstNodeUtil.extractLabel(inst));
        log.debug("ternaryOperation: {} - currentLabel: {} - instructionIndex: {}", InstNodeUtil.description(inst), currentLabel, instructionIndex);

        // Array element stores pop the array (value1), the index (value2) and the value (value3),
        // and push nothing.
        if (isAStoreOpcode(inst.getOpcode())) {
            instructions.add(new ArrayStoreInstruction(InstNodeUtil.toLineNumber(InstNodeUtil.extractLineNumber(inst)), currentLabel,
                    instructionIndex, InstNodeUtil.description(inst), (StackValue) value1, (StackValue) value2, (StackValue) value3));
            return null;
        }

        // Any other three-operand opcode keeps the base-class result.
        return super.ternaryOperation(inst, value1, value2, value3);
    }

    @Override
    public BasicValue naryOperation(AbstractInsnNode inst, List<? extends BasicValue> values) throws AnalyzerException {
        int instructionIndex = InstNodeUtil.extractIndex(wrapper, inst);
        String currentLabel = toString(InstNodeUtil.extractLabel(inst));
        String description = InstNodeUtil.description(inst);
        log.debug("Method calling: {} - currentLabel: {} - Popped items: {}", description, currentLabel,
                values.stream().map(BasicValue::toString).collect(Collectors.joining(",")));

        // Ordinary calls and invokedynamic get dedicated handling; other n-ary opcodes such as
        // MULTIANEWARRAY keep the base-class result.
        if (inst instanceof MethodInsnNode methodInsnNode) {
            return naryOperationForMethodInstNode(methodInsnNode, values);
        }

        if (inst instanceof InvokeDynamicInsnNode invokeDynamicInsnNode) {
            return naryOperationForInvokeDynamicInstNode(invokeDynamicInsnNode, values, instructionIndex, currentLabel);
        }

        return super.naryOperation(inst, values);
    }

    private BasicValue naryOperationForInvokeDynamicInstNode(InvokeDynamicInsnNode invokeDynamicInsnNode,
                                                             List<? extends BasicValue> values, int instructionIndex, String currentLabel) throws AnalyzerException {
        // The base call is made first for the result type, which both string concatenation and
        // lambda creation need.
        BasicValue value = super.naryOperation(invokeDynamicInsnNode, values);
        if (isMakeConcatWithConstants(invokeDynamicInsnNode)) {
            return createStringConcatenationInstruction(invokeDynamicInsnNode, values, instructionIndex, currentLabel, value);
        }
        // An invokedynamic whose bootstrap owner is anything else returns the base value, with no
        // record and no extra data.
        if (!ownerIsLambdaMetaFactory(invokeDynamicInsnNode)) {
            return value;
        }

        // For LambdaMetafactory, the second bootstrap argument is the implementation method
        // handle. The popped values are the captured arguments.
        Handle handle = (Handle) invokeDynamicInsnNode.bsmArgs[1];
        // The first captured value is taken as the candidate receiver, and the rest as parameters.
        StackValue objectCalled = values.isEmpty() ? null : (StackValue) values.get(0);
        List<StackValue> parametersPassed = values.isEmpty() ? new ArrayList<>() :
                values.subList(1, values.size()).stream().map(StackValue.class::cast).collect(Collectors.toCollection(ArrayList::new));
        StackValue objectCalledPassedAsParameter = null;
        // No captures gives a fresh receiver value of the handle owner's type. A first capture
        // referenced as this becomes the receiver. If the handle is in the analysed class, the
        // first capture goes back in as the first parameter and there is no receiver. Otherwise
        // the first capture is the receiver. Example: a lambda in class A capturing local y
        // targets a method in A, so y stays a parameter. By contrast, str::length captures str
        // with owner java/lang/String, so str is the receiver.
        if (objectCalled == null) {
            objectCalledPassedAsParameter = createStackValue(Type.getObjectType(handle.getOwner()));
        } else if ("this".equals(objectCalled.getReference())) {
            objectCalledPassedAsParameter = objectCalled;
        } else if (handle.getOwner().equals(classBeingAnalysedInternalName)) {
            parametersPassed.add(0, objectCalled);
        } else {
            objectCalledPassedAsParameter = objectCalled;
        }

        int lineNumber = InstNodeUtil.toLineNumber(InstNodeUtil.extractLineNumber(invokeDynamicInsnNode));
        String instruction = InstNodeUtil.description(invokeDynamicInsnNode);

        // No record is added here; the invokedynamic instruction travels inside the returned value
        // instead.
        return new InvokeDynamicStackValue(value.getType(), new InvokeDynamicInstruction(handle.getOwner(), handle.getName(), handle.getDesc(),
                objectCalledPassedAsParameter, parametersPassed, currentLabel, lineNumber, instruction, instructionIndex));
    }

    private static boolean isMakeConcatWithConstants(InvokeDynamicInsnNode invokeDynamicInsnNode) {
        // Requires both the StringConcatFactory owner and the makeConcatWithConstants name.
        return "java/lang/invoke/StringConcatFactory".equals(invokeDynamicInsnNode.bsm.getOwner()) &&
                "makeConcatWithConstants".equals(invokeDynamicInsnNode.bsm.getName());
    }

    private StackValue createStringConcatenationInstruction(InvokeDynamicInsnNode invokeDynamicInsnNode, List<? extends BasicValue> values,
                                                            int instructionIndex, String currentLabel, BasicValue value) {
        // The recipe is the first bootstrap argument. It is kept as is, alongside every popped
        // value in pop order.
        String recipe = (String) invokeDynamicInsnNode.bsmArgs[0];
        StackValue resultValue = createStackValue(value.getType());
        List<StackValue> stackValueParameters = values.stream().map(StackValue.class::cast).toList();
        instructions.add(new StringConcatenationInstruction(new InstructionInfo(
                InstNodeUtil.toLineNumber(InstNodeUtil.extractLineNumber(invokeDynamicInsnNode)),
                currentLabel,
                instructionIndex,
                InstNodeUtil.description(invokeDynamicInsnNode)
        ), recipe, stackValueParameters, resultValue));
        return resultValue;
    }

    private BasicValue naryOperationForMethodInstNode(MethodInsnNode methodInst, List<? extends BasicValue> values) {
        // The factory builds both the call record and the value pushed as the call's result.
        ImmutablePair<MethodCallInstruction, StackValue> pairReturned = this.methodFactory.createMethodCallInstruction(methodInst, values,
                this.methodsAlreadyAnalysed, this.methodsBeingAnalyzedCurrentClass);
        MethodCallInstruction methodCallInstructionCreated = pairReturned.getKey();
        Instruction instruction = getInstructionByIndex(methodCallInstructionCreated.getIndex());
        // On a revisit with an equal list of evaluated stack values, the earlier return value is
        // reused and nothing is added. If the values differ, a second record with the same index
        // is appended.
        if (instruction instanceof MethodCallInstruction methodCallInstruction &&
                methodCallInstruction.getListStackValueEvaluated().equals(methodCallInstructionCreated.getListStackValueEvaluated())
        ) {
            return methodCallInstruction.getReturnOfMethodCall();
        }
        instructions.add(methodCallInstructionCreated);
        return pairReturned.getValue();
    }

    @Override
    public void returnOperation(AbstractInsnNode inst, BasicValue valuePopped, BasicValue expected) {
        int instructionIndex = InstNodeUtil.extractIndex(wrapper, inst);
        log.debug("returnOperation: {} - currentLabel: {} - instructionIndex: {}",
                InstNodeUtil.description(inst), toString(InstNodeUtil.extractLabel(inst)), instructionIndex);
        // Both values being null is recorded as a return without a value. Otherwise the popped
        // value is recorded as what the method returns.
        if (valuePopped == null && expected == null) {
            instructions.add(new VoidReturnInstruction(InstNodeUtil.toLineNumber(InstNodeUtil.extractLineNumber(inst)), toString(InstNodeUtil.extractLabel(inst)),
                    instructionIndex, InstNodeUtil.description(inst)));
            return;
        }
        StackValue stackValuePopped = (StackValue) valuePopped;
        instructions.add(new ReturnInstruction(InstNodeUtil.toLineNumber(InstNodeUtil.extractLineNumber(inst)), toString(InstNodeUtil.extractLabel(inst)),
                instructionIndex, InstNodeUtil.description(inst), stackValuePopped));
    }

    @Override
    public BasicValue merge(final BasicValue value1, final BasicValue value2) {
        // Keeps the incoming value2 instead of combining the two, so at a join point the frame
        // holds whatever arrived along the path just analysed. The analyzer compares the result
        // with value1 to decide whether the frame changed.
        return value2;
    }

    public List<Instruction> getInstructions() {
        // A sorted copy, because records were added in traversal order. The sort is stable, so
        // records sharing an index keep the order they were added in.
        List<Instruction> instructionList = new ArrayList<>(instructions);
        instructionList.sort(Comparator.comparingInt(Instruction::getIndex));
        return instructionList;
    }

    private boolean ownerIsLambdaMetaFactory(final InvokeDynamicInsnNode inst) {
        // Checks only the bootstrap owner, so every bootstrap method of LambdaMetafactory
        // qualifies, metafactory and altMetafactory alike.
        return inst.bsm.getOwner().startsWith("java/lang/invoke/LambdaMetafactory");
    }

    private String toString(LabelNode node) {
        // Label names come from the wrapper, so all records of one method share its naming.
        return wrapper.getLabelName(node);
    }

}

package ai.ixnevio.core.parser.asm.analyzer;

import ai.ixnevio.core.common.util.ClassWrapper;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.MethodInformation;
import ai.ixnevio.core.parser.asm.analyzer.field.FieldStackValueRegistry;
import ai.ixnevio.core.parser.asm.analyzer.innerclass.InnerClassResolver;
import ai.ixnevio.core.parser.asm.analyzer.stack.LocalVariableTable;
import ai.ixnevio.core.parser.asm.analyzer.stack.StackItem;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.ConstantStackValues;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.FieldStackValue;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.InvokeDynamicStackValue;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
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
import ai.ixnevio.core.parser.asm.instruction.NegInstruction;
import ai.ixnevio.core.parser.asm.instruction.RemInstruction;
import ai.ixnevio.core.parser.asm.instruction.ReturnInstruction;
import ai.ixnevio.core.parser.asm.instruction.StoreInstruction;
import ai.ixnevio.core.parser.asm.instruction.StringConcatenationInstruction;
import ai.ixnevio.core.parser.asm.instruction.ThrowInstruction;
import ai.ixnevio.core.parser.asm.instruction.VoidReturnInstruction;
import ai.ixnevio.core.parser.asm.instruction.data.InstructionData;
import ai.ixnevio.core.parser.asm.instruction.util.JumpInstructionFactory;
import ai.ixnevio.core.parser.asm.instruction.util.MethodInstructionFactory;
import ai.ixnevio.core.parser.asm.util.AccessFlagUtil;
import ai.ixnevio.core.parser.asm.util.InsnNodeUtil;
import ai.ixnevio.core.parser.asm.util.LabelTracker;
import ai.ixnevio.core.parser.asm.util.TypeNameUtil;
import ai.ixnevio.core.parser.asm.util.ValueFactory;
import ai.ixnevio.core.parser.source.JavaSourceParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BytecodeInterpreter
 * 
 * This is a custom ASM interpreter that extends BasicInterpreter which processes
 * bytecode instructions and records them as Instruction objects.
 * 
 * The interpreter handles:
 * - Local variable loads and stores
 * - Arithmetic operations (add, subtract, multiply, divide, remainder, negation)
 * - Number comparisons
 * - Method calls
 * - Field operations (getting and setting object/static fields)
 * - Array operations (creating, length, loading from and storing to arrays)
 * - Type operations (conversions, casting, instance-of checks)
 * - Lambda expressions and method references
 * - Returns, throws, jumps and switches
 * - String concatenation through StringConcatFactory
 * - Bitwise operations (and, or, xor, shifts)
 * - Constant values
 * 
 * It keeps the recorded instructions, returns them sorted by instruction index
 * and can look up an already recorded instruction by its index.
 */
public class BytecodeInterpreter extends BasicInterpreter implements StackValueFactory {
	private final static Logger LOGGER = LoggerFactory.getLogger(BytecodeInterpreter.class);

	private final FieldStackValueRegistry fieldAnalyzer;
	private final InnerClassResolver innerClassAnalyzer;
	private final ClassLoader classLoader;
	private final String ownerClassName;
	private final LabelTracker methodContext;
	private final LocalVariableTable stackFrameManager;
	private final ConstantStackValues opcodeValueFactory;
	private final JumpInstructionFactory jumpInstructionFactory;
	private final MethodInstructionFactory methodInstructionFactory;

	/**
	 * Filled in analysis order, which follows the Analyzer's worklist rather than code order. An
	 * index can appear more than once when an instruction is revisited. getInstructions sorts a
	 * copy.
	 */
	private final List<Instruction> instructions = new ArrayList<>();
	private final List<MethodInformation> methodInformationList;
	private final List<MethodNode> methodNodes;

	/**
	 * Filled by newParameterValue during Analyzer setup, in slot order. The receiver slot of an
	 * instance method is left out.
	 */
	private final List<StackValue> parameters = new ArrayList<>();

	public BytecodeInterpreter(
			final ClassLoader classLoader,
			final String ownerClassName,
			final LabelTracker methodContext,
			final FieldStackValueRegistry fieldStackValueAnalyzer,
			final InnerClassResolver innerClassAnalyzer,
			final JavaSourceParser classContext,
			final Map<String, String> localVariables,
			final List<MethodInformation> methodInformationList,
			final List<MethodNode> methodNodes) {
		// BasicInterpreter's public no-argument constructor throws IllegalStateException for
		// subclasses, so the API level must be passed explicitly.
		super(Opcodes.ASM9);
		this.classLoader = classLoader;
		this.opcodeValueFactory = new ConstantStackValues(classLoader);
		this.methodContext = methodContext;
		this.innerClassAnalyzer = innerClassAnalyzer;
		this.stackFrameManager = new LocalVariableTable(methodContext, localVariables);
		this.fieldAnalyzer = fieldStackValueAnalyzer;
		this.ownerClassName = ownerClassName;
		// The factory gets this interpreter as its StackValueFactory, so values it builds for call
		// results go through the same inner-class check as createStackValue.
		this.methodInstructionFactory = new MethodInstructionFactory(classLoader, ownerClassName, methodContext, this, innerClassAnalyzer);
		this.jumpInstructionFactory = new JumpInstructionFactory(methodContext, classContext);
		this.methodInformationList = methodInformationList;
		this.methodNodes = methodNodes;
	}

	public List<MethodCallInstructionInternalMethod> getMethodCallInstructionToInternalMethodList() {
		return this.methodInstructionFactory.getMethodCallInstructionToInternalMethodList();
	}

	/**
	 * Creates a new BasicValue for the given data type.
	 * This method is used by the parent BasicInterpreter when a new value is needed
	 * for operations like constants, local variables, or parameters.
	 * 
	 * @param type The data type of the value to create
	 * @return A StackValue if the type is not void, otherwise null for void types
	 */
	public BasicValue newValue(Type type) {
		// The Analyzer also calls this with a null type for unset locals and the second slot of
		// long and double values. Only VOID maps to null; a null type is passed on to
		// createStackValue. The superclass operations used below build their results through this
		// method, so their values are used only for their type.
		LOGGER.debug("newValue: {}", type);
		if (type != null && type.getSort() == Type.VOID) {
			return null;
		}
		return createStackValue(type);
	}

	/**
	 * Creates a stack value for the given data type.
	 * Checks if the type is an inner class and creates appropriate value if needed.
	 * Otherwise creates a standard StackValue.
	 * 
	 * @param type The data type to create a value for
	 * @return A StackValue representing the given type
	 */
	@Override
	public StackValue createStackValue(final Type type) {
		// A type the resolver reports as a visible inner class gets the resolver's value instead
		// of a plain StackValue.
		if (this.innerClassAnalyzer.isVisibleInnerClass(type)) {
			return this.innerClassAnalyzer.buildInnerClassValue(type);
		}
		return new StackValue(type);
	}

	/**
	 * Creates a stack value for the given data type with additional context.
	 * Checks if the type is an inner class and creates appropriate value if needed.
	 * Otherwise creates a standard StackValue with the provided context information.
	 * 
	 * @param type The data type to create a value for
	 * @param elementType The element type for arrays (if applicable)
	 * @param dimension The array dimension (if applicable)
	 * @param descriptor The descriptor string for the type
	 * @return A StackValue representing the given type with context
	 */
	@Override
	public StackValue createStackValue(final Type type,
			final String elementType, final String dimension, final String descriptor) {
		// The element type, dimension and descriptor are dropped when the inner-class value is
		// used.
		if (this.innerClassAnalyzer.isVisibleInnerClass(type)) {
			return this.innerClassAnalyzer.buildInnerClassValue(type);
		}
		return new StackValue(type, elementType, dimension, descriptor);
	}

	/**
	 * Creates a value for a method parameter.
	 * Adds it to the parameters list unless it is the "this" reference of an instance method.
	 * 
	 * @param isInstanceMethod Whether the method is an instance method
	 * @param argNumber The local variable index of the parameter
	 * @param type The data type of the parameter
	 * @return A BasicValue representing the parameter
	 */
	public BasicValue createParameterValue(
			final boolean isInstanceMethod,
			final int argNumber,
			final Type type) {
		LOGGER.debug("newParameterValue: {}", type);
		// Parameters are registered at instruction index 0, so they exist before the first
		// instruction. argNumber is a slot, not a position: for an instance method taking (int,
		// long, String) the slots are 1, 2 and 4, because the long fills two slots.
		final StackItem variable = stackFrameManager.getOrCreateVariable(argNumber, 0, type);
		// Slot 0 of an instance method holds the receiver and is not a parameter.
		if (!isInstanceMethod || argNumber > 0) {
			this.parameters.add(variable.getValue());
		}
		return variable.getValue();
	}

	/**
	 * Creates a value for the return type of a method.
	 * Returns null for void methods, otherwise creates a StackValue for the return type.
	 * 
	 * @param type The return type of the method (VOID_TYPE for void methods)
	 * @return A BasicValue representing the return type or null for void
	 */
	public BasicValue createReturnTypeValue(final Type type) {
		LOGGER.debug("newReturnTypeValue: {}", type);
		// A null here becomes the expected type in returnOperation, which is how void methods are
		// told apart there.
		if (type.equals(Type.VOID_TYPE)) {
			return null;
		}
		return createStackValue(type);
	}

	/**
	 * Processes a new operation instruction and returns a BasicValue if created.
	 * Handles constant loading, class references, field access, and other operations
	 * that create new values.
	 * 
	 * @param insn The instruction node being processed
	 * @return A BasicValue representing the result of the operation, or null
	 * @throws AnalyzerException If interpretation errors occur during analysis
	 */
	@Override
	public BasicValue newOperation(final AbstractInsnNode insn) throws AnalyzerException {
		// lineNumber holds the instruction index from indexOfInsn and is what Instruction.getIndex
		// is compared with. The source line is the separate value from getLineNumber. The same
		// naming is used in every operation below.
		final int lineNumber = InsnNodeUtil.indexOfInsn(this.methodContext, insn);
		LOGGER.debug("newOperation: {} - currentLabel: {} - instructionIndex: {}",
				InsnNodeUtil.insnToText(insn),
				labelName(InsnNodeUtil.findPreviousLabel(insn)),
				lineNumber);

		final ValueFactory valueFactory = new ValueFactory(this.classLoader);

		// Reuse a constant instruction already recorded at this index
		final Instruction ins = findInstructionByIndex(lineNumber);
		// The Analyzer interprets an instruction again each time its incoming frame changes, as in
		// loops. Returning the value recorded on the first pass keeps one IConstInstruction and
		// one value object per index. LDC, BIPUSH and SIPUSH results are also recorded as
		// IConstInstruction, so they are reused the same way.
		if (ins instanceof IConstInstruction) {
			return ((IConstInstruction) ins).getValue();
		} else if (AccessFlagUtil.isConstantOpcode(insn.getOpcode())) {
			final StackValue constantValue = this.opcodeValueFactory.loadConstant(insn.getOpcode());

			this.instructions.add(new IConstInstruction(
					InsnNodeUtil.getLineNumber(InsnNodeUtil.findPreviousLineNumber(insn)),
					labelName(InsnNodeUtil.findPreviousLabel(insn)),
					lineNumber,
					InsnNodeUtil.insnToText(insn),
					constantValue));

			return constantValue;

		} else if (insn instanceof LdcInsnNode) {
			final LdcInsnNode ldcInsn = (LdcInsnNode) insn;
			final BasicValue frameValue = super.newOperation(insn);
			final StackValue value = createStackValue(frameValue.getType());
			Value cst;
			// Only a Class constant has a Type in cst, so the cast below is limited to that case.
			// Example: ldc Foo.class builds a class value from Foo's type, while ldc "abc" builds
			// a String value from the literal.
			if ("java.lang.Class".equals(value.getClassType())) {
				cst = valueFactory.createClassValue(TypeNameUtil.toClassName((Type) ldcInsn.cst));
			} else {
				cst = valueFactory.createBasicValue(TypeNameUtil.toClassName(frameValue.getType()), ldcInsn.cst);
			}
			value.updateValue(cst);

			this.instructions.add(new IConstInstruction(
					InsnNodeUtil.getLineNumber(InsnNodeUtil.findPreviousLineNumber(insn)),
					labelName(InsnNodeUtil.findPreviousLabel(insn)),
					lineNumber,
					InsnNodeUtil.insnToText(insn),
					value));

			return value;

		} else if (insn instanceof IntInsnNode) {
			// Only BIPUSH and SIPUSH arrive here. NEWARRAY is also an IntInsnNode, but it pops a
			// count and goes to unaryOperation. Example: bipush 100 yields an int value holding
			// 100.
			final IntInsnNode intInsn = (IntInsnNode) insn;
			final BasicValue frameValue = super.newOperation(insn);
			final StackValue value = createStackValue(frameValue.getType());
			value.updateValue(valueFactory.createBasicValue(
					TypeNameUtil.toClassName(frameValue.getType()),
					intInsn.operand));

			this.instructions.add(new IConstInstruction(
					InsnNodeUtil.getLineNumber(InsnNodeUtil.findPreviousLineNumber(insn)),
					labelName(InsnNodeUtil.findPreviousLabel(insn)),
					lineNumber,
					InsnNodeUtil.insnToText(insn),
					value));

			return value;

		} else if (insn instanceof FieldInsnNode) {
			final FieldInsnNode fieldInsn = (FieldInsnNode) insn;
			// Only GETSTATIC reaches newOperation, since it pops nothing; there is no owner
			// object, hence null.
			final FieldStackValue fieldValue = fieldUnaryOperation(fieldInsn, null);

			final String fieldOwnerName = TypeNameUtil.getClassNameFromInternal(fieldInsn.owner);
			// Reads of static final fields are recorded as their own instruction
			if (AccessFlagUtil.isGetStatic(insn.getOpcode())
					&& ClassWrapper.isFinalMember(this.classLoader, fieldOwnerName, fieldInsn.name)) {
				// The registry's value is cleared before recording, so the recorded read carries
				// no known value. Non-final static reads are returned without being recorded.
				fieldValue.updateValue(null);
				this.instructions.add(new GetStaticFinalFieldInstruction(
						InsnNodeUtil.getLineNumber(InsnNodeUtil.findPreviousLineNumber(fieldInsn)),
						labelName(InsnNodeUtil.findPreviousLabel(fieldInsn)),
						lineNumber, InsnNodeUtil.insnToText(insn),
						fieldOwnerName, fieldInsn.name, fieldValue));
			}

			return fieldValue;
		}

		return super.newOperation(insn);
	}

	private FieldStackValue fieldUnaryOperation(final FieldInsnNode fieldInsn, final StackValue localValue) {
		LOGGER.debug("fieldUnaryOperation: {} - fieldName: {}",
				InsnNodeUtil.insnToText(fieldInsn),
				fieldInsn.name);
		return this.fieldAnalyzer.resolveFieldValue(
				fieldInsn.owner,
				fieldInsn.desc,
				fieldInsn.name,
				localValue,
				this.methodContext.getMethodNode().name);
	}

	/**
	 * The Analyzer routes loads, stores, DUP variants and SWAP here. For a store the returned
	 * value is written into the local slot; for a load it is pushed. DUP and SWAP return the value
	 * unchanged, so both stack entries share one object.
	 */
	@Override
	public BasicValue copyOperation(final AbstractInsnNode insn, final BasicValue value) {
		final String labelName = labelName(InsnNodeUtil.findPreviousLabel(insn));

		final int lineNumber = InsnNodeUtil.indexOfInsn(this.methodContext, insn);
		LOGGER.debug("copyOperation: {} - currentLabel: {} - instructionIndex: {}",
				InsnNodeUtil.insnToText(insn),
				labelName,
				lineNumber);

		if (insn instanceof VarInsnNode) {
			final VarInsnNode varInsn = (VarInsnNode) insn;
			final StackValue stackValue = (StackValue) value;
			final VariableStackValue localValue = stackFrameManager
					.getOrCreateVariable(varInsn.var, lineNumber, stackValue.getType()).getValue();
			if (AccessFlagUtil.isStoreOpcode(insn.getOpcode())) {
				localValue.bindInvokeDynamic(stackValue);

				this.instructions.add(new StoreInstruction(
						InsnNodeUtil.getLineNumber(InsnNodeUtil.findPreviousLineNumber(insn)),
						labelName, lineNumber, InsnNodeUtil.insnToText(insn),
						localValue, stackValue));

				// Returning the tracked variable rather than the popped value makes the slot hold
				// the same object that later loads read from.
				return localValue;
			} else if (AccessFlagUtil.isLoadOpcode(insn.getOpcode())) {
				// Query instruction
				final Instruction ins = findInstructionByIndex(lineNumber);
				// On a revisit the value made the first time is returned, so consumers of this
				// load see one value object however often the Analyzer passes here.
				if (ins instanceof LoadInstruction) {
					final LoadInstruction li = (LoadInstruction) ins;
					return li.getCopy();
				}
				final VariableStackValue newVariable = localValue.copy();

				this.instructions.add(new LoadInstruction(
						InsnNodeUtil.getLineNumber(InsnNodeUtil.findPreviousLineNumber(insn)),
						labelName, lineNumber, InsnNodeUtil.insnToText(insn),
						localValue, newVariable));

				return newVariable;
			}
		}

		return value;
	}

	/**
	 * The Analyzer also sends instructions whose result it ignores here: single-value jumps,
	 * switches, PUTSTATIC, ATHROW and the value-returning returns, among others. Those branches
	 * return null.
	 */
	@Override
	public BasicValue unaryOperation(final AbstractInsnNode insn, final BasicValue value) throws AnalyzerException {
		final String labelName = labelName(InsnNodeUtil.findPreviousLabel(insn));

		final int lineNumber = InsnNodeUtil.indexOfInsn(this.methodContext, insn);
		LOGGER.debug("unaryOperation: {} - currentLabel: {} - instructionIndex: {}",
				InsnNodeUtil.insnToText(insn),
				labelName,
				lineNumber);

		if (insn instanceof FieldInsnNode) {
			final FieldInsnNode fieldInsn = (FieldInsnNode) insn;
			// GETFIELD pops the owner object, which is handed to the registry. The other
			// one-operand field instruction is PUTSTATIC, which pops only the value.
			if (AccessFlagUtil.isGetField(insn.getOpcode())) {
				final FieldStackValue fieldValue = fieldUnaryOperation(fieldInsn, (StackValue) value);

				final String fieldOwnerName = TypeNameUtil.getClassNameFromInternal(fieldInsn.owner);
				// Fields of the analyzed class, or of any class whose internal name starts with
				// its name (such as Outer$Inner), are never marked public.
				final boolean isPublic = ClassWrapper.isPublicMember(this.classLoader, fieldOwnerName, fieldInsn.name)
						&& !fieldInsn.owner.startsWith(this.ownerClassName);

				fieldValue.updateValue(null);

				this.instructions.add(new GetFieldInstruction(
						InsnNodeUtil.getLineNumber(InsnNodeUtil.findPreviousLineNumber(fieldInsn)),
						labelName(InsnNodeUtil.findPreviousLabel(fieldInsn)),
						lineNumber, InsnNodeUtil.insnToText(insn),
						fieldValue, isPublic));
				return fieldValue;
			} else {
				fieldBinaryOperation(fieldInsn, null, (StackValue) value);
				return null;
			}
		} else if (insn instanceof JumpInsnNode) {
			final JumpInsnNode jumpInsnNode = (JumpInsnNode) insn;
			LOGGER.debug("jumpUnaryOperation: {} - labelToGo: {}", AccessFlagUtil.getOpcodeName(insn.getOpcode()),
					this.methodContext.getLabelName(jumpInsnNode.label));

			final Instruction ins = this.jumpInstructionFactory.createJumpInstruction(insn, (StackValue) value);
			if (ins != null) {
				this.instructions.add(ins);
			}
			return null;

		} else if (insn instanceof TableSwitchInsnNode) {
			final TableSwitchInsnNode lookupSwitchInsnNode = (TableSwitchInsnNode) insn;
			LOGGER.debug("TableSwitchInstNode - quantityOfLabels: {}",
					lookupSwitchInsnNode.labels.size());

			// Table and lookup switches go through the same factory method; the popped key is the
			// only operand.
			final Instruction ins = this.jumpInstructionFactory
					.createLookupSwitchInstruction(lookupSwitchInsnNode, (StackValue) value);
			if (ins != null) {
				this.instructions.add(ins);
			}
			return null;

		} else if (insn instanceof LookupSwitchInsnNode) {
			final LookupSwitchInsnNode lookupSwitchInsnNode = (LookupSwitchInsnNode) insn;
			LOGGER.debug("LookupSwitchInstNode - quantityOfLabels: {}",
					lookupSwitchInsnNode.labels.size());

			final Instruction ins = this.jumpInstructionFactory
					.createLookupSwitchInstruction(lookupSwitchInsnNode, (StackValue) value);
			if (ins != null) {
				this.instructions.add(ins);
			}
			return null;

		} else if (insn instanceof IincInsnNode) {
			final IincInsnNode iincInsn = (IincInsnNode) insn;
			final StackValue stackValue = (StackValue) value;
			// For IINC the Analyzer passes the slot's current value, and the returned value is
			// written back to it, so the slot keeps the tracked variable.
			final VariableStackValue localValue = stackFrameManager
					.getOrCreateVariable(iincInsn.var, lineNumber, stackValue.getType()).getValue();
			this.instructions.add(new IIncInstruction(
					InsnNodeUtil.getLineNumber(InsnNodeUtil.findPreviousLineNumber(insn)),
					labelName, lineNumber, InsnNodeUtil.insnToText(insn),
					localValue, iincInsn.incr));

			return localValue;

		} else if (AccessFlagUtil.isNegOpcode(insn.getOpcode())) {
			final InsnNode insnNode = (InsnNode) insn;
			// The flag is set for float negation as well as double.
			final boolean isDouble = List.of(Opcodes.FNEG, Opcodes.DNEG).contains(insnNode.getOpcode());

			final BasicValue frameValue = super.unaryOperation(insnNode, value);
			final StackValue stackValue = createStackValue(frameValue.getType());

			this.instructions.add(new NegInstruction(new InstructionData(
					InsnNodeUtil.getLineNumber(InsnNodeUtil.findPreviousLineNumber(insnNode)),
					labelName,
					lineNumber,
					InsnNodeUtil.insnToText(insnNode)),
					(StackValue) value, isDouble, stackValue));

			return stackValue;

		} else if (AccessFlagUtil.isThrowOpcode(insn.getOpcode())) {
			final StackValue _value = ((StackValue) value);
			this.instructions.add(new ThrowInstruction(
					InsnNodeUtil.getLineNumber(InsnNodeUtil.findPreviousLineNumber(insn)),
					labelName, lineNumber, InsnNodeUtil.insnToText(insn),
					_value));
			return null;

		} else if (AccessFlagUtil.isConversionOpcode(insn.getOpcode())) {
			final InsnNode insnNode = (InsnNode) insn;
			BasicValue frameValue = super.unaryOperation(insnNode, value);

			// BasicInterpreter reports I2C as an int value; use the char type instead
			if (insn.getOpcode() == Opcodes.I2C) {
				// I2B and I2S are not adjusted and stay int-typed.
				frameValue = new BasicValue(Type.CHAR_TYPE);
			}

			final StackValue stackValue = createStackValue(frameValue.getType());

			this.instructions.add(new ConversionInstruction(new InstructionData(
					InsnNodeUtil.getLineNumber(InsnNodeUtil.findPreviousLineNumber(insnNode)),
					labelName,
					lineNumber,
					InsnNodeUtil.insnToText(insnNode)),
					(StackValue) value, stackValue));

			return stackValue;

		} else if (AccessFlagUtil.isArrayLengthOpcode(insn.getOpcode())) {
			final BasicValue frameValue = super.unaryOperation(insn, value);

			final StackValue resultArrayValue = (StackValue) value;
			// Generate new value for the length
			final StackValue stackValue = createStackValue(frameValue.getType());

			this.instructions.add(new ArrayLengthInstruction(new InstructionData(
					InsnNodeUtil.getLineNumber(InsnNodeUtil.findPreviousLineNumber(insn)),
					labelName,
					lineNumber,
					InsnNodeUtil.insnToText(insn)),
					resultArrayValue, stackValue));

			return stackValue;
		} else if (AccessFlagUtil.isNewArrayOpcode(insn.getOpcode())) {
			// The popped value is the element count. The result type is the new array type.
			final BasicValue frameValue = super.unaryOperation(insn, value);

			final StackValue stackValue = createStackValue(frameValue.getType());

			this.instructions.add(new ArrayNewInstruction(new InstructionData(
					InsnNodeUtil.getLineNumber(InsnNodeUtil.findPreviousLineNumber(insn)),
					labelName,
					lineNumber,
					InsnNodeUtil.insnToText(insn)),
					stackValue, (StackValue) value));

			return stackValue;
		} else if (AccessFlagUtil.isCheckCastOpcode(insn.getOpcode())) {
			final BasicValue frameValue = super.unaryOperation(insn, value);
			final StackValue stackValue = createStackValue(frameValue.getType());
			final StackValue sourceVal = (StackValue) value;

			this.instructions.add(new CheckCastInstruction(new InstructionData(
					InsnNodeUtil.getLineNumber(InsnNodeUtil.findPreviousLineNumber(insn)),
					labelName,
					lineNumber,
					InsnNodeUtil.insnToText(insn)),
					sourceVal, stackValue));

			// The source value, not the cast-typed one, stays on the stack, so it keeps its
			// tracking after the cast. The cast-typed value exists only inside the recorded
			// instruction.
			return sourceVal;
		} else if (AccessFlagUtil.isInstanceOfOpcode(insn.getOpcode())) {
			final BasicValue frameValue = super.unaryOperation(insn, value);
			final StackValue stackValue = createStackValue(frameValue.getType());
			// desc is an internal name or, for array targets, an array descriptor; getObjectType
			// accepts both.
			final Type type = Type.getObjectType(((TypeInsnNode) insn).desc);

			this.instructions.add(new InstanceOfInstruction(new InstructionData(
					InsnNodeUtil.getLineNumber(InsnNodeUtil.findPreviousLineNumber(insn)),
					labelName,
					lineNumber,
					InsnNodeUtil.insnToText(insn)),
					(StackValue) value,
					TypeNameUtil.toClassName(type),
					stackValue));

			return stackValue;
		}

		// Remaining unary operations are not recorded as instructions
		final BasicValue frameValue = super.unaryOperation(insn, value);

		// The superclass gives null for instructions without a result, such as the xRETURN forms
		// and MONITORENTER, and no value is built for them.
		final StackValue stackValue = frameValue != null ? createStackValue(frameValue.getType()) : null;
		return stackValue;
	}

	/**
	 * Two-operand jumps and PUTFIELD return null because the Analyzer discards their result.
	 * value1 is the deeper stack entry: the owner object for PUTFIELD, the array for array loads,
	 * and the shifted value for shifts.
	 */
	@Override
	public BasicValue binaryOperation(
			final AbstractInsnNode insn,
			final BasicValue value1,
			final BasicValue value2) throws AnalyzerException {

		final String labelName = labelName(InsnNodeUtil.findPreviousLabel(insn));

		final int lineNumber = InsnNodeUtil.indexOfInsn(this.methodContext, insn);
		LOGGER.debug("binaryOperation: {} - currentLabel: {} - instructionIndex: {}",
				InsnNodeUtil.insnToText(insn),
				labelName(InsnNodeUtil.findPreviousLabel(insn)),
				lineNumber);

		if (insn instanceof JumpInsnNode) {
			final JumpInsnNode jumpInsnNode = (JumpInsnNode) insn;
			LOGGER.debug("jumpBinaryOperation: {} - labelToGo: {} - currentLabel: {}",
					AccessFlagUtil.getOpcodeName(insn.getOpcode()), this.methodContext.getLabelName(jumpInsnNode.label),
					labelName(InsnNodeUtil.findPreviousLabel(insn)));

			final Instruction ins = this.jumpInstructionFactory
					.createJumpInstruction(insn, (StackValue) value1, (StackValue) value2);
			if (ins != null) {
				this.instructions.add(ins);
			}
			return null;

		} else if (insn instanceof FieldInsnNode) {
			final FieldInsnNode fieldInsn = (FieldInsnNode) insn;
			fieldBinaryOperation(fieldInsn, (StackValue) value1, (StackValue) value2);

			return null;

		} else if (AccessFlagUtil.isRemOpcode(insn.getOpcode())) {
			final InsnNode insnNode = (InsnNode) insn;
			// The flag is set for float remainders as well as double; IREM and LREM record false.
			final boolean isDouble = List.of(Opcodes.DREM, Opcodes.FREM).contains(insnNode.getOpcode());
			final BasicValue frameValue = super.binaryOperation(insnNode, value1, value2);
			final StackValue stackValue = createStackValue(frameValue.getType());

			this.instructions.add(new RemInstruction(new InstructionData(
					InsnNodeUtil.getLineNumber(InsnNodeUtil.findPreviousLineNumber(insnNode)),
					labelName,
					lineNumber,
					InsnNodeUtil.insnToText(insnNode)),
					isDouble, (StackValue) value1, (StackValue) value2, stackValue));

			return stackValue;

		} else if (AccessFlagUtil.isArrayLoadOpcode(insn.getOpcode())) {
			// For AALOAD the superclass reports only a generic Object reference, so the loaded
			// value carries that type rather than the element type.
			final BasicValue frameValue = super.binaryOperation(insn, value1, value2);
			final StackValue stackValue = createStackValue(frameValue.getType());

			this.instructions.add(new ArrayLoadInstruction(new InstructionData(
					InsnNodeUtil.getLineNumber(InsnNodeUtil.findPreviousLineNumber(insn)),
					labelName,
					lineNumber,
					InsnNodeUtil.insnToText(insn)),
					(StackValue) value1,
					(StackValue) value2,
					stackValue));

			return stackValue;

		} else if (insn instanceof InsnNode) {
			final InsnNode insnNode = (InsnNode) insn;
			switch (insnNode.getOpcode()) {
				case Opcodes.IADD, Opcodes.LADD -> {
					return createArithmeticInstruction(insn, labelName, value1, value2,
							ArithmeticInstruction.Type.ADD, false);
				}
				case Opcodes.FADD, Opcodes.DADD -> {
					return createArithmeticInstruction(insn, labelName, value1, value2,
							ArithmeticInstruction.Type.ADD, true);
				}
				case Opcodes.ISUB, Opcodes.LSUB -> {
					return createArithmeticInstruction(insn, labelName, value1, value2,
							ArithmeticInstruction.Type.SUBTRACT, false);
				}
				case Opcodes.FSUB, Opcodes.DSUB -> {
					return createArithmeticInstruction(insn, labelName, value1, value2,
							ArithmeticInstruction.Type.SUBTRACT, true);
				}
				case Opcodes.IMUL, Opcodes.LMUL -> {
					return createArithmeticInstruction(insn, labelName, value1, value2,
							ArithmeticInstruction.Type.MULTIPLY, false);
				}
				case Opcodes.FMUL, Opcodes.DMUL -> {
					return createArithmeticInstruction(insn, labelName, value1, value2,
							ArithmeticInstruction.Type.MULTIPLY, true);
				}
				case Opcodes.IDIV, Opcodes.LDIV -> {
					return createArithmeticInstruction(insn, labelName, value1, value2,
							ArithmeticInstruction.Type.DIVIDE, false);
				}
				case Opcodes.FDIV, Opcodes.DDIV -> {
					return createArithmeticInstruction(insn, labelName, value1, value2,
							ArithmeticInstruction.Type.DIVIDE, true);
				}
				case Opcodes.ISHL -> {
					return createBitwiseInstruction(insn, labelName, value1, value2,
							BitwiseInstruction.Type.LEFT_SHIFT);
				}
				// Long shifts take an int shift count as value2, so the two operands differ in
				// type.
				case Opcodes.LSHL -> {
					return createBitwiseInstruction(insn, labelName, value1, value2,
							BitwiseInstruction.Type.LEFT_SHIFT);
				}
				case Opcodes.ISHR -> {
					return createBitwiseInstruction(insn, labelName, value1, value2,
							BitwiseInstruction.Type.RIGHT_SHIFT);
				}
				case Opcodes.LSHR -> {
					return createBitwiseInstruction(insn, labelName, value1, value2,
							BitwiseInstruction.Type.RIGHT_SHIFT);
				}
				case Opcodes.IUSHR -> {
					return createBitwiseInstruction(insn, labelName, value1, value2,
							BitwiseInstruction.Type.U_RIGHT_SHIFT);
				}
				case Opcodes.LUSHR -> {
					return createBitwiseInstruction(insn, labelName, value1, value2,
							BitwiseInstruction.Type.U_RIGHT_SHIFT);
				}
				case Opcodes.IAND -> {
					return createBitwiseInstruction(insn, labelName, value1, value2,
							BitwiseInstruction.Type.AND);
				}
				case Opcodes.LAND -> {
					return createBitwiseInstruction(insn, labelName, value1, value2,
							BitwiseInstruction.Type.AND);
				}
				case Opcodes.IOR -> {
					return createBitwiseInstruction(insn, labelName, value1, value2,
							BitwiseInstruction.Type.OR);
				}
				case Opcodes.LOR -> {
					return createBitwiseInstruction(insn, labelName, value1, value2,
							BitwiseInstruction.Type.OR);
				}
				case Opcodes.IXOR -> {
					return createBitwiseInstruction(insn, labelName, value1, value2,
							BitwiseInstruction.Type.XOR);
				}
				case Opcodes.LXOR -> {
					return createBitwiseInstruction(insn, labelName, value1, value2,
							BitwiseInstruction.Type.XOR);
				}
				// LCMP pushes -1, 0 or 1 as an int.
				case Opcodes.LCMP -> {
					return createComparisonInstruction(insn, labelName, value1, value2, false);
				}
				// The L and G forms differ only when a NaN is involved (-1 versus 1). Both are
				// recorded the same way apart from the instruction text.
				case Opcodes.FCMPL, Opcodes.FCMPG, Opcodes.DCMPL, Opcodes.DCMPG -> {
					return createComparisonInstruction(insn, labelName, value1, value2, true);
				}
				default -> {
					// No action needed this instruction is handled after this switch statement
				}
			}
		}

		// Instructions not matched above get a fresh value of the type the superclass computes, or
		// null.
		final BasicValue frameValue = super.binaryOperation(insn, value1, value2);
		final StackValue stackValue = frameValue != null ? createStackValue(frameValue.getType()) : null;
		return stackValue;
	}

	/**
	 * Creates a comparison instruction for comparing two values.
	 * 
	 * @param insn The instruction node being processed
	 * @param labelName The current label name
	 * @param value1 The first value to compare
	 * @param value2 The second value to compare
	 * @param isDouble Whether the comparison is for double/float types
	 * @return A StackValue representing the result of the comparison
	 * @throws AnalyzerException If interpretation errors occur during analysis
	 */
	private StackValue createComparisonInstruction(
			final AbstractInsnNode insn, final String labelName,
			final BasicValue value1, final BasicValue value2, final boolean isDouble) throws AnalyzerException {
		final int lineNumber = InsnNodeUtil.indexOfInsn(this.methodContext, insn);
		final BasicValue abstractValue = super.binaryOperation(insn, value1, value2);
		final StackValue stackValue = createStackValue(abstractValue.getType());
		this.instructions.add(new CompareNumbersInstruction(new InstructionData(
				InsnNodeUtil.getLineNumber(InsnNodeUtil.findPreviousLineNumber(insn)),
				labelName,
				lineNumber,
				InsnNodeUtil.insnToText(insn)),
				isDouble, (StackValue) value1, (StackValue) value2, stackValue));

		return stackValue;
	}

	/**
	 * Creates an arithmetic instruction for mathematical operations.
	 * 
	 * @param insn The instruction node being processed
	 * @param labelName The current label name
	 * @param value1 The first operand
	 * @param value2 The second operand
	 * @param type The type of arithmetic operation (add, subtract, multiply, divide)
	 * @param isFloatingPoint Whether the operation is for float/double types
	 * @return A StackValue representing the result of the arithmetic operation
	 * @throws AnalyzerException If interpretation errors occur during analysis
	 */
	private StackValue createArithmeticInstruction(
			final AbstractInsnNode insn,
			final String labelName,
			final BasicValue value1,
			final BasicValue value2,
			final ArithmeticInstruction.Type type,
			final boolean isFloatingPoint) throws AnalyzerException {
		final int lineNumber = InsnNodeUtil.indexOfInsn(this.methodContext, insn);
		final BasicValue abstractValue = super.binaryOperation(insn, value1, value2);
		final StackValue stackValue = createStackValue(abstractValue.getType());
		this.instructions.add(new ArithmeticInstruction(new InstructionData(
				InsnNodeUtil.getLineNumber(InsnNodeUtil.findPreviousLineNumber(insn)),
				labelName,
				lineNumber,
				InsnNodeUtil.insnToText(insn)),
				type, isFloatingPoint, (StackValue) value1, (StackValue) value2, stackValue));

		return stackValue;
	}

	private StackValue createBitwiseInstruction(final AbstractInsnNode insn, final String labelName,
			final BasicValue value1, final BasicValue value2, final BitwiseInstruction.Type type)
			throws AnalyzerException {
		final int lineNumber = InsnNodeUtil.indexOfInsn(this.methodContext, insn);
		final BasicValue abstractValue = super.binaryOperation(insn, value1, value2);
		final StackValue stackValue = createStackValue(abstractValue.getType());
		this.instructions.add(new BitwiseInstruction(new InstructionData(
				InsnNodeUtil.getLineNumber(InsnNodeUtil.findPreviousLineNumber(insn)),
				labelName,
				lineNumber,
				InsnNodeUtil.insnToText(insn)),
				type, (StackValue) value1, (StackValue) value2, stackValue));

		return stackValue;
	}

	/**
	 * A linear scan that returns the first instruction recorded at the index, or null. When an
	 * index was recorded more than once, the later entries are never returned here.
	 */
	private Instruction findInstructionByIndex(final int lineNumber) {
		return this.instructions.stream()
				.filter(ins -> ins.getIndex() == lineNumber)
				.findFirst()
				.orElse(null);
	}

	/**
	 * Processes field binary operations (field setters).
	 * Creates a store instruction for assigning values to object or static fields.
	 * 
	 * @param fieldInsn The field instruction node being processed
	 * @param localValue The object owning the field, or null for static fields
	 * @param value2 The value being assigned to the field
	 */
	private void fieldBinaryOperation(final FieldInsnNode fieldInsn, final StackValue localValue, final StackValue value2) {
		final int lineNumber = InsnNodeUtil.indexOfInsn(this.methodContext, fieldInsn);
		LOGGER.debug("fieldBinaryOperation: {} - fieldName: {} - currentLabel: {} - instructionIndex: {}",
				InsnNodeUtil.insnToText(fieldInsn),
				fieldInsn.name,
				labelName(InsnNodeUtil.findPreviousLabel(fieldInsn)),
				lineNumber);

		final FieldStackValue fieldValue = this.fieldAnalyzer.resolveFieldValue(
				fieldInsn.owner,
				fieldInsn.desc,
				fieldInsn.name,
				localValue,
				this.methodContext.getMethodNode().name);
		fieldValue.bindInvokeDynamic(value2);

		final String labelName = labelName(InsnNodeUtil.findPreviousLabel(fieldInsn));

		this.instructions.add(new StoreInstruction(
				InsnNodeUtil.getLineNumber(InsnNodeUtil.findPreviousLineNumber(fieldInsn)),
				labelName, lineNumber, InsnNodeUtil.insnToText(fieldInsn),
				fieldValue, value2));
	}

	/**
	 * Processes a ternary operation (three operands).
	 * Typically used for array store operations where input is arrayRef, index and value.
	 * 
	 * @param insn The instruction node being processed
	 * @param value1 The array reference value
	 * @param value2 The index value
	 * @param value3 The value to store in the array
	 * @return null or a StackValue representing the operation result
	 * @throws AnalyzerException If interpretation errors occur during analysis
	 */
	@Override
	public BasicValue ternaryOperation(
			AbstractInsnNode insn, BasicValue value1, BasicValue value2, BasicValue value3) throws AnalyzerException {
		final int lineNumber = InsnNodeUtil.indexOfInsn(this.methodContext, insn);
		final String labelName = labelName(InsnNodeUtil.findPreviousLabel(insn));
		LOGGER.debug("ternaryOperation: {} - currentLabel: {} - instructionIndex: {}",
				InsnNodeUtil.insnToText(insn),
				labelName,
				lineNumber);

		// Only the xASTORE instructions take three operands. The Analyzer ignores their result,
		// hence null.
		if (AccessFlagUtil.isArrayStoreOpcode(insn.getOpcode())) {
			this.instructions.add(new ArrayStoreInstruction(
					InsnNodeUtil.getLineNumber(InsnNodeUtil.findPreviousLineNumber(insn)),
					labelName, lineNumber, InsnNodeUtil.insnToText(insn),
					(StackValue) value1, (StackValue) value2, (StackValue) value3));

			return null;
		}
		return super.ternaryOperation(insn, value1, value2, value3);
	}

	/**
	 * Processes an N-ary operation (multiple operands).
	 * Handles method calls, constructor calls, static calls, and dynamic invocations
	 * with varying numbers of operands.
	 * 
	 * @param insn The instruction node being processed
	 * @param values The list of input values for the operation
	 * @return A BasicValue representing the result of the operation
	 * @throws AnalyzerException If interpretation errors occur during analysis
	 */
	@Override
	public BasicValue naryOperation(final AbstractInsnNode insn, final List<? extends BasicValue> values)
			throws AnalyzerException {
		final int lineNumber = InsnNodeUtil.indexOfInsn(this.methodContext, insn);
		final String labelName = labelName(InsnNodeUtil.findPreviousLabel(insn));
		final String insnStr = InsnNodeUtil.insnToText(insn);
		LOGGER.debug("Method calling: {} - currentLabel: {} - Popped items: {}",
				insnStr,
				labelName,
				values.stream().map(BasicValue::toString).collect(Collectors.joining(",")));

		// Covers all four invoke kinds. For non-static calls, values starts with the receiver.
		if (insn instanceof MethodInsnNode) {
			final MethodInsnNode methodInsn = (MethodInsnNode) insn;

			final BasicValue returnValue = createMethodCallValue(methodInsn, values);
			return returnValue;

		} else if (insn instanceof InvokeDynamicInsnNode) {
			final InvokeDynamicInsnNode indyInsn = (InvokeDynamicInsnNode) insn;
			return createInvokeDynamicValue(indyInsn, values, lineNumber, labelName);
		}

		// MULTIANEWARRAY reaches the superclass and is not recorded.
		return super.naryOperation(insn, values);
	}

	private BasicValue createInvokeDynamicValue(final InvokeDynamicInsnNode indyInsn,
			final List<? extends BasicValue> values, final int lineNumber, final String labelName)
			throws AnalyzerException {
		// The superclass gives the call site's result type from the invokedynamic descriptor.
		final BasicValue returnValue = super.naryOperation(indyInsn, values);

		// Checked before the lambda test. Other bootstrap methods, including makeConcat without
		// constants, fall through and return the plain typed value.
		if (isStringConcatFactory(indyInsn)) {
			return createStringConcatValue(indyInsn, values, lineNumber, labelName, returnValue);
		}

		if (!isLambdaMetafactory(indyInsn)) {
			return returnValue;
		}

		// For LambdaMetafactory the second bootstrap argument is the implementation method handle.
		final Handle handle = (Handle) indyInsn.bsmArgs[1];

		final StackValue variableStackValue = values.isEmpty() ? null : (StackValue) values.get(0);
		// Collected into a mutable ArrayList, also when empty, because one branch below inserts at
		// position 0.
		List<StackValue> arguments = values.isEmpty()
				? new ArrayList<StackValue>()
				: values.subList(1, values.size()).stream()
						.map(StackValue.class::cast)
						.collect(Collectors.toCollection(ArrayList::new));
		StackValue localEntity = null;
		// No captured value: use a value of the target method's owner type
		if (variableStackValue == null) {
			// Example: a non-capturing String::length gets a fresh String value as its receiver.
			localEntity = createStackValue(Type.getObjectType(handle.getOwner()));
		} else if ("this".equals(variableStackValue.getReference())) {
			// A captured this is the receiver of the implementation method.
			localEntity = variableStackValue;
		} else if (handle.getOwner().equals(this.ownerClassName)) {
			arguments.add(0, variableStackValue);
		} else {
			// Otherwise the first capture is the bound receiver of a method reference such as
			// obj::foo.
			localEntity = variableStackValue;
		}

		final int indyLine = InsnNodeUtil.getLineNumber(InsnNodeUtil.findPreviousLineNumber(indyInsn));
		final String insnStr = InsnNodeUtil.insnToText(indyInsn);
		// The lambda is not added to the recorded list here; its instruction travels with the
		// returned value.
		return new InvokeDynamicStackValue(
				returnValue.getType(), new InvokeDynamicInstruction(
						handle.getOwner(), handle.getName(), handle.getDesc(),
						localEntity, arguments, labelName, indyLine, insnStr, lineNumber));
	}

	private static boolean isStringConcatFactory(InvokeDynamicInsnNode indyInsn) {
		return "java/lang/invoke/StringConcatFactory".equals(indyInsn.bsm.getOwner())
				&& "makeConcatWithConstants".equals(indyInsn.bsm.getName());
	}

	private StackValue createStringConcatValue(
			final InvokeDynamicInsnNode insn, final List<? extends BasicValue> values, final int lineNumber,
			final String labelName, final BasicValue returnValue) {
		// The recipe holds literal text with the character U+0001 marking each dynamic argument,
		// in order. Example: "a" + x + "b" gives a recipe of a, U+0001, b and one value.
		final String recipe = (String) insn.bsmArgs[0];

		final StackValue returnStackValue = createStackValue(returnValue.getType());
		// Every popped value is a concatenation argument; there is no receiver.
		final List<StackValue> arguments = values.stream().map(StackValue.class::cast).toList();

		this.instructions.add(new StringConcatenationInstruction(
				new InstructionData(
						InsnNodeUtil.getLineNumber(InsnNodeUtil.findPreviousLineNumber(insn)),
						labelName,
						lineNumber,
						InsnNodeUtil.insnToText(insn)),
				recipe, arguments, returnStackValue));

		return returnStackValue;
	}

	private BasicValue createMethodCallValue(final MethodInsnNode methodInsn,
			final List<? extends BasicValue> values) {
		final ImmutablePair<MethodCallInstruction, BasicValue> methodCallInsnPair = this.methodInstructionFactory
				.createMethodCallInstruction(
						methodInsn, values, this.methodInformationList, this.methodNodes);
		final MethodCallInstruction methodCallInstruction = methodCallInsnPair.getKey();
		// A revisited call whose inputs equal those of the first recording returns the same return
		// value object. If the inputs differ, a second instruction is added at the same index, and
		// later revisits still compare against the first one.
		final Instruction ins = findInstructionByIndex(methodCallInstruction.getIndex());
		if (ins instanceof MethodCallInstruction) {
			final MethodCallInstruction mi = (MethodCallInstruction) ins;
			if (mi.getInputValues().equals(methodCallInstruction.getInputValues())) {
				return mi.getReturnOfMethodCall();
			}
		}
		this.instructions.add(methodCallInstruction); // Add method invocation
		return methodCallInsnPair.getValue();
	}

	/**
	 * Processes return operations from methods.
	 * Handles both void returns and returns with values.
	 * 
	 * @param insn The instruction node being processed
	 * @param value1 The return value (null for void returns)
	 * @param expectedType The expected return type
	 */
	@Override
	public void returnOperation(AbstractInsnNode insn, BasicValue value1, BasicValue expectedType) {
		final int lineNumber = InsnNodeUtil.indexOfInsn(this.methodContext, insn);
		LOGGER.debug("returnOperation: {} - currentLabel: {} - instructionIndex: {}",
				InsnNodeUtil.insnToText(insn),
				labelName(InsnNodeUtil.findPreviousLabel(insn)),
				lineNumber);

		// expectedType is null only for void methods, since createReturnTypeValue maps VOID_TYPE
		// to null.
		if (value1 == null && expectedType == null) {
			this.instructions.add(new VoidReturnInstruction(
					InsnNodeUtil.getLineNumber(InsnNodeUtil.findPreviousLineNumber(insn)),
					labelName(InsnNodeUtil.findPreviousLabel(insn)),
					lineNumber, InsnNodeUtil.insnToText(insn)));
		} else {
			final StackValue stackValue = (StackValue) value1;
			this.instructions.add(new ReturnInstruction(
					InsnNodeUtil.getLineNumber(InsnNodeUtil.findPreviousLineNumber(insn)),
					labelName(InsnNodeUtil.findPreviousLabel(insn)),
					lineNumber, InsnNodeUtil.insnToText(insn),
					stackValue));
		}
	}

	/**
	 * Merges two values during control flow analysis merge points.
	 * 
	 * @param v The first value
	 * @param w The second value
	 * @return The merged value (currently returns the second value)
	 */
	@Override
	public BasicValue merge(BasicValue v, BasicValue w) {
		// The Analyzer stores the result as the frame's value when it differs from v, then
		// revisits the successors. Returning w lets the latest incoming path's value replace the
		// old one rather than computing a common type. Whether the analysis settles therefore
		// depends on StackValue equality.
		return w;
	}

	/**
	 * Returns the list of processed instructions.
	 * The instructions are sorted by instruction index.
	 * 
	 * @return The list of instructions in order
	 */
	public List<Instruction> getInstructions() {
		final List<Instruction> sortedInstructions = new ArrayList<Instruction>(this.instructions);
		// List.sort is stable, so entries sharing an index keep their recording order.
		sortedInstructions.sort(Comparator.comparingInt(Instruction::getIndex));
		return sortedInstructions;
	}

	/**
	 * Checks if an invoke dynamic instruction is for a lambda metafactory.
	 * 
	 * @param indyInsn The invoke dynamic instruction to check
	 * @return true if this is a lambda metafactory call, false otherwise
	 */
	private boolean isLambdaMetafactory(final InvokeDynamicInsnNode indyInsn) {
		// Only the owner is checked, so both metafactory and altMetafactory bootstraps count.
		return indyInsn.bsm.getOwner().startsWith("java/lang/invoke/LambdaMetafactory");
	}

	/**
	 * Returns the list of method parameter values.
	 * 
	 * @return The list of parameter StackValues
	 */
	public List<StackValue> getParameters() {
		// Returns the live list, not a copy.
		return this.parameters;
	}

	private String labelName(final LabelNode labelNode) {
		return this.methodContext.getLabelName(labelNode);
	}

	@Override
	public BasicValue newReturnTypeValue(Type type) {
		// The Analyzer calls this hook and newParameterValue for the return type and each
		// parameter slot. They delegate so that the public create methods and the hooks behave
		// alike.
		return createReturnTypeValue(type);
	}

	@Override
	public BasicValue newParameterValue(boolean isInstanceMethod, int argNumber, Type type) {
		return createParameterValue(isInstanceMethod, argNumber, type);
	}
}

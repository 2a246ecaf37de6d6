/*
 * Helpers the stream handlers use to turn a stream source into element values, feed them through
 * the stream's lambda and record emptiness branches. createElement and createCollectionElement
 * build a fresh element and tie it to the collection in the solver through a list-get or map-get
 * constraint. resolveStreamPairs finds the lambda among the call's parameters.
 * mapValuesThroughLambda binds each element to the lambda's parameter stack values, runs it
 * through InstructionHandlerFactory and pairs each input with its result. invokeLambdaMethod first
 * swaps the invokedynamic stack value's instruction for a call built from the target method found
 * in the current class.
 */
package ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.parser.AbstractState;
import ai.ixnevio.core.parser.asm.MethodInformation;
import ai.ixnevio.core.parser.asm.Parameter2;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.InvokeDynamicStackValue;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstruction;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstructionConstructor;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstructionField;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstructionInternalMethod;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstructionLocalVariable;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstructionTransitive;
import ai.ixnevio.core.parser.asm.instruction.ReturnInstruction;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerFactory;
import ai.ixnevio.core.parser.asm.instruction.util.MethodInstructionFactory;
import ai.ixnevio.core.parser.asm.instruction.util.ValueCreator;
import ai.ixnevio.core.parser.asm.util.TypeNameUtil;
import ai.ixnevio.core.parser.model.BranchExpression;
import ai.ixnevio.core.parser.source.BranchExpressionParserRegistry;
import ai.ixnevio.core.smt.z3.ArraySymbol;
import ai.ixnevio.core.smt.z3.SolverContext;
import ai.ixnevio.core.smt.z3.expression.creator.collection.ListGetCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.MapGetExpressionCreator2;

import com.github.javaparser.ast.expr.NameExpr;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class StreamElementResolver {
	/**
	 * Used for type checks, class utilities and running instruction handlers.
	 */
	private final ClassLoader classLoader;

	public StreamElementResolver(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	/**
	 * A map source yields a Map$Entry pair of fresh key and value values, linked by a map-get
	 * constraint. Any other source yields one value of the element generic type, linked by
	 * list-get at the depth index. Returns null when the map's generic type cannot be split into
	 * key and value.
	 */
	public Value createElement(final AbstractState state, final Value stackValue,
			final SolverContext solver, final ArraySymbol arraySymbol) {
		final Value element;
		if (new TypeUtil(classLoader).isMap(stackValue.getValueType())) {
			final var keyValuePair = ClassUtil
					.extractMapKeyValuePairFromGenericValue(stackValue.getGenericValueType());
			if (keyValuePair == null)
				return null;
			final var key = ClassUtil.extractClassAndGeneric(keyValuePair.getLeft());
			final var value = ClassUtil.extractClassAndGeneric(keyValuePair.getRight());
			final var keyElement = state.getValueCreator().createNewValue(key.getLeft(), key.getRight(), null,
					stackValue.getUuid(), null);
			final var valueElement = state.getValueCreator().createNewValue(value.getLeft(), value.getRight(), null,
					stackValue.getUuid(), null);
			solver.applyCreator(new MapGetExpressionCreator2(stackValue, keyElement, valueElement));
			element = Value.builder().ixnevioType(IxnevioType.PAIR).content(new PairContent(keyElement, valueElement))
					.valueType("java.util.Map$Entry").build();
		} else {
			final var parsedType = ClassUtil.extractClassAndGeneric(stackValue.getGenericValueType());
			element = state.getValueCreator().createNewValue(parsedType.getLeft(), parsedType.getRight(), null,
					stackValue.getUuid(), null);
			// The depth is used as the element index
			final var number = ValueCreator.createValueInt(arraySymbol.getDepth());
			solver.applyCreator(new ListGetCreator(stackValue, number, element));
		}
		return element;
	}

	/**
	 * Works like the list branch of createElement. When the element is itself a collection, it
	 * also gets suggested content holding one fresh entry of its own generic type, which
	 * StreamCollectionHandler then uses as that collection's elements instead of the solver.
	 */
	public Value createCollectionElement(final AbstractState abstractState, final Value stackValue,
			final SolverContext solver, final ArraySymbol arraySymbol) {
		final var parsedType = ClassUtil.extractClassAndGeneric(stackValue.getGenericValueType());
		final var element = abstractState.getValueCreator().createNewValue(parsedType.getLeft(), parsedType.getRight(),
				null, stackValue.getUuid(), null);
		// The depth is used as the element index
		final var number = ValueCreator.createValueInt(arraySymbol.getDepth());
		solver.applyCreator(new ListGetCreator(stackValue, number, element));
		final var elementType = element.getIxnevioType();
		if (IxnevioType.COLLECTION == elementType) {
			final var stringEntryType = ClassUtil.extractClassAndGeneric(element.getGenericValueType());
			final var entryElement = abstractState.getValueCreator().createNewValue(stringEntryType.getLeft(),
					stringEntryType.getRight(), null, element.getUuid(), null);
			element.setSuggestedContent(new CollectionContent(List.of(entryElement)));
		}
		return element;
	}
	
	/**
	 * Only the first invokedynamic parameter is used; with none, an empty list is returned and
	 * nothing is evaluated.
	 */
	public List<Pair<Value, Value>> resolveStreamPairs(final AbstractState state, final MethodCallInstruction methodInstruction, 
			final List<Value> elements) {
		final var lambdaStackValue = (InvokeDynamicStackValue) methodInstruction.getParameters().stream()
				.filter(param -> param.getStackValue().isInvokeDynamic())
				.map(param -> InvokeDynamicStackValue.from(param.getStackValue()))
				.findFirst().orElse(null);
		if (lambdaStackValue != null) 
			return mapValuesThroughLambda(elements, lambdaStackValue, state);
		else 
			return new ArrayList<>();
	}

	/**
	 * The same lambda instruction is reused for every value. Its parameter stack values are
	 * overwritten before each run, so each result is read right after that run.
	 */
	public List<Pair<Value, Value>> mapValuesThroughLambda(final List<Value> values, final InvokeDynamicStackValue lambdaStackValue, final AbstractState state) {
		final ArrayList<Pair<Value, Value>> pairs = new ArrayList<>();
		values.forEach(value -> {
			final var inputMethodInstruction =  lambdaStackValue.getMethodInstruction();
			// The element goes to the last parameter, or to the last two for a split pair; earlier
			// parameters keep their values.
			if (!inputMethodInstruction.getParameters().isEmpty()) {
				final var parametersSize = inputMethodInstruction.getParameters().size();
				final var paramType = inputMethodInstruction.getParameters().get(parametersSize-1).getType();
				// A pair is split across the last two parameters unless that last parameter is a
				// Map.Entry. Example: with parameters [c, k, v], the size is 3, so the key goes to
				// index 1 and the value to index 2.
				if (value != null && value.getIxnevioType() == IxnevioType.PAIR && !TypeUtil.isMapEntry(paramType)) {
					final var pair = (PairContent) value.getContent();
					final StackValue key = inputMethodInstruction.getParameters().get(parametersSize - 2).getStackValue();
					key.setValue(pair.getKey());
					applyValueType(key, pair.getKey());
					final StackValue val = inputMethodInstruction.getParameters().get(parametersSize - 1).getStackValue();
					val.setValue(pair.getValue());
					applyValueType(val, pair.getValue());
				} else {
					final StackValue stackValue = inputMethodInstruction.getParameters().get(parametersSize-1).getStackValue();
					stackValue.setValue(value);
					applyValueType(stackValue, value);
				}
			} else if (inputMethodInstruction instanceof MethodCallInstructionTransitive) {
				final var methodCallInstructionTransitive = (MethodCallInstructionTransitive) inputMethodInstruction;
				applyValueType(methodCallInstructionTransitive.getObjectStackValue(), value);
				methodCallInstructionTransitive.getObjectStackValue().setValue(value);
			}
			InstructionHandlerFactory.handle(state, classLoader, inputMethodInstruction);
			pairs.add(Pair.of(value, inputMethodInstruction.getReturnStackValue().getValue()));
		});
		return pairs; 
	}
	
	/**
	 * Reconciles a stack slot's declared type with a value's type. If the value's type inherits
	 * from the slot's type, the slot is narrowed, for example Object to String. Otherwise the
	 * value is retyped to the slot's type and marked updated. Nothing changes when either type is
	 * null or the two are equal.
	 */
	private void applyValueType(final StackValue stackValue, final Value value) {
		final var classUtil = new ClassUtil(classLoader);
		if (value != null && value.getValueType() != null && !Objects.equals(value.getValueType(), stackValue.getType())) {
			if (classUtil.isSecondClassInheritsFromFirstOrSame(stackValue.getType(), value.getValueType())){
				stackValue.setType(value.getValueType());
				stackValue.setGenericType(value.getGenericValueType());
			} else {
				value.setValueType(classLoader, stackValue.getType());
				value.setGenericValueType(stackValue.getGenericType());
				value.valueUpdated();
			}
		}
	}
	
	/**
	 * Runs the lambda without binding any input. For a constructor instruction it returns the
	 * built object, otherwise the return value. Returns null when no invokedynamic parameter
	 * exists.
	 */
	public Value resolveLambdaResult(final AbstractState state, final MethodCallInstruction methodInstruction) {
		final var lambdaStackValue = (InvokeDynamicStackValue) methodInstruction.getParameters().stream()
				.filter(param -> param.getStackValue().isInvokeDynamic())
				.map(param -> InvokeDynamicStackValue.from(param.getStackValue()))
				.findFirst().orElse(null);
		if (lambdaStackValue != null) {
			final var inputMethodInstruction = lambdaStackValue.getMethodInstruction();
			InstructionHandlerFactory.handle(state, classLoader, inputMethodInstruction);
			if (inputMethodInstruction instanceof MethodCallInstructionConstructor) 
				return ((MethodCallInstructionConstructor) inputMethodInstruction).getObjectStackValue().getValue();
			else return inputMethodInstruction.getReturnStackValue().getValue();
		} else 
			return null;
	}

	/**
	 * Records a branch named name.isEmpty() at the call's line, taken when the given list is
	 * empty. Example: the name items gives the expression items.isEmpty() and the symbol
	 * itemsIsEmpty. The source range is set only when a registered parser has a branch expression
	 * on that line whose text equals the name. An empty or null name records nothing.
	 */
	public void addEmptyBranchExpression(final AbstractState state, final MethodCallInstruction methodInstruction, 
			final List<Value> pairs, final String name) {
		if (StringUtils.isEmpty(name)) return;
		final var classInformation = state.getClassInformation();
		final var branchExpressionParser = BranchExpressionParserRegistry.getInstance()
				.getParser(classLoader, classInformation);
		final var sourceCodeBranchExpressions = branchExpressionParser == null ? null :
			branchExpressionParser.getBranchExpressions(methodInstruction.getLineNumber());
		final var sourceCodeBranchExpression = sourceCodeBranchExpressions == null ? null : sourceCodeBranchExpressions.stream()
				.filter(sourceCodeBranchExpression2 -> name.equals(sourceCodeBranchExpression2.getExpression())).findFirst().orElse(null);
		final var collectionName = name + "IsEmpty";
		final var expressionPrefix = name + ".isEmpty()";
		// The method name is attached only during symbolic execution.
		final var methodName = state.isSymbolicExecution() ? state.getMethodInformation().getName() : null;
		state.addBranchExpression(new BranchExpression(methodInstruction.getLineNumber(), expressionPrefix,
				sourceCodeBranchExpression == null ? null : sourceCodeBranchExpression.getExpressionRange(), pairs.isEmpty(),
						methodName, new NameExpr(collectionName)));
	}

	/**
	 * Returns the receiver stack value's name for transitive, local-variable and field calls. For
	 * any other instruction kind it returns null, so addEmptyBranchExpression records nothing.
	 */
	public String getInstructionName(final MethodCallInstruction methodInstruction) {
		if (methodInstruction instanceof MethodCallInstructionTransitive) {
			final var instruction = (MethodCallInstructionTransitive) methodInstruction;
			return instruction.getObjectStackValue().getName();
		} else if (methodInstruction instanceof MethodCallInstructionLocalVariable) {
			final var instruction = (MethodCallInstructionLocalVariable) methodInstruction;
			return instruction.getLocalVariableStackValue().getName();
		} else if (methodInstruction instanceof MethodCallInstructionField) {
			final var instruction = (MethodCallInstructionField) methodInstruction;
			return instruction.getFieldStackValue().getName();
		}
		return null;
	}

	/**
	 * Takes the first method in the current class with the invokedynamic target's name, so
	 * overloads are not told apart. It builds a call from that method's parameters bound to the
	 * captured values, its return type, its exceptions and its first return instruction's value.
	 * Nothing changes when no method is found.
	 */
	public void invokeLambdaMethod(final AbstractState state, final InvokeDynamicStackValue invokeDynamicStackValue) {
		final var methodInformation = findMethodByName(state, invokeDynamicStackValue.getInvokeDynamicInstruction().getMethodName());
		final var classUtil = new ClassUtil(classLoader);
		if (methodInformation != null) {
			final var inputMethodInstruction = invokeDynamicStackValue.getInvokeDynamicInstruction();
			final var returnInstruction = methodInformation.getAllInstructions().stream()
					.filter(ReturnInstruction.class::isInstance)
					.map(ReturnInstruction.class::cast)
					.findFirst();
			// Lambda bodies are recognised by the lambda$ name prefix.
			final var isLambda = invokeDynamicStackValue.getInvokeDynamicInstruction().getMethodName().startsWith("lambda$");
			final var parameters = bindLambdaParameters(methodInformation.getParameters(), inputMethodInstruction.getCapturedValues());
			final var sameClass = TypeNameUtil
					.getClassNameFromInternal(inputMethodInstruction.getOwner())
					.equals(state.getCompleteClassName());
			final var clone = MethodInstructionFactory.createMethodCallInstruction(inputMethodInstruction.getLineNumber(),
					inputMethodInstruction.getOpcode(), inputMethodInstruction.getHandleTag(), inputMethodInstruction.getHandleOwner(),
					inputMethodInstruction.getMethodName(), inputMethodInstruction.getDescriptor(), parameters, 
					ImmutablePair.of(methodInformation.getReturnType(), methodInformation.getGenericReturnType()),
					methodInformation.getThrowsExceptions(),
					returnInstruction.map((Function<ReturnInstruction, StackValue>) ReturnInstruction::getReturnValue).orElse(null),
					methodInformation.getAccess(), isLambda, sameClass, null, 
					classUtil.isSecondClassInheritsFromFirstOrSame(inputMethodInstruction.getOwner(), methodInformation.getClassName()), 
					inputMethodInstruction.getOwner());
			// Internal-method calls also carry the resolved MethodInformation.
			if (clone instanceof MethodCallInstructionInternalMethod) {
				((MethodCallInstructionInternalMethod) clone).setMethodInformation(methodInformation);
			}
			invokeDynamicStackValue.setMethodInstruction(clone);
		}
	}

	/**
	 * Sets each parameter's stack value to the captured value with the same name, using the first
	 * match. The returned list is new but holds the same Parameter2 objects, so the binding shows
	 * through both lists. Parameters with no same-named captured value are left unchanged.
	 */
	private static List<Parameter2> bindLambdaParameters(List<Parameter2> parameters, List<StackValue> lambdaParameters) {
		final var mergedParams = new ArrayList<>(parameters);
		parameters.forEach(param -> {
			lambdaParameters.stream().filter(lambdaParam -> lambdaParam.getName().equals(param.getName()))
					.findFirst().ifPresent(lambdaParam -> param.getStackValue().setValue(lambdaParam.getValue()));
		});
		return mergedParams;
	}

	private static MethodInformation findMethodByName(AbstractState state, String methodName) {
		return state.getClassInformation().getMethods().stream().filter(method -> method.getName().equals(methodName))
				.findFirst().orElse(null);
	}

}

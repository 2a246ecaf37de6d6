/*
 * Supports calls that take a lambda or method reference produced by invokedynamic. The create
 * methods find the target method of the analysed class by name, build a MethodCallInstruction from
 * it and store it on the InvokeDynamicStackValue. The execute methods later find that stack value
 * among a call's parameters and run the stored instruction through InstructionHandlerFactory,
 * either once or once per item, after binding the item to its parameters. So for a given stack
 * value the create methods must run before the execute methods. The item methods make symbolic
 * elements of a list or map and register Z3 expressions tying them to the collection.
 */
package ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.parser.asm.MethodInformation;
import ai.ixnevio.core.parser.asm.MethodParameter;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.InvokeDynamicStackValue;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.InvokeDynamicInstruction;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstruction;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstructionConstructor;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstructionInternalMethod;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstructionTransitive;
import ai.ixnevio.core.parser.asm.instruction.ReturnInstruction;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerFactory;
import ai.ixnevio.core.parser.asm.instruction.util.MethodInstructionFactory;
import ai.ixnevio.core.parser.asm.instruction.util.ValueCreator;
import ai.ixnevio.core.parser.asm.util.AsmClassUtil;
import ai.ixnevio.core.smt.z3.SequenceValueExpressions;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.collection.ListGetExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.MapGetExpressionCreator;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.objectweb.asm.Type;

@UtilityClass
public class InvokeDynamicHandlerUtil {
	
	/**
	 * Map values yield a PAIR whose key and value come from the map's generic types, linked by a
	 * MapGetExpressionCreator; null is returned when the generic cannot be split into key and
	 * value. Other collections yield one element of their generic type, constrained by a
	 * ListGetExpressionCreator at an index built from the sequence's length.
	 */
	public static Value createAndAddToListItemValue(MethodPathBuilderContext methodPathBuilderContext,
			Value listValue, Z3ContextManager z3ContextManager, SequenceValueExpressions sequenceValueExpressions) {
		Value itemValue;
		if(TypeUtil.isMap(listValue.getValueType())) {
			ImmutablePair<String, String> typePair = ClassUtil.extractMapKeyValuePairFromGenericValue(listValue.getGenericValueType());
			if(typePair == null) {
				return null;
			}
			ImmutablePair<String, String> typeKeyPair = ClassUtil.extractClassAndGeneric(typePair.getLeft());
	        ImmutablePair<String, String> typeValuePair = ClassUtil.extractClassAndGeneric(typePair.getRight());
			Value itemKey = methodPathBuilderContext.getValueCreator().createNewValue(typeKeyPair.getLeft(), typeKeyPair.getRight(), null, listValue.getUuid(), null);
			Value itemMapValue = methodPathBuilderContext.getValueCreator().createNewValue(typeValuePair.getLeft(), typeValuePair.getRight(), null, listValue.getUuid(), null);
			z3ContextManager.createExpression(new MapGetExpressionCreator(listValue, itemKey, itemMapValue));
			
			// The pair is typed java.util.Map$Entry so that lambdas over entrySet can receive it.
			itemValue = Value.builder()
			.ixnevioType(IxnevioType.PAIR)
			.content(new PairContent(itemKey, itemMapValue))
			.valueType("java.util.Map$Entry")
			.build();
		} else {
			ImmutablePair<String, String> typePair = ClassUtil.extractClassAndGeneric(listValue.getGenericValueType());
			itemValue = methodPathBuilderContext.getValueCreator().createNewValue(typePair.getLeft(), typePair.getRight(), null, listValue.getUuid(), null);
			Value indexValue = ValueCreator.createValueInt(sequenceValueExpressions.getLength());
			z3ContextManager.createExpression(new ListGetExpressionCreator(listValue, indexValue, itemValue));
		}
		return itemValue;
	}
	
	/**
	 * Same as the list branch above, and when the element is itself a collection it gets one inner
	 * element as suggested content. For example, a List<List<String>> produces an inner list that
	 * suggests a single String value.
	 */
	public static Value createListAndAddToListItemValue(MethodPathBuilderContext methodPathBuilderContext,
			Value listValue, Z3ContextManager z3ContextManager, SequenceValueExpressions sequenceValueExpressions) {
		ImmutablePair<String, String> typePair = ClassUtil.extractClassAndGeneric(listValue.getGenericValueType());
		Value itemValue = methodPathBuilderContext.getValueCreator().createNewValue(typePair.getLeft(), typePair.getRight(), null, listValue.getUuid(), null);
		Value indexValue = ValueCreator.createValueInt(sequenceValueExpressions.getLength());
		z3ContextManager.createExpression(new ListGetExpressionCreator(listValue, indexValue, itemValue));

		if(IxnevioType.COLLECTION == itemValue.getIxnevioType()) {//if collection then add one single item into collection
			ImmutablePair<String, String> innerTypePair = ClassUtil.extractClassAndGeneric(itemValue.getGenericValueType());
			Value innerItemValue = methodPathBuilderContext.getValueCreator().createNewValue(innerTypePair.getLeft(), innerTypePair.getRight(), null, itemValue.getUuid(), null);
			itemValue.setSuggestedContent(new CollectionContent(List.of(innerItemValue)));
		} 
		return itemValue;
	}
    
	/**
	 * Uses the first parameter that carries an invokedynamic stack value. When there is none, an
	 * empty list is returned and no handler runs.
	 */
	public static List<Pair<Value, Value>> executeInvokeDynamicForAllItems(MethodPathBuilderContext methodPathBuilderContext, 
    		MethodCallInstruction methodCallInstruction, List<Value> itemValuesToProcess) {
    	InvokeDynamicStackValue invokeDynamicStackValue = methodCallInstruction.getParameters().stream()
    	    	.filter(methodParameter -> methodParameter.getParserStackValue().isInvokeDynamicStackValue())
    	    	.map(methodParameter -> InvokeDynamicStackValue.getInvokeDynamicStackValue(methodParameter.getParserStackValue()))
    	    	.findFirst()
    	    	.orElse(null);
    	List<Pair<Value, Value>> itemValuesResult;
    	if(invokeDynamicStackValue != null) {
    		itemValuesResult = executeInvokeDynamicForEachItems(itemValuesToProcess, invokeDynamicStackValue, methodPathBuilderContext);
    	} else {
    		itemValuesResult = new ArrayList<>();
    	}
    	return itemValuesResult;
    }
    	    
	/**
	 * For each item, binds the item to the lambda's parameters, runs the stored instruction and
	 * records the pair (item, call return value). The same instruction and stack values are reused
	 * for every item, so each binding overwrites the previous one and results must be read from
	 * the returned pairs.
	 */
	public static List<Pair<Value, Value>> executeInvokeDynamicForEachItems(List<Value> itemValuesToProcess,
			InvokeDynamicStackValue invokeDynamicStackValue, MethodPathBuilderContext methodPathBuilderContext) {
		List<Pair<Value, Value>> itemValuesResult = new ArrayList<>();
		itemValuesToProcess.forEach(itemValue -> {
			MethodCallInstruction methodCallInstructionForInvokeDynamicInstruction = invokeDynamicStackValue.getMethodCallInstructionForInvokeDynamicInstruction();
			if(!methodCallInstructionForInvokeDynamicInstruction.getParameters().isEmpty()) {
				int parameterCount = methodCallInstructionForInvokeDynamicInstruction.getParameters().size();
				// Captured variables come first in a javac lambda method's parameters, so the item
				// is bound to the trailing parameters.
				String lastParameterValueType = methodCallInstructionForInvokeDynamicInstruction.getParameters().get(parameterCount - 1).getType();
				// A PAIR is split only when there are at least two parameters and the last is not
				// a Map.Entry or an Apache Pair. For example, (k, v) -> … gets the key and the
				// value separately, while e -> … taking an Entry gets the whole pair.
				if(itemValue != null && itemValue.getIxnevioType() == IxnevioType.PAIR && 
						itemValue.getContent() instanceof PairContent pairContent &&
						(parameterCount >= 2 && !TypeUtil.isMapEntry(lastParameterValueType) && !TypeUtil.isApacheCommonsPair(lastParameterValueType))) {
					StackValue parserStackValueKey = methodCallInstructionForInvokeDynamicInstruction.getParameters().get(parameterCount - 2).getParserStackValue();
					parserStackValueKey.setRealValue(pairContent.getKey());
					adjustClassTypeIfNeeded(parserStackValueKey, pairContent.getKey());
					StackValue parserStackValueValue = methodCallInstructionForInvokeDynamicInstruction.getParameters().get(parameterCount - 1).getParserStackValue();
					parserStackValueValue.setRealValue(pairContent.getValue());
					adjustClassTypeIfNeeded(parserStackValueValue, pairContent.getValue());
				} else {
					StackValue parserStackValue = methodCallInstructionForInvokeDynamicInstruction.getParameters().get(parameterCount - 1).getParserStackValue();
					parserStackValue.setRealValue(itemValue);
					adjustClassTypeIfNeeded(parserStackValue, itemValue);
				}
			} else if(methodCallInstructionForInvokeDynamicInstruction instanceof MethodCallInstructionTransitive transitive) {
				//When there are no parameters then means it is a predictable method - need to set the value of the item to the method variable TODO:: implement for the rest of the predictable methods
				adjustClassTypeIfNeeded(transitive.getVariable(), itemValue);
				// The type is reconciled before the real value is set on the captured-free
				// variable.
				transitive.getVariable().setRealValue(itemValue);
			}
			// The return value is read right after handling, before the next item rebinds the
			// parameters.
			InstructionHandlerFactory.handle(methodPathBuilderContext, methodCallInstructionForInvokeDynamicInstruction);
			itemValuesResult.add(Pair.of(itemValue, methodCallInstructionForInvokeDynamicInstruction.getReturnOfMethodCall().getRealValue()));
		});
		return itemValuesResult;
	}
	
	/**
	 * Narrows whichever side is broader. If the item's type is the declared class or a subclass of
	 * it, the stack value takes the item's type and generic, so a declared Object with a String
	 * item becomes String. Otherwise the item is retyped to the declared class and marked updated.
	 * A null item or one with no value type is left unchanged.
	 */
	private static void adjustClassTypeIfNeeded(StackValue parserStackValue, Value itemValue) {
		if(itemValue != null && itemValue.getValueType() != null) {
			if(ClassUtil.isSecondClassInheritsFromFirstOrSame(parserStackValue.getClassType(), itemValue.getValueType())) {
				parserStackValue.setClassType(itemValue.getValueType());
				parserStackValue.setGenericType(itemValue.getGenericValueType());
			} else {
				itemValue.setValueType(parserStackValue.getClassType());
				itemValue.setGenericValueType(parserStackValue.getGenericType());
				itemValue.valueUpdated();
			}
		}
	}

	/**
	 * Runs the stored instruction once. A constructor reference returns the constructed variable's
	 * real value and any other call returns its return value, while null means no parameter
	 * carried an invokedynamic value.
	 */
	public static Value executeInvokeDynamic(MethodPathBuilderContext methodPathBuilderContext,
    		MethodCallInstruction methodCallInstruction) {
    	InvokeDynamicStackValue invokeDynamicStackValue = methodCallInstruction.getParameters().stream()
		.filter(methodParameter -> methodParameter.getParserStackValue().isInvokeDynamicStackValue())
		.map(methodParameter -> InvokeDynamicStackValue.getInvokeDynamicStackValue(methodParameter.getParserStackValue()))
		.findFirst()
		.orElse(null);
    	if(invokeDynamicStackValue != null) {
    		MethodCallInstruction methodCallInstructionForInvokeDynamicInstruction = invokeDynamicStackValue.getMethodCallInstructionForInvokeDynamicInstruction();
    		InstructionHandlerFactory.handle(methodPathBuilderContext, methodCallInstructionForInvokeDynamicInstruction);
    		if(methodCallInstructionForInvokeDynamicInstruction instanceof MethodCallInstructionConstructor constructor) {
    			return constructor.getVariable().getRealValue();
    		} else {
    			return methodCallInstructionForInvokeDynamicInstruction.getReturnOfMethodCall().getRealValue();
    		}
    	} else {
    		return null;
    	}
	}

	/**
	 * This variant stops without storing anything when the target method has no ReturnInstruction.
	 */
	public static void createMethodCallInstructionForInvokeDynamic(MethodPathBuilderContext methodPathBuilderContext,
			InvokeDynamicStackValue invokeDynamicStackValue) {
		createMethodCallInstructionForInvokeDynamicInternal(methodPathBuilderContext, invokeDynamicStackValue, true);
	}
	
	/**
	 * This variant stores an instruction even for a target with no ReturnInstruction, and that
	 * instruction then returns a VOID stack value.
	 */
	public static void createMethodCallInstructionForInvokeDynamicWithoutReturnInstruction(MethodPathBuilderContext methodPathBuilderContext,
			InvokeDynamicStackValue invokeDynamicStackValue) {
		createMethodCallInstructionForInvokeDynamicInternal(methodPathBuilderContext, invokeDynamicStackValue, false);
	}
	
	private static void createMethodCallInstructionForInvokeDynamicInternal(MethodPathBuilderContext methodPathBuilderContext,
			InvokeDynamicStackValue invokeDynamicStackValue, boolean processWithReturnOnly) {
		// The target is matched by name only, taking the first method of the analysed class with
		// that name. When none is found, nothing is stored.
		String methodCalled = invokeDynamicStackValue.getInvokeDynamicInstruction().getMethodNameCalled();
		MethodInformation foundMethod = findMethodByName(methodPathBuilderContext, methodCalled);
		if(foundMethod != null) {
			InvokeDynamicInstruction invokeDynamicInstruction = invokeDynamicStackValue.getInvokeDynamicInstruction();
			// The first ReturnInstruction's evaluated stack value becomes the call's return stack
			// value.
			Optional<ReturnInstruction> foundMethodReturnInstruction = foundMethod.getAllInstructions().stream()
					.filter(ReturnInstruction.class::isInstance)
					.map(ReturnInstruction.class::cast)
					.findFirst();
			if(processWithReturnOnly && foundMethodReturnInstruction.isEmpty()) {
				return;
			}
			
			// javac names generated lambda bodies with the lambda$ prefix, and method references
			// keep their target's name.
			boolean isLambda = invokeDynamicStackValue.getInvokeDynamicInstruction().getMethodNameCalled().startsWith("lambda$");
			List<MethodParameter> methodParameterList = createMethodInputParameterList(foundMethod.getParameters(), invokeDynamicInstruction.getParametersPassed());
			// The owner is an internal name with slashes, so it is converted before being compared
			// with the analysed class name.
			boolean isOwnerTheClassBeingAnalysed = AsmClassUtil.obtainClassNameFromInternalType(invokeDynamicInstruction.getOwner()).equals(methodPathBuilderContext.getClassName());

			MethodCallInstruction methodCallInstruction = MethodInstructionFactory.createMethodCallInstruction(
					invokeDynamicInstruction.getLineNumber(),
					invokeDynamicInstruction.getLabel(),
					invokeDynamicInstruction.getInstructionIndex(),
					invokeDynamicInstruction.getMethodDesc(),
					invokeDynamicInstruction.getMethodNameCalled(),
					invokeDynamicInstruction.getObjectCalledPassedAsParameter(),
					methodParameterList,
					ImmutablePair.of(foundMethod.getReturnType(), foundMethod.getGenericReturnType()),
					foundMethod.getThrowsExceptions(), 
					foundMethodReturnInstruction.map(ReturnInstruction::getEvaluated).orElse(new StackValue(Type.VOID_TYPE)), 
					foundMethod.getAccess(),
					isLambda, 
					isOwnerTheClassBeingAnalysed, 
					null,
					ClassUtil.isSecondClassInheritsFromFirstOrSame(AsmClassUtil.obtainClassNameFromInternalType(invokeDynamicInstruction.getOwner()), foundMethod.getClassName()), 
					invokeDynamicInstruction.getOwner());
			// Only an internal method call gets the found MethodInformation attached, which later
			// handling can follow into its instructions.
			if(methodCallInstruction instanceof MethodCallInstructionInternalMethod methodCallInstructionInternalMethod) {//TODO:: deal with transitive methods or at least some of them
     			methodCallInstructionInternalMethod.setInternalMethodCalled(foundMethod); //FIXME check how to handle invokedynamic instructions not calling methods in the same object TODO run tests and check it works
    		}
			// The execute methods read this stored instruction back.
			invokeDynamicStackValue.setMethodCallInstructionForInvokeDynamicInstruction(methodCallInstruction);
		}
	}
	
	/**
	 * The list is a new container, but it holds the same MethodParameter objects, so setting real
	 * values here also changes the found method's own parameter stack values. Each parameter takes
	 * the real value of the first passed stack value whose reference equals its name, and
	 * unmatched parameters keep their existing value.
	 */
	private static List<MethodParameter> createMethodInputParameterList(List<MethodParameter> parametersList, List<StackValue> parametersPassedList) {
		List<MethodParameter> methodParameters = new ArrayList<>(parametersList);
		parametersList.forEach(methodParameter -> {
			parametersPassedList.stream()
			.filter(stackValue -> stackValue.getReference().equals(methodParameter.getName()))
			.findFirst()
			.ifPresent(stackValue -> methodParameter.getParserStackValue().setRealValue(stackValue.getRealValue()));
		});
		return methodParameters;
	}

	/**
	 * Returns the first method whose name equals the called name, or null when there is none.
	 */
	private static MethodInformation findMethodByName(MethodPathBuilderContext methodPathBuilderContext,
			String methodCalled) {
		return methodPathBuilderContext.getClassInformation().getMethods().stream()
		.filter(methodInformation -> methodInformation.getName().equals(methodCalled))
		.findFirst()
		.orElse(null);
	}

}

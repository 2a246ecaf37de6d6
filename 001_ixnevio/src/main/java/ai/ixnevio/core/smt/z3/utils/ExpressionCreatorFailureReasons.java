/*
 * Each constant is one reason why building an expression failed, and carries three values. The
 * first is an internal log template with SLF4J-style {} placeholders. The second is a user-facing
 * template, or null when there is no user text. The third is a boolean flag. The static helpers
 * take a reason as its name() string rather than as an enum value, so callers can pass names
 * stored elsewhere, for example a name recorded on a path by markPathFailure. Lombok @Getter
 * generates the accessors that Z3ContextManagerUtil uses to log and format these messages.
 */
package ai.ixnevio.core.smt.z3.utils;

import java.util.List;

import lombok.Getter;

/**
 * Right now we also use this class to do "warning counting in telemetry".
 */
@Getter
public enum ExpressionCreatorFailureReasons {

	/**
	 * A null second argument means there is no user text; formatMessageForUser returns null for
	 * such a constant rather than falling back to the internal message.
	 */
	MAX_TRIES_REACHED("Breaking the loop because it reached 50 tries!", null, false),
	NO_CONSTRUCTOR_PATH_WITHOUT_EXCEPTION("No path without exception found for constructor to create target object", null, false),
	BITWISE_NOT_SUPPORTED("BitwiseInstructionHandler: Can't handle bitwise operation - {}", null, true),
	CHECK_CAST_EXPRESSION_FAILURE("CheckCastInstructionHandler: Couldn't handle checkcast operation for value - {} - and class - {}", null, false),
	VALUETYPE_INCOMPATIBLE_FAILURE("Incompatible value types detected: expected: {} - actual: {}", null, true),
	EXTERNAL_FIELD_WITHOUT_ACCESS("MethodCallInstructionFieldHandler: External field without access - {}", null, false),
	ENUM_SELF_FIELD_ACCESS("GetFieldInstructionHandler: Couldn't handle enum self field access - {} - field - {}", null, false),
	LOOKUP_SWITCH_INSTRUCTION_FAILURE("LookupSwitchInstructionHandler: Couldn't handle lookup-switch operation, returning default expression", null, true),
	METHOD_CALL_INSTRUCTION_CONSTRUCTION_UNFILLED_PARAMS("MethodCallInstructionConstructorHandler: Unfilled parameters for constructor", null, true),
	/**
	 * This is one of four reasons that isReasonFromNotUnitTestableCode counts as coming from code
	 * that cannot be unit tested. Its user template has one {} placeholder, filled with the class.
	 */
	METHOD_CALL_INSTRUCTION_CONSTRUCTION_FAILURE("MethodCallInstructionConstructorHandler: Couldn't handle constructor call of the class {}",
			"No constructor found to create an object without any exception for class {}", false),
	METHOD_CALL_INSTRUCTION_FIELD_PARENT_FAILURE("MethodCallInstructionFieldHandler: Can't handle field from parent class. Field - {}", null, false),
	METHOD_CALL_INSTRUCTION_INTERNAL_METHOD_ACCESS_FAILURE("MethodCallInstructionInternalMethodHandler: Can't handle internal method call for a different class or native method. Method - {}", null, false),
	METHOD_CALL_INSTRUCTION_INTERNAL_METHOD_FAILURE("MethodCallInstructionForInternalMethod: Cannot handle instruction for method - {}", null, false),
	METHOD_CALL_INSTRUCTION_ACCESS_IGNORE_DEPENDENCY_CALLS("Method call instruction's access ignores creation of dependency call. Access - {}", null, false),
	/**
	 * The user template has two placeholders, class and method, which formatMessageForUser fills
	 * in order from the same argument array used for the internal message.
	 */
	METHOD_CALL_INSTRUCTION_UNSOLVABLE("Unsolvable instruction. Class - {}. Method - {}",
			"Method {}::{} has a unrepeatable behavior", false),
	/**
	 * The only reason that isReasonPotentialHarmFullSystemCall recognises; it also belongs to the
	 * not-unit-testable group.
	 */
	METHOD_CALL_POTENTIAL_HARM_FULL_SYSTEM_CALL("Potential harmful system call ({}) detected.",
			"Potential harmful system call ({}) detected; Learn more: https://docs.example/#disabled-generated-tests", false),
	METHOD_CALL_BUILDER_FUNCTION_NOT_ATTRIBUTE("MethodCallInstructionUtil: Builder function is not related to attribute - {}", null, false),
	RETURN_INSTRUCTION_FIELD_FROM_PARENT_CLASS_FAILURE("ReturnInstructionHandler: Can't handle case of field from parent class. Field - {}", null, false),
	GET_STATIC_FINAL_FIELD_INSTRUCTION_FIELD_NOT_ACCESSIBLE("GetStaticFieldInstructionHandler: Can't handle case of static final field. Field - {}", null, false),
	REAL_FIELD_VALUE_NOT_ACCESSIBLE("GetFieldInstructionHandler: Can't handle target object real field. Class {} - Field - {}", null, false),
	GET_FINAL_FIELD_INSTRUCTION_FIELD_NOT_ACCESSIBLE("GetFieldInstructionHandler: Can't handle case of final field of class. Class {} - Field - {}", null, false),
	REFLECTION_CALL_FAILURE("Error calling real method: class {}, method: {}", null, true),
	COLLECTION_CONTAINS_EXPRESSION_FAILURE("CollectionContainsExpressionCreator: Could not create an expression for value to be verified. ValueVerified - {} - and collectionValue - {}", null, true),
	MAP_DEFAULT_VALUE_EXPRESSION_FAILURE("MapGetOrDefaultExpressionCreator: could not create expression for map default value - {}", null, true),
	/**
	 * Recognised by isReasonUnsupportedMethodExpression through an exact, case-sensitive name
	 * comparison.
	 */
	METHOD_WITHOUT_EXPRESSION_SUPPORT("MethodWithoutExpression: method without expression - {}", "Expression missing: {}", true),
	OBJECT_REQUIRE_NON_NULL_PARAMETER_FAILURE("ObjectsRequireNonNullStaticExpressionCreator: Cannot create expression for null parameter", null, true),
	COLLECTION_VALUE_NULL("Collection value ixnevio type is null.", null, true),
	/**
	 * The last of the four not-unit-testable reasons; both of its templates take the variable name
	 * first and then the method.
	 */
	VARIABLE_THAT_COULD_NOT_BE_ISOLATED_MOCKED("Variable that could not be isolated/mocked - {} when calling method {}",
			"A variable could not be isolated/mocked when calling a method - Variable name: {} - Method: {}", true),
	FUNCTIONAL_INTERFACE_AS_INVOKE_DYNAMIC_PARAMETER_MISMATCH("Functional interface as an InvokeDynamicStackValue has a parameter count mismatch: invokeDynamicParamSize - {}. methodParamsSize - {}.", null, false),
	CLASS_TYPE_COULD_NOT_BE_MOCKED_AND_NEEDS_TO_STRING("Class type that could not be mocked and needs to string - {}", null, false),
	OBJECT_REFERENCE_COULD_NOT_BE_MOCKED_AND_NEEDS_TO_STRING("Object reference that could not be mocked and needs to string - {}", null, false),
	COLLECTION_ARRAY_WITH_CONSTRAINTS_AND_NEEDS_TO_STRING("Collection or array with constraints that needs to string", null, false),
	METHOD_CALL_INSTRUCTION_INTERNAL_METHOD_RECURSIVE_CALL("Internal method recursive calling of the same method - {}", null, false),
	DETECTED_VALUE_USE_RECURSIVE_DATA("Detected Value using recursive data. Value uuid - {}", null, false),
	DEPENDENCY_TO_THROW_EXCEPTION_NOT_FOUND("Dependency to throw exception was not found", null, true),
	/**
	 * computeIsDisabled in InputParameterCreatorCLI marks disabled paths with this name and with
	 * its messageForUser, which is null here.
	 */
	TODO_ADDED_BY_TEST_GENERATOR("TODO added by test generator", null, false),
	ERROR_RECALCULATING_SUGGESTED_VALUES("Error while recalculating suggested values", null, false),
	PROVER_COULD_NOT_SOLVE_THE_PROBLEM("Prover could not solve the problem", null, true),
	NUMBER_FORMAT_EXCEPTION("Can not format number to do arithmetic operation - {}", null, true),
	UNKNOWN_REASON("Unknown reason", null, true);

	/**
	 * Logged by logTodoReason after a fixed prefix, with the caller's arguments substituted by
	 * SLF4J.
	 */
	private final String internalMessage;
	/**
	 * Null for most constants; callers must expect a null user message.
	 */
	private final String messageForUser;
	private final boolean llmCouldSolve;

	ExpressionCreatorFailureReasons(String internalMessage, String messageForUser, boolean llmCouldSolve) {
		this.internalMessage = internalMessage;
		this.messageForUser = messageForUser;
		this.llmCouldSolve = llmCouldSolve;
	}

	/**
	 * Checks if the given reason name, is a reason which comes from
	 * a method not supported.
	 * @param reasonName The name of the reason
	 * @return true if it is a reason from a not unit testable code or false otherwise
	 */
	public static boolean isReasonFromNotUnitTestableCode(String reasonName) {

		// The group is rebuilt on every call and holds exactly four constants. A name outside it,
		// such as "UNKNOWN_REASON", yields false.
		var reasonsFromNotUnitTestableCode = List.of(VARIABLE_THAT_COULD_NOT_BE_ISOLATED_MOCKED,
				METHOD_CALL_INSTRUCTION_CONSTRUCTION_FAILURE,
				METHOD_CALL_INSTRUCTION_UNSOLVABLE,
				METHOD_CALL_POTENTIAL_HARM_FULL_SYSTEM_CALL);

		// The comparison is exact and case-sensitive. A null reasonName matches nothing, because
		// name() is never null and equals(null) is false.
		return reasonsFromNotUnitTestableCode.stream().anyMatch(reason -> reason.name().equals(reasonName));
	}

	/**
	 * Returns true only for the exact name "METHOD_CALL_POTENTIAL_HARM_FULL_SYSTEM_CALL"; null
	 * gives false.
	 */
	public static boolean isReasonPotentialHarmFullSystemCall(String reasonName) {
		return METHOD_CALL_POTENTIAL_HARM_FULL_SYSTEM_CALL.name().equals(reasonName);
	}

	public static boolean isReasonUnsupportedMethodExpression(String reasonName) {
		return METHOD_WITHOUT_EXPRESSION_SUPPORT.name().equals(reasonName);
	}

}

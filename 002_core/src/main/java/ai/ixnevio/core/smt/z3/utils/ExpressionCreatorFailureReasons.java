/*
 * Each constant pairs a failure case met while building Z3 expressions with a message template
 * whose {} markers are SLF4J parameters. ExpressionCreatorReporter.addTodoComment reads the
 * template through getComment, prefixes it, logs it with the caller's arguments and counts it in
 * telemetry under the constant's name().
 */
package ai.ixnevio.core.smt.z3.utils;

public enum ExpressionCreatorFailureReasons {
    MAX_TRIES_REACHED("Breaking the loop because it reached 50 tries!"),
    NO_CONSTRUCTOR_PATH_WITHOUT_EXCEPTION("No path without exception found for constructor to create target object"),
    BITWISE_NOT_SUPPORTED("BitwiseInstructionHandler: Can't handle bitwise operation - {}"),
    /**
     * Two placeholders, so callers pass the value first and the class second; SLF4J leaves an
     * unmatched {} as literal text and drops surplus arguments.
     */
    CHECK_CAST_EXPRESSION_FAILURE("CheckCastInstructionHandler: Couldn't handle checkcast operation for value - {} - and class - {}"),
    EXTERNAL_FIELD_FINAL_MEMBER_ACCESS("ExternalFieldInstructionHandlerUtil: Couldn't handle final member variable access for field - {} - on line - {}"),
    /**
     * This template has no placeholder, so any arguments passed with it never appear in the log
     * line.
     */
    LOOKUP_SWITCH_INSTRUCTION_FAILURE("LookupSwitchInstructionHandler: Couldn't handle lookup-switch operation, returning default expression"),
    LOOKUP_SWITCH_STRING_ENUM_FAILURE("LookupSwitchInstructionHandler: Cannot handle string or enum switch. Type - {}"),
    METHOD_CALL_INSTRUCTION_CONSTRUCTION_UNFILLED_PARAMS("MethodCallInstructionConstructorHandler: Unfilled parameters for constructor"),
    METHOD_CALL_INSTRUCTION_CONSTRUCTION_FAILURE("MethodCallInstructionConstructorHandler: Couldn't handle constructor call to another method with parameters"),
    METHOD_CALL_INSTRUCTION_FIELD_PARENT_FAILURE("MethodCallInstructionFieldHandler: Can't handle field from parent class. Field - {}"),
    METHOD_CALL_INSTRUCTION_INTERNAL_METHOD_ACCESS_FAILURE("MethodCallInstructionInternalMethodHandler: Can't handle internal method call for a different class or native method. Method - {}"),
    METHOD_CALL_INSTRUCTION_INTERNAL_METHOD_FAILURE("MethodCallInstructionForInternalMethod: Cannot handle instruction for method - {}"),
    METHOD_CALL_INSTRUCTION_ACCESS_IGNORE_DEPENDENCY_CALLS("Method call instruction's access ignores creation of dependency call. Access - {}"),
    METHOD_CALL_INSTRUCTION_UNSOLVABLE("Unsolvable instruction. Class - {}. Method - {}"),
    METHOD_CALL_BUILDER_FUNCTION_NOT_ATTRIBUTE("MethodCallInstructionUtil: Builder function is not related to attribute - {}"),
    RETURN_INSTRUCTION_FIELD_FROM_PARENT_CLASS_FAILURE("ReturnInstructionHandler: Can't handle case of field from parent class. Field - {}"),
    STREAM_COLLECT_JOINING_FAILURE("StreamCollectHandler: All the values aren't filled for joining case."),
    GET_STATIC_FINAL_FIELD_INSTRUCTION_FIELD_NOT_ACCESSIBLE("GetStaticFieldInstructionHandler: Can't handle case of static final field. Field - {}"),
    REFLECTION_CALL_FAILURE("Error calling real method: class {}, method: {}"),
    COLLECTION_CONTAINS_EXPRESSION_FAILURE("CollectionContainsExpressionCreator: Could not create an expression for value to be verified. ValueVerified - {} - and collectionValue - {}"),
    MAP_DEFAULT_VALUE_EXPRESSION_FAILURE("MapGetOrDefaultExpressionCreator: could not create expression for map default value - {}"),
    /**
     * reportMissingExpression fills this single placeholder with the method signature it builds.
     */
    METHOD_WITHOUT_EXPRESSION_SUPPORT("MethodWithoutExpression: method without expression - {}"),
    THROWABLE_UNFILLED_VALUE("ThrowableGetMessageExpressionCreator: Cannot create expression for unfilled value"),
    OBJECT_REQUIRE_NON_NULL_PARAMETER_FAILURE("ObjectsRequireNonNullStaticExpressionCreator: Cannot create expression for null parameter"),
    /**
     * checkCollectionValue hands this to reportFailure with no arguments when a value's type is
     * NULL.
     */
    COLLECTION_VALUE_NULL("Collection value ixnevio type is null."),
    VARIABLE_THAT_COULD_NOT_BE_ISOLATED_MOCKED("Variable that could not be isolated/mocked - {}"),
    /**
     * The sizes must be passed in this order, invoke-dynamic parameter count first and method
     * parameter count second, to land in the right placeholders.
     */
    FUNCTIONAL_INTERFACE_AS_INVOKE_DYNAMIC_PARAMETER_MISMATCH("Functional interface as an InvokeDynamicStackValue has a parameter count mismatch: invokeDynamicParamSize - {}. methodParamsSize - {}."),
    /**
     * ExpressionCreatorUtil.reportUnmockableType fills the placeholder with the value's type.
     */
    CLASS_TYPE_COULD_NOT_BE_MOCKED_AND_NEEDS_TO_STRING("Class type that could not be mocked and needs to string - {}"),
    METHOD_CALL_INSTRUCTION_INTERNAL_METHOD_RECURSIVE_CALL("Internal method recursive calling of the same method - {}")
    ;

    /**
     * Used as a format string, so a literal {} written into a message would be read as a
     * placeholder.
     */
    private final String comment;

    ExpressionCreatorFailureReasons(String comment) {
        this.comment = comment;
    }

    public String getComment() {
        return comment;
    }
}

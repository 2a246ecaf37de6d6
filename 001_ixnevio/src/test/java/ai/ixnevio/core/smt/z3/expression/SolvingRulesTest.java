/*
 * Builds branch conditions from expression creators on a Z3ContextManager and checks what the
 * solver, or the creator itself, decides. Unknown inputs are Values with no content and a uuid;
 * the test pins a condition's boolean result with addConstraint, or passes it to the creator, then
 * reads the suggested inputs after solveValues. When every operand is already known, the creator
 * sets the result's content at once and no solve is needed. The native libraries are loaded once
 * for the class, and each test gets its own manager and project context.
 */
package ai.ixnevio.core.smt.z3.expression;

import ai.ixnevio.core.context.ExecutionContextHolder;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.parser.asm.MethodParameter;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.model.SolverResult;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.Z3TestSupport;
import ai.ixnevio.core.smt.z3.expression.creator.collection.CollectionIsEmptyExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.enums.EnumEqualsExprCreator;
import ai.ixnevio.core.smt.z3.expression.creator.numbers.NumberGtExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.objects.ObjectsRequireNonNullStaticExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.string.StringEqualsExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.string.StringLengthExpressionCreator;
import ai.ixnevio.core.smt.z3.utils.ExpressionCreatorFailureReasons;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The expression rules branch conditions rest on (strings, null, collections, enums), each solved
 * by Z3 for real: a condition's boolean result is fixed as the branch requires, then the solver
 * suggests the inputs.
 */
class SolvingRulesTest {

    @TempDir
    static Path libDir;

    private Z3ContextManager manager;

    /**
     * Returns early when the libraries are already loaded, so other test classes in the same JVM
     * do not extract them again.
     */
    @BeforeAll
    static void loadZ3() throws Exception {
        Z3TestSupport.loadZ3(libDir);
    }

    @BeforeEach
    void setUp() {
        Z3TestSupport.setProjectContext();
        // A new manager per test keeps the constraints of one test out of the next. It is closed
        // in tearDown.
        manager = new Z3ContextManager();
    }

    @AfterEach
    void tearDown() {
        // Closes the manager before removing the context, which is the reverse of the order of
        // setUp.
        manager.close();
        ExecutionContextHolder.remove();
    }

    private static Value unknown(String type, String uuid) {
        // No content marks the value as unknown to the solver. The uuid names the symbolic
        // variable, and each test gives its own, such as "s" or "sEqualsAbc".
        return new Value(IxnevioType.BASIC, null, type, null, uuid, false);
    }

    private static Value constant(String type, Object content) {
        // A known operand: its content is fixed, so a condition between two constants needs no
        // solver.
        return new Value(IxnevioType.BASIC, RegularContent.create(content), type);
    }

    private SolverResult solve() {
        // Solves every constraint added to this manager so far. Suggested contents are written
        // back into the Value objects that the tests hold.
        return manager.solveValues().getSolverResult();
    }

    @Nested
    class Strings {

        @ParameterizedTest
        @ValueSource(booleans = {true, false})
        void equalsBranchDecidesTheSuggestedString(boolean branchTaken) {
            Value s = unknown("java.lang.String", "s");
            Value result = unknown("boolean", "sEqualsAbc");
            // The result of s.equals("abc") is an unknown boolean. The next line fixes it to the
            // branch under test.
            manager.createExpression(new StringEqualsExpressionCreator(s, constant("java.lang.String", "abc"), result));
            manager.addConstraint(result, branchTaken);

            assertThat(solve().isValuesSolved()).isTrue();
            // With true, the solver must suggest exactly "abc". With false, it may suggest any
            // other string.
            assertThat("abc".equals(s.getSuggestedContentValue())).isEqualTo(branchTaken);
        }

        @Test
        void bothStringsKnownGiveTheResultWithoutTheSolver() {
            Value result = unknown("boolean", "r");
            manager.createExpression(new StringEqualsExpressionCreator(
                    constant("java.lang.String", "abc"), constant("java.lang.String", "abd"), result));

            // "abc" and "abd" are both constants, so the creator sets the result to false itself,
            // and the test never calls solve.
            assertThat(result.getContentValue()).isEqualTo(false);
        }

        @Test
        void lengthConditionShapesTheString() {
            Value s = unknown("java.lang.String", "s");
            Value length = unknown("int", "sLength");
            manager.createExpression(new StringLengthExpressionCreator(s, length));
            // Requires length > 3, so a suggestion such as a four-character string satisfies both
            // expressions.
            manager.createExpression(new NumberGtExpressionCreator(length, constant("int", 3), true));

            assertThat(solve().isValuesSolved()).isTrue();
            assertThat((String) s.getSuggestedContentValue()).hasSizeGreaterThan(3);
        }

        @Test
        void lengthOfANonStringIsNotModelled() {
            // createExpression reports with false that it modelled nothing when the operand is not
            // a String.
            assertThat(manager.createExpression(new StringLengthExpressionCreator(
                    unknown("java.lang.Object", "o"), unknown("int", "len")))).isFalse();
        }
    }

    @Nested
    class Nulls {

        @Test
        void requireNonNullOnNullThrowsAndLeavesThePathUnsolved() {
            Value x = unknown("int", "x");
            // Adds x > 0, which can be solved on its own, to show that the failure below makes the
            // whole path unsolved anyway.
            manager.createExpression(new NumberGtExpressionCreator(x, constant("int", 0), true));
            Value returned = unknown("java.lang.String", "returned");
            manager.createExpression(new ObjectsRequireNonNullStaticExpressionCreator(
                    new Value(IxnevioType.NULL, "java.lang.String"), returned));

            SolverResult result = solve();

            assertThat(returned.getIxnevioType()).isEqualTo(IxnevioType.EXCEPTION);
            assertThat(returned.getValueType()).isEqualTo("java.lang.NullPointerException");
            assertThat(result.isValuesSolved()).isFalse();
            // The failure reason recorded by the creator comes out as the first reason of the
            // result.
            assertThat(result.getFirstFailureReason())
                    .isEqualTo(ExpressionCreatorFailureReasons.OBJECT_REQUIRE_NON_NULL_PARAMETER_FAILURE);
        }

        @Test
        void requireNonNullOnAValueReturnsThatValue() {
            Value returned = unknown("java.lang.String", "returned");
            manager.createExpression(new ObjectsRequireNonNullStaticExpressionCreator(
                    constant("java.lang.String", "text"), returned));

            // A known non-null argument is passed through, so returned takes the content "text"
            // without solving.
            assertThat(returned.getContentValue()).isEqualTo("text");
        }

        @Test
        void collectionThatIsNullCannotBeModelled() {
            Value result = unknown("boolean", "r");
            manager.createExpression(new CollectionIsEmptyExpressionCreator(
                    new Value(IxnevioType.NULL, "java.util.List"), result));

            // A null collection is not modelled. The reason COLLECTION_VALUE_NULL is recorded, and
            // solve() reports it.
            assertThat(solve().getFirstFailureReason()).isEqualTo(ExpressionCreatorFailureReasons.COLLECTION_VALUE_NULL);
        }
    }

    @Nested
    class Collections {

        private Value list() {
            // A collection with unknown content, declared type List and element type Integer,
            // whose contents the solver is free to choose.
            return new Value(IxnevioType.COLLECTION, null, "java.util.List", "java.lang.Integer", "list", false);
        }

        @ParameterizedTest
        @ValueSource(booleans = {true, false})
        void isEmptyBranchDecidesTheSuggestedElements(boolean empty) {
            Value list = list();
            Value result = unknown("boolean", "listIsEmpty");
            manager.createExpression(new CollectionIsEmptyExpressionCreator(list, result));
            manager.addConstraint(result, empty);

            // The suggested content must be a CollectionContent with no elements when the
            // constraint is true, and at least one element when it is false.
            assertThat(solve().isValuesSolved()).isTrue();
            assertThat(list.getSuggestedContent()).isInstanceOf(CollectionContent.class);
            assertThat(((CollectionContent) list.getSuggestedContent()).getValues().isEmpty()).isEqualTo(empty);
        }

        @Test
        void knownElementsAnswerIsEmptyDirectly() {
            Value list = list();
            // Once the content holds one element, isEmpty is decided without the solver.
            list.setSuggestedContent(new CollectionContent(java.util.List.of(constant("java.lang.Integer", 1))));
            Value result = unknown("boolean", "r");
            manager.createExpression(new CollectionIsEmptyExpressionCreator(list, result));

            assertThat(result.getContentValue()).isEqualTo(false);
        }

        @Test
        void dequeUsedAsAStackPeeksTheLastPushedElement() {
            Value deque = new Value(IxnevioType.COLLECTION, null, "java.util.ArrayDeque", "java.lang.Integer", "deque", false);
            // Starts from a known empty content, so each push and the peek can be worked out
            // without solving.
            deque.setSuggestedContent(new CollectionContent(new java.util.ArrayList<>()));
            StackValue receiver = new StackValue(null, "java.util.ArrayDeque", "java.lang.Integer", "deque", deque);
            for (int pushed : new int[]{1, 2}) {
                StackValue argument = new StackValue(null, "java.lang.Integer", null, null, constant("java.lang.Integer", pushed));
                // Calls go through the util by method name, as a call in the analysed code would.
                // Each push gets its own void result uuid.
                CollectionExpressionCreatorUtil.createExpression(manager, receiver, "push",
                        java.util.List.of(new MethodParameter("e", "e", "java.lang.Object", null, argument, java.util.List.of())),
                        unknown("void", "pushed" + pushed));
            }
            Value top = unknown("java.lang.Integer", "top");
            CollectionExpressionCreatorUtil.createExpression(manager, receiver, "peek", java.util.List.of(), top);

            // Pushes 1, then 2. Peek returns the last one pushed (stack order), so 2 and not 1.
            assertThat(top.getContentValue()).isEqualTo(2);
        }

        @Test
        void addAllToAnUnmodifiableListGivesTheExceptionAsASingleAddDoes() {
            Value fixed = list();
            fixed.setSuggestedContent(new CollectionContent(java.util.List.of(constant("java.lang.Integer", 1))));
            Value more = new Value(IxnevioType.COLLECTION, null, "java.util.List", "java.lang.Integer", "more", false);
            more.setSuggestedContent(new CollectionContent(java.util.List.of(constant("java.lang.Integer", 2))));
            StackValue receiver = new StackValue(null, "java.util.List", "java.lang.Integer", "list", fixed);
            StackValue argument = new StackValue(null, "java.util.List", "java.lang.Integer", "more", more);
            Value added = unknown("boolean", "added");
            CollectionExpressionCreatorUtil.createExpression(manager, receiver, "addAll",
                    java.util.List.of(new MethodParameter("c", "c", "java.util.Collection", null, argument, java.util.List.of())), added);

            assertThat(added.getIxnevioType()).isEqualTo(IxnevioType.EXCEPTION);
            // The result of the call is replaced by an UnsupportedOperationException value instead
            // of a boolean.
            assertThat(added.getValueType()).isEqualTo("java.lang.UnsupportedOperationException");
        }

        @Test
        void removingAnElementThatIsNotThereTwiceAnswersFalseBothTimes() {
            Value flags = new Value(IxnevioType.COLLECTION, null, "java.util.List", "java.lang.Boolean", "flags", false);
            StackValue receiver = new StackValue(null, "java.util.List", "java.lang.Boolean", "flags", flags);
            Value[] results = new Value[4];
            for (int call = 0; call < 4; call++) {
                // Calls 0 and 1 are add(true). Calls 2 and 3 are remove(false), because call < 2
                // decides both the method name and the constant.
                StackValue argument = new StackValue(null, "java.lang.Boolean", null, null, constant("java.lang.Boolean", call < 2));
                results[call] = unknown("boolean", "result" + call);
                CollectionExpressionCreatorUtil.createExpression(manager, receiver, call < 2 ? "add" : "remove",
                        java.util.List.of(new MethodParameter("o", "o", "java.lang.Object", null, argument, java.util.List.of())), results[call]);
            }

            // The value false was never added, so both removals must answer false. The second
            // removal must not be changed by the first.
            assertThat(results[2].getContentValue()).isEqualTo(false);
            assertThat(results[3].getContentValue()).isEqualTo(false);
        }
    }

    @Nested
    class Enums {

        private Value day(String uuid) {
            // An unknown DayOfWeek constant with no content, which the solver must choose.
            return new Value(IxnevioType.ENUM, null, "java.time.DayOfWeek", null, uuid, false);
        }

        private Value friday() {
            return new Value(IxnevioType.ENUM, RegularContent.create("FRIDAY"), "java.time.DayOfWeek");
        }

        @ParameterizedTest
        @ValueSource(booleans = {true, false})
        void equalsBranchDecidesTheSuggestedConstant(boolean equal) {
            Value day = day("day");
            // The third argument is the outcome the branch needs, and no result Value is passed.
            // The next test does the reverse: it passes no outcome and gives a result to fill.
            manager.createExpression(new EnumEqualsExprCreator(day, friday(), equal, null));

            assertThat(solve().isValuesSolved()).isTrue();
            // The suggestion must be a real constant name of the enum, such as MONDAY or FRIDAY,
            // not an arbitrary string.
            assertThat(String.valueOf(day.getSuggestedContentValue())).matches("[A-Z]+DAY");
            assertThat("FRIDAY".equals(String.valueOf(day.getSuggestedContentValue()))).isEqualTo(equal);
        }

        @Test
        void constantsOfAnotherEnumAreNeverEqual() {
            Value result = unknown("boolean", "r");
            Value month = new Value(IxnevioType.ENUM, RegularContent.create("MAY"), "java.time.Month");
            manager.createExpression(new EnumEqualsExprCreator(day("day"), month, null, result));

            // MAY belongs to another enum type, so equality is false whatever day is chosen, and
            // the creator sets it at once.
            assertThat(result.getContentValue()).isEqualTo(false);
        }
    }
}

/*
 * Drives Z3ContextManager directly. Each test builds Values for parameters and constants and adds
 * constraints through expression creators, in the order a path's instructions would give them. It
 * then calls solveValues and reads the SolverResult and each Value's suggested content. Before
 * each test a project context is set, and after it the context is removed from
 * ExecutionContextHolder. Some tests show a constraint rejected at once when it is added, or a
 * path reported unsolved with a failure reason while partial values are still suggested.
 */
package ai.ixnevio.core.smt.z3;

import ai.ixnevio.core.context.ExecutionContextHolder;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.parser.asm.instruction.BitwiseInstruction;
import ai.ixnevio.core.parser.model.SolverResult;
import ai.ixnevio.core.smt.z3.expression.ConstraintNotSolvedException;
import ai.ixnevio.core.smt.z3.expression.creator.IfHandlerBooleanEqualsExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.arithmetic.BitwiseExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.arithmetic.RemainderExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.CollectionSizeExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.ListGetExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.ListSetExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.StackPeekExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.numbers.NumberGeExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.numbers.NumberGtExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.numbers.NumberLeExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.numbers.NumberLtExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.staticmath.withinverse.CosInverseExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.staticmath.withinverse.ExpInverseExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.string.StringConcatExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.string.StringReplaceExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.string.StringStartsWithExpressionCreator;
import ai.ixnevio.core.smt.z3.utils.ExpressionCreatorFailureReasons;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.within;

/**
 * A path's branch conditions on an int parameter, as the IF_ICMPGT / IF_ICMPLT handlers hand them
 * to the solver, solved by Z3 for real.
 */
class PathSolvingTest {

    /**
     * The field is static because BeforeAll needs the directory before any test instance exists.
     */
    @TempDir
    static Path libDir;

    @BeforeAll
    static void loadZ3() throws Exception {
        Z3TestSupport.loadZ3(libDir);
    }

    @BeforeEach
    void setUp() {
        Z3TestSupport.setProjectContext();
    }

    @AfterEach
    void tearDown() {
        // Clears the context set in setUp, so that it does not carry over into a later test on the
        // same thread.
        ExecutionContextHolder.remove();
    }

    private static Value intParameter(String uuid) {
        // A parameter has no content and is known by its uuid, so its value is left for the solver
        // to choose.
        return new Value(IxnevioType.BASIC, null, "int", null, uuid, false);
    }

    private static Value intConstant(int value) {
        // A constant carries its own content, so the solver treats it as fixed.
        return new Value(IxnevioType.BASIC, RegularContent.create(value), "int");
    }

    private static Value doubleParameter(String uuid) {
        return new Value(IxnevioType.BASIC, null, "double", null, uuid, false);
    }

    private static Value doubleConstant(double value) {
        return new Value(IxnevioType.BASIC, RegularContent.create(value), "double");
    }

    private static Value stringConstant(String value) {
        return new Value(IxnevioType.BASIC, RegularContent.create(value), "java.lang.String");
    }

    @Test
    void pathWithXBetweenFiveAndTenGetsSuggestedValueInsideTheRange() {
        Value x = intParameter("x");
        try (Z3ContextManager manager = new Z3ContextManager()) {
            // The true flag adds the condition as written; false adds its negation, as in the next
            // test.
            manager.createExpression(new NumberGtExpressionCreator(x, intConstant(5), true));
            manager.createExpression(new NumberLtExpressionCreator(x, intConstant(10), true));

            SolverResult result = manager.solveValues().getSolverResult();

            assertThat(result.isValuesSolved()).isTrue();
            assertThat(result.getFirstFailureReason()).isNull();
            // x > 5 and x < 10 over ints leave only 6, 7, 8 and 9.
            assertThat(((Number) x.getSuggestedContentValue()).intValue()).isBetween(6, 9);
        }
    }

    @Test
    void negatedBranchConditionIsSolvedOutsideTheRange() {
        Value x = intParameter("x");
        try (Z3ContextManager manager = new Z3ContextManager()) {
            // the else branch of "if (x > 5)": x <= 5
            manager.createExpression(new NumberGtExpressionCreator(x, intConstant(5), false));

            assertThat(manager.solveValues().getSolverResult().isValuesSolved()).isTrue();
            // Negating x > 5 leaves x <= 5, so 5 itself is an allowed answer.
            assertThat(((Number) x.getSuggestedContentValue()).intValue()).isLessThanOrEqualTo(5);
        }
    }

    @Test
    void contradictingConditionIsRejectedWhenAdded() {
        Value x = intParameter("x");
        try (Z3ContextManager manager = new Z3ContextManager()) {
            manager.createExpression(new NumberGtExpressionCreator(x, intConstant(10), true));

            // Each constraint is checked as it is added: with x > 10 already in place, x < 5 has
            // no solution, so createExpression throws at once.
            assertThatThrownBy(() -> manager.createExpression(new NumberLtExpressionCreator(x, intConstant(5), true)))
                    .isInstanceOf(ConstraintNotSolvedException.class);
        }
    }

    @Test
    void unsatisfiablePathIsReportedUnsolvedWithItsFailureReason() {
        Value x = intParameter("x");
        try (Z3ContextManager manager = new Z3ContextManager()) {
            manager.createExpression(new NumberGtExpressionCreator(x, intConstant(10), true));
            // This skips the check for the next constraint only, so the contradiction reaches the
            // solver and is found only when solving.
            manager.setSkipNextAddConstraintTryingFirst(true);
            manager.createExpression(new NumberLtExpressionCreator(x, intConstant(5), true));

            SolverResult result = manager.solveValues().getSolverResult();

            assertThat(result.isValuesSolved()).isFalse();
            assertThat(result.getFirstFailureReason())
                    .isEqualTo(ExpressionCreatorFailureReasons.PROVER_COULD_NOT_SOLVE_THE_PROBLEM);
            // When solving fails, x gets no suggested content at all.
            assertThat(x.getSuggestedContent()).isNull();
        }
    }

    @Test
    void pathWithACallWithoutExpressionIsUnsolvedWithThatReason() {
        Value x = intParameter("x");
        try (Z3ContextManager manager = new Z3ContextManager()) {
            manager.createExpression(new NumberGtExpressionCreator(x, intConstant(5), true));
            // Records that the path contains a call the solver has no expression for; the string
            // identifies that call.
            manager.markCouldNotCreateSomeExpressionCreator(
                    ExpressionCreatorFailureReasons.METHOD_WITHOUT_EXPRESSION_SUPPORT, "com.acme.Service.call()");

            SolverResult result = manager.solveValues().getSolverResult();

            assertThat(result.isValuesSolved()).isFalse();
            assertThat(result.getFirstFailureReason())
                    .isEqualTo(ExpressionCreatorFailureReasons.METHOD_WITHOUT_EXPRESSION_SUPPORT);
            // the values the solver could fix are still suggested
            assertThat(((Number) x.getSuggestedContentValue()).intValue()).isGreaterThan(5);
        }
    }

    @Test
    void aNegativeRemainderTakesTheDividendsSignAsInJava() {
        Value x = intParameter("x");
        Value remainder = intParameter("r");
        try (Z3ContextManager manager = new Z3ContextManager()) {
            // "if (x % 3 < 0)"
            manager.createExpression(new RemainderExpressionCreator(false, x, intConstant(3), remainder));
            manager.createExpression(new NumberLtExpressionCreator(remainder, intConstant(0), true));

            assertThat(manager.solveValues().getSolverResult().isValuesSolved()).isTrue();
            assertThat(((Number) x.getSuggestedContentValue()).intValue() % 3).isNegative();
        }
    }

    @Test
    void aBitwiseOperationWithALiteralZeroIsSolved() {
        Value x = intParameter("x");
        Value result = intParameter("r");
        try (Z3ContextManager manager = new Z3ContextManager()) {
            // "if ((x | 0) > 5)"
            manager.createExpression(new BitwiseExpressionCreator(BitwiseInstruction.Type.OR, x, intConstant(0), result));
            manager.createExpression(new NumberGtExpressionCreator(result, intConstant(5), true));

            assertThat(manager.solveValues().getSolverResult().isValuesSolved()).isTrue();
            assertThat(((Number) x.getSuggestedContentValue()).intValue()).isGreaterThan(5);
        }
    }

    @Test
    void aNegativeIntConcatenatedToAStringIsSolved() {
        Value x = intParameter("x");
        Value text = new Value(IxnevioType.BASIC, null, "java.lang.String", null, "s", false);
        try (Z3ContextManager manager = new Z3ContextManager()) {
            // "String s = "n=" + x; if (x < 0)"
            manager.createExpression(new StringConcatExpressionCreator(List.of(stringConstant("n="), x), text));
            manager.createExpression(new NumberLtExpressionCreator(x, intConstant(0), true));

            assertThat(manager.solveValues().getSolverResult().isValuesSolved()).isTrue();
            assertThat(text.getSuggestedContentValue()).isEqualTo("n=" + x.getSuggestedContentValue());
        }
    }

    @Test
    void startsWithAtASymbolicOffsetOfAKnownStringIsSolved() {
        Value x = intParameter("x");
        Value startsWith = new Value(IxnevioType.BASIC, null, "boolean", null, "b", false);
        try (Z3ContextManager manager = new Z3ContextManager()) {
            // "if ("hello".startsWith("lo", x))"
            manager.createExpression(new StringStartsWithExpressionCreator(stringConstant("hello"), stringConstant("lo"), x, startsWith));
            manager.createExpression(new IfHandlerBooleanEqualsExpressionCreator(startsWith, true));

            assertThat(manager.solveValues().getSolverResult().isValuesSolved()).isTrue();
            assertThat(((Number) x.getSuggestedContentValue()).intValue()).isEqualTo(3);
        }
    }

    @Test
    void peekOnAStackParameterIsSolvedAsItsLastElement() {
        Value stack = new Value(IxnevioType.COLLECTION, null, "java.util.Stack", "java.lang.Integer", "s", false);
        Value size = intParameter("n");
        Value top = intParameter("top");
        try (Z3ContextManager manager = new Z3ContextManager()) {
            // "if (s.size() > 1 && s.peek() > 100)"
            manager.createExpression(new CollectionSizeExpressionCreator(stack, size));
            manager.createExpression(new NumberGtExpressionCreator(size, intConstant(1), true));
            // peek reads the top of a Stack, which is its last element, so the same top value ends
            // up last in the suggested content.
            manager.createExpression(new StackPeekExpressionCreator(stack, top));
            manager.createExpression(new NumberGtExpressionCreator(top, intConstant(100), true));

            assertThat(manager.solveValues().getSolverResult().isValuesSolved()).isTrue();
            List<Value> items = ((CollectionContent) stack.getSuggestedContent()).getValues();
            assertThat(items.get(items.size() - 1)).isSameAs(top);
        }
    }

    @Test
    void aGetAfterSetAtTheSameSymbolicIndexReadsTheNewElement() {
        Value list = new Value(IxnevioType.COLLECTION, null, "java.util.List", "java.lang.Integer", "l", false);
        Value i = intParameter("i");
        Value read = intParameter("read");
        try (Z3ContextManager manager = new Z3ContextManager()) {
            // "l.set(i, 7); int read = l.get(i);"
            manager.createExpression(new ListSetExpressionCreator(list, i, intConstant(7), intParameter("old")));
            manager.createExpression(new ListGetExpressionCreator(list, i, read));

            // read already holds 7 before solveValues is called, because a get at the index that
            // was just set yields the stored value directly.
            assertThat(read.getContentValue()).isEqualTo(7);
            assertThat(manager.solveValues().getSolverResult().isValuesSolved()).isTrue();
        }
    }

    @Test
    void aCosineWhoseAcosDoesNotRoundTripExactlyIsSolved() {
        Value x = doubleParameter("x");
        Value cos = doubleParameter("c");
        Value half = doubleConstant(0.5);
        try (Z3ContextManager manager = new Z3ContextManager()) {
            // "if (Math.cos(x) == 0.5)", while Math.cos(Math.acos(0.5)) is not exactly 0.5
            manager.createExpression(new CosInverseExpressionCreator(x, cos));
            // The two bounds c >= 0.5 and c <= 0.5 together express c == 0.5.
            manager.createExpression(new NumberGeExpressionCreator(cos, half, true));
            manager.createExpression(new NumberLeExpressionCreator(cos, half, true));

            assertThat(manager.solveValues().getSolverResult().isValuesSolved()).isTrue();
            // The check allows a 1e-9 tolerance, because the cosine of the suggested x need not be
            // exactly 0.5.
            assertThat(Math.cos(((Number) x.getSuggestedContentValue()).doubleValue())).isCloseTo(0.5, within(1e-9));
        }
    }

    @Test
    void anExponentialWhoseLogDoesNotRoundTripExactlyIsSolved() {
        Value x = doubleParameter("x");
        Value exp = doubleParameter("e");
        Value three = doubleConstant(3.0);
        try (Z3ContextManager manager = new Z3ContextManager()) {
            // "if (Math.exp(x) == 3.0)", while Math.exp(Math.log(3.0)) is not exactly 3.0
            manager.createExpression(new ExpInverseExpressionCreator(x, exp));
            // The two bounds pin e to exactly 3.0, just as the cosine test pins c to 0.5.
            manager.createExpression(new NumberGeExpressionCreator(exp, three, true));
            manager.createExpression(new NumberLeExpressionCreator(exp, three, true));

            assertThat(manager.solveValues().getSolverResult().isValuesSolved()).isTrue();
            // The same 1e-9 tolerance applies here, because the exponential of the suggested x
            // need not be exactly 3.0.
            assertThat(Math.exp(((Number) x.getSuggestedContentValue()).doubleValue())).isCloseTo(3.0, within(1e-9));
        }
    }

    @Test
    void replaceChangesEveryOccurrenceAsInJava() {
        Value replaced = new Value(IxnevioType.BASIC, null, "java.lang.String", null, "r", false);
        try (Z3ContextManager manager = new Z3ContextManager()) {
            // Java's replace changes every match, so "abab" becomes "cbcb" and not only "cbab".
            manager.createExpression(new StringReplaceExpressionCreator(stringConstant("abab"), stringConstant("a"), stringConstant("c"), replaced));

            assertThat(manager.solveValues().getSolverResult().isValuesSolved()).isTrue();
            assertThat(replaced.getSuggestedContentValue()).isEqualTo("cbcb");
        }
    }
}

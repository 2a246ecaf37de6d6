/*
 * Encodes Java's String.split into a string array for the Z3 solver in up to three steps. When the
 * input and the delimiter are both concrete, the split is done in Java and stored as the parts
 * content. Otherwise create registers string symbols and an array symbol, and the later checks
 * read concrete strings from a model, split them in Java and assert the outcome. The second check
 * binds the parts to the split of the model's input, and the third binds the input to the model's
 * parts joined with the delimiter. A concrete delimiter that holds regular-expression
 * metacharacters is rejected.
 */
package ai.ixnevio.core.smt.z3.expression.creator.string;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.ArraySymbol;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.MoreCheckExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class StringSplitCreator implements MoreCheckExpressionCreator {

    private final Value input;
    private final Value delimiter;
    private final Value parts;

    /**
     * Set by create when a solver pass is needed, and read through isNecessaryMoreCheck.
     */
    private boolean moreCheckNeeded;

    public StringSplitCreator(Value input, Value delimiter, Value parts) {
        this.input = input;
        this.delimiter = delimiter;
        this.parts = parts;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver z3Solver) {
        // A concrete delimiter containing any of these characters makes create return false, since
        // String.split reads it as a regular expression; for example "," passes but "." or "a|b"
        // does not.
        Pattern p = Pattern.compile("[.$*()+|<>?{}\\[\\]]"); // metacharacter
        if (input == null) {
            return false;
        }
        if (input.getIxnevioType() == IxnevioType.NULL) {
            return true;
        }
        if (delimiter.isFilled()) {
            String dr = (String) delimiter.getContentValue();
            // A filled delimiter whose content is null cannot be split on, so create returns
            // false.
            if (dr == null) {
                return false;
            }
            Matcher m = p.matcher(dr);
            if (m.find()) {
                return false;
            }
        }
        if (input.isFilled() && delimiter.isFilled()) {
            String inputStr = (String) input.getContentValue();
            String delimStr = (String) delimiter.getContentValue();
            // Example: "a,b,c" split on "," gives ["a", "b", "c"], stored under indices 0 to 2.
            String[] splitStr = inputStr.split(delimStr);

            parts.setContent(toArrayContent(splitStr));

        } else {
            // Only the unknown sides get symbols, so that the model of the first check holds
            // values for them.
            if (!input.isFilled()) {
                z3Solver.getStringExpr(input);
            }
            if (!delimiter.isFilled()) {
                z3Solver.getStringExpr(delimiter);
            }

            moreCheckNeeded = true;
            z3Solver.createArrayCollectionExpr(parts);
        }

        return true;
    }

    @Override
    public boolean isNecessaryMoreCheck() {
        return moreCheckNeeded;
    }

    @Override
    public void addConstraintsForSecondCheck(ClassLoader classLoader, Z3Solver z3Solver, Model model) {
        Context ctx = z3Solver.getContext();

        String delimStr;
        String inputStr;


        // Each side that is not known is read from the model and pinned to that value through
        // evaluateValue. When the input is filled, the delimiter is taken from the model, because
        // create reaches the solver path with a filled input only when the delimiter is unknown.
        if (input.isFilled()) {
            delimStr = evaluateValue(z3Solver, model, delimiter);
            inputStr = (String) input.getContentValue();
        } else {
            inputStr = evaluateValue(z3Solver, model, input);
            if (delimiter.isFilled()) {
                delimStr = (String) delimiter.getContentValue();
            } else {
                delimStr = evaluateValue(z3Solver, model, delimiter);
            }
        }

        // A null input from the model has no split, so the parts are marked contradictory.
        if (inputStr == null) {
            z3Solver.addContradiction(parts);
            return;
        }
        // The delimiter from the model is a regular expression here too, as String.split reads it
        // at run time; one that is no valid regular expression has no split.
        String[] splitStr;
        try {
            splitStr = inputStr.split(delimStr);
        } catch (PatternSyntaxException e) {
            z3Solver.addContradiction(parts);
            return;
        }

        Value partsCopy = Value.builder().valueType(parts.getValueType()).ixnevioType(parts.getIxnevioType())
                .suggestedContent(toArrayContent(splitStr)).uuid(parts.getUuid() + "Copy").build();

        ArraySymbol symbol = z3Solver.createArrayCollectionExpr(parts);

        // An untouched parts symbol with no element expressions is made equal to a fresh
        // collection built from the split strings, and it takes over that collection's element
        // expressions and ids.
        if (symbol.isInitial() && symbol.getExpressionValues().isEmpty()) {
            // Bind the parts collection to a collection built from the split result
            // and assert that both are equal.
            ArraySymbol otherSymbol = z3Solver.createCollectionFromValue(partsCopy);
            Expr otherExpr = otherSymbol.getSeq();
            z3Solver.addAssertion(ctx.mkEq(symbol.getSeq(), otherExpr));

            symbol.getExpressionValues().putAll(otherSymbol.getExpressionValues());
            symbol.shareIds(otherSymbol);
        } else {
            // Otherwise the parts are read from the model. If the model's array has as many
            // elements as the split, each element is asserted equal to its split string. If not,
            // only the array length is forced to the split count, for example 3 for "a,b,c", so
            // the next model must have the right size.
            z3Solver.evaluateCollection(model, new ArrayList<>(), symbol);

            ArrayContent content = null;
            if (symbol.getValue3().getSuggestedContent() instanceof ArrayContent) {
                content = (ArrayContent) symbol.getValue3().getSuggestedContent();
            }
            if (content != null && content.getValues().size() == splitStr.length) {
                for (int i = 0; i < splitStr.length; i++) {
                    Value value = content.getValues().get(i);
                    Expr expr1 = z3Solver.getStringExpr(value);
                    Expr expr2 = z3Solver.getStringExpr(ExpressionCreatorUtil.withRegularContent(value, splitStr[i]));
                    z3Solver.addAssertion(ctx.mkEq(expr1, expr2));
                }
            } else {
                Expr collectionExpr = symbol.getSeq();
                z3Solver.addAssertion(ctx.mkEq(ctx.mkLength(collectionExpr), ctx.mkInt(splitStr.length)));
            }
        }
    }

    @Override
    public void addConstraintsForThirdCheck(ClassLoader classLoader, Z3Solver z3Solver, Model model) {
        // The parts are read from the model and handed, as a copy, to a StringJoinCreator, which
        // makes the input equal to them joined with the delimiter, so the input and the parts also
        // agree in that direction.
        ArraySymbol symbol = z3Solver.createArrayCollectionExpr(parts);
        z3Solver.evaluateCollection(model, new ArrayList<>(), symbol);

        Value value3 = symbol.getValue3();

        Value partsCopy = Value.builder().valueType(parts.getValueType()).ixnevioType(parts.getIxnevioType())
                .suggestedContent(value3.getSuggestedContent()).uuid(parts.getUuid() + "Copy").build();

        (new StringJoinCreator(delimiter, partsCopy, input)).create(classLoader, z3Solver);
    }

    private ArrayContent toArrayContent(String[] array) {
        return buildArrayContent(new ArrayList<>(Arrays.asList(array)));
    }

    /**
     * Each string becomes a BASIC java.lang.String value keyed by its index.
     */
    private ArrayContent buildArrayContent(List<String> values) {
        Map<Integer, Value> contentMap = new HashMap<>();
        for (int i = 0; i < values.size(); i++) {
            Value element = Value.builder().valueType("java.lang.String").ixnevioType(IxnevioType.BASIC)
                    .content(RegularContent.create(values.get(i))).build();
            contentMap.put(i, element);
        }
        return new ArrayContent(contentMap);
    }

    /**
     * Reads the value's string under the model, with model completion so that an unconstrained
     * string still gets a value, and asserts the value equal to that string so later checks keep
     * it.
     */
    private String evaluateValue(Z3Solver z3Solver, Model model, Value value) {
        Context ctx = z3Solver.getContext();

        Expr expr1 = z3Solver.getStringExpr(value);
        String resultValue = (String) z3Solver.evaluateExpr(model, model.evaluate(expr1, true));
        Expr expr3 = z3Solver.getStringExpr(ExpressionCreatorUtil.withRegularContent(value, resultValue));
        z3Solver.addAssertion(ctx.mkEq(expr1, expr3));

        return resultValue;
    }

}

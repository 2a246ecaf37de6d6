/*
 * Builds a solver string that concatenates a sequence of values and registers it as the result
 * value's expression. Each part goes through createStringExpr, which converts values that are not
 * plain strings. Unknown types become a mock name, objects use their reflected toString, and
 * non-empty collections are rendered in bracket form. Anything else goes through
 * StringConversionExpressionCreator. Unfilled parts with direct expressions are remembered, and
 * together with the flag they decide whether a second check pins them to the first model's values.
 */
package ai.ixnevio.core.smt.z3.expression.creator.string;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.MoreCheckExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;
import ai.ixnevio.core.smt.z3.utils.ExpressionCreatorFailureReasons;

import com.microsoft.z3.CharSort;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.Model;
import com.microsoft.z3.SeqSort;
import com.microsoft.z3.Sort;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class StringConcatExpressionCreator implements MoreCheckExpressionCreator {
    protected Collection<Value> values;
    /**
     * Holds each part that got an expression directly but has no concrete content yet; read by
     * isNecessaryMoreCheck and addConstraintsForSecondCheck.
     */
    protected final List<Value> valuesToAdjustForSecondCheck = new ArrayList<>();

    @Getter
    protected final Value resultValue;
    /**
     * Set once any part needed the generic string conversion for a type other than array or
     * collection, and never reset.
     */
    protected boolean isNecessaryMoreCheck;

    public StringConcatExpressionCreator(Collection<Value> values, Value resultValue) {
        this.values = values;
        this.resultValue = resultValue;
        this.isNecessaryMoreCheck = false;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        if (values == null) {
            return false;
        }
        Context context = z3ContextManager.getContext();
        // An empty part list succeeds without registering anything for the result value.
        if (values.isEmpty()) {
            return true;
        }
        Iterator<Value> iterator = values.iterator();
        Value firstValue = iterator.next();
        // Parts are folded left to right, so a, b, c give concat(concat(a, b), c); any part
        // without an expression returns false before anything is registered.
        Expr<SeqSort<CharSort>> concatExpr = createStringExpr(z3ContextManager, firstValue);
        if (concatExpr == null) {
            return false;
        }
        Expr<SeqSort<CharSort>> stringExpr2;
        while (iterator.hasNext()) {
            Value nextValue = iterator.next();
            stringExpr2 = createStringExpr(z3ContextManager, nextValue);
            if (stringExpr2 == null) {
                return false;
            }
            concatExpr = context.mkConcat(concatExpr, stringExpr2);
        }
        z3ContextManager.addResultPairToMap(concatExpr, resultValue);
        return true;
    }

    /**
     * Renders a non-empty collection the way Java prints it: a list becomes "[" + x + ", " + y +
     * "]", and a map becomes "{" + k + "=" + v + "}". Items come from the suggested content. Null
     * is returned when a map entry is not a pair or an item has no expression.
     */
    private Expr<SeqSort<CharSort>> processCollectionItems(Z3ContextManager z3ContextManager, Value nextValue) {
        Context context = z3ContextManager.getContext();
        boolean isMap = TypeUtil.isMap(nextValue.getValueType());
        CollectionContent collectionContent = (CollectionContent) nextValue.getSuggestedContent();
        List<Value> collectionValues = collectionContent.getValues();

        String startBracket = isMap ? "{" : "[";
        String endBracket = isMap ? "}" : "]";

        // The bracket, separator and equals texts are fixed values whose uuids derive from the
        // collection's uuid.
        Value value1 = Value.builder()
                .ixnevioType(IxnevioType.BASIC)
                .valueType(String.class.getName())
                .uuid(nextValue.getUuid() + "-startBracket")
                .fixed(true)
                .content(RegularContent.create(startBracket))
                .build();
        Value value2 = Value.builder()
                .ixnevioType(IxnevioType.BASIC)
                .valueType(String.class.getName())
                .uuid(nextValue.getUuid() + "-endBracket")
                .fixed(true)
                .content(RegularContent.create(endBracket))
                .build();

        Value valueSeparator = Value.builder()
                .ixnevioType(IxnevioType.BASIC)
                .valueType(String.class.getName())
                .uuid(nextValue.getUuid() + "-separator")
                .fixed(true)
                .content(RegularContent.create(", "))
                .build();
        Value valueEqual = Value.builder()
                .ixnevioType(IxnevioType.BASIC)
                .valueType(String.class.getName())
                .uuid(nextValue.getUuid() + "-equal")
                .fixed(true)
                .content(RegularContent.create("="))
                .build();

        Expr<SeqSort<CharSort>> stringExprCollectionItem = createStringExpr(z3ContextManager, value1);
        Expr<SeqSort<CharSort>> concatExpr = stringExprCollectionItem;
        int count = 0;
        for (Value value : collectionValues) {
            // The separator goes before every item except the first, so three items get two
            // separators.
            if (count > 0) {
                stringExprCollectionItem = createStringExpr(z3ContextManager, valueSeparator);
                concatExpr = context.mkConcat(concatExpr, stringExprCollectionItem);
            }
            if (isMap) {
                if (!(value.getContent() instanceof PairContent pairContent)) {
                    return null;
                }
                stringExprCollectionItem = createStringExpr(z3ContextManager, pairContent.getKey());
                if (stringExprCollectionItem == null) {
                    return null;
                }
                concatExpr = context.mkConcat(concatExpr, stringExprCollectionItem);
                stringExprCollectionItem = createStringExpr(z3ContextManager, valueEqual);
                concatExpr = context.mkConcat(concatExpr, stringExprCollectionItem);
                stringExprCollectionItem = createStringExpr(z3ContextManager, pairContent.getValue());
            } else {
                stringExprCollectionItem = createStringExpr(z3ContextManager, value);
            }
            if (stringExprCollectionItem == null) {
                return null;
            }
            concatExpr = context.mkConcat(concatExpr, stringExprCollectionItem);
            count++;

        }
        stringExprCollectionItem = createStringExpr(z3ContextManager, value2);
        concatExpr = context.mkConcat(concatExpr, stringExprCollectionItem);
        return concatExpr;
    }

    /**
     * First tries a direct string expression. If that fails, it falls back by ixnevio type.
     */
    protected Expr<SeqSort<CharSort>> createStringExpr(Z3ContextManager z3ContextManager, Value value) {
        Expr<SeqSort<CharSort>> stringExpr = z3ContextManager.createStringExprConvertingIfNecessary(value);
        if (stringExpr == null) {
            // Without a uuid no derived string value can be named, so this part fails.
            if (value.getUuid() == null) {
                return null;
            }
            Value valueAsString = createValueAsString(value);
            // An unknown type is turned into a mock named by its uuid, and the uuid text itself
            // becomes the part's string.
            if (value.getIxnevioType() == IxnevioType.UNKNOWN) {
                valueAsString.setContent(RegularContent.create(value.getUuid()));
                value.setNameForMock(value.getUuid());
                value.valueUpdated();
                stringExpr = z3ContextManager.createStringExpr(valueAsString);
                ExpressionCreatorUtil.checkIfClassTypeFromPackageToNotMockAndMarkTodo(z3ContextManager, value);
            } else if (value.getIxnevioType() == IxnevioType.OBJECT) {
                stringExpr = createStringExpForIxnevioTypeObject(z3ContextManager, value, valueAsString);
            } else if (value.getSuggestedContent() instanceof CollectionContent collectionContent &&
                    !collectionContent.getValues().isEmpty()) {
                // Only non-empty collections are rendered item by item; an empty one falls through
                // to the generic conversion below.
                stringExpr = processCollectionItems(z3ContextManager, value);
            } else {
                // Other values get a fresh return string, linked to the original by a
                // StringConversionExpressionCreator handed to the manager's createExpression.
                stringExpr = z3ContextManager.createStringExprForReturn(valueAsString);
                z3ContextManager.createExpression(new StringConversionExpressionCreator(value, valueAsString));
                // Arrays and collections converted here leave the flag as it is; any other type,
                // for example an int part, sets it.
                isNecessaryMoreCheck = isNecessaryMoreCheck
                        || !List.of(IxnevioType.ARRAY, IxnevioType.COLLECTION).contains(value.getIxnevioType());
            }
        } else if (!value.isFilled()) {
            // A part with a direct expression but no concrete content is kept so the second check
            // can fix it to its first-model value.
            valuesToAdjustForSecondCheck.add(value);
        }
        return stringExpr;
    }

    private static Expr<SeqSort<CharSort>> createStringExpForIxnevioTypeObject(Z3ContextManager z3ContextManager,
            Value value, Value valueAsString) {
        // The reflected object's toString becomes the text, unless it contains the default
        // "java.lang.Object@" form, which is then discarded.
        Object objectReturnedUsingReflection = value.getObjectReturnedUsingReflection();
        String objectToString = null;
        if (objectReturnedUsingReflection != null) {
            objectToString = objectReturnedUsingReflection.toString();
            if (objectToString != null && !objectToString.contains("java.lang.Object@")) {
                valueAsString.setContent(RegularContent.create(objectToString));
            } else {
                objectToString = null;
            }
        }

        if (objectToString == null) {
            // Without usable text the failure reason is recorded, yet an expression for
            // valueAsString, which has no content set, is still returned.
            z3ContextManager.markCouldNotCreateSomeExpressionCreator(ExpressionCreatorFailureReasons.OBJECT_REFERENCE_COULD_NOT_BE_MOCKED_AND_NEEDS_TO_STRING, value.getValueType());
        }
        return z3ContextManager.createStringExpr(valueAsString);
    }

    /**
     * The converted value's uuid is the original's with "toString" appended, or null when the
     * original has none.
     */
    public static Value createValueAsString(Value value) {
        return Value.builder()
                .ixnevioType(IxnevioType.BASIC)
                .valueType(String.class.getName())
                .uuid(value.getUuid() == null ? null : value.getUuid() + "toString")
                .build();
    }

    @Override
    public boolean isNecessaryMoreCheck() {
        // Apart from the flag, a second check is needed only when some remembered part is not of
        // String type.
        if (isNecessaryMoreCheck)
            return true;
        return this.valuesToAdjustForSecondCheck.stream().anyMatch(v -> !TypeUtil.isString(v.getValueType()));
    }

    @Override
    public void addConstraintsForSecondCheck(Z3ContextManager z3ContextManager, Model model) {
        // For each remembered part, its value in the first model is read back and copied into a
        // new value. An equality between the part's expression and the copy's expression then
        // fixes the part to what the first model chose.
        valuesToAdjustForSecondCheck.forEach(value -> {
            Expr<? extends Sort> expressionForValue = z3ContextManager.createExpressionForValue(value);
            if (expressionForValue == null) {
                return;
            }
            // Model completion is on, so a part the model left unassigned still evaluates to a
            // concrete value.
            Expr<? extends Sort> valueEvaluatedExpression = model.evaluate(expressionForValue, true);
            Object valueReturned = z3ContextManager.convertValueWithValueArg(model, valueEvaluatedExpression, value);
            Value parameterCopy = ExpressionCreatorUtil.copyValue(value, valueReturned);
            Expr<? extends Sort> expressionForParameterCopy = z3ContextManager.createExpressionForValue(parameterCopy, false);
            if (expressionForParameterCopy == null) {
                return;
            }
            z3ContextManager.addConstraint(z3ContextManager.getContext().mkEq(expressionForValue, expressionForParameterCopy));
        });
    }

    @Override
    public void addConstraintsForThirdCheck(Z3ContextManager z3ContextManager, Model model) {
        //no additional constraints
    }
}

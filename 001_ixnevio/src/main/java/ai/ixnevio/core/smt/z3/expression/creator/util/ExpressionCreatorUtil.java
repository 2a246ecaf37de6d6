/*
 * Static helpers shared by the Z3 expression creators. They copy a Value with new regular content,
 * turn strings or Numbers into the numeric Java type named by a value type, and constrain a Z3
 * string to look like a number. They also pre-check collection operands, install fresh
 * IteratorContent or StringBuilderContent on a Value, and flag types that cannot be mocked. Cases
 * that cannot be handled are recorded on the shared Z3ContextManager through
 * markCouldNotCreateSomeExpressionCreator.
 */
package ai.ixnevio.core.smt.z3.expression.creator.util;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.IteratorContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.extractor.input.value.content.StringBuilderContent;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.PackagesToNotMock;

import com.microsoft.z3.CharSort;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.ReExpr;
import com.microsoft.z3.SeqSort;

import java.math.BigDecimal;
import java.math.BigInteger;

import lombok.experimental.UtilityClass;

import static ai.ixnevio.core.extractor.input.value.IxnevioType.BASIC;
import static ai.ixnevio.core.extractor.input.value.IxnevioType.COLLECTION;
import static ai.ixnevio.core.extractor.input.value.IxnevioType.MOCK;
import static ai.ixnevio.core.extractor.input.value.IxnevioType.NULL;
import static ai.ixnevio.core.smt.z3.utils.ExpressionCreatorFailureReasons.CLASS_TYPE_COULD_NOT_BE_MOCKED_AND_NEEDS_TO_STRING;
import static ai.ixnevio.core.smt.z3.utils.ExpressionCreatorFailureReasons.COLLECTION_VALUE_NULL;

@UtilityClass
public class ExpressionCreatorUtil {

    /**
     * Only the content of the copy is replaced; everything else comes from localVariable.copy().
     * EnumExprManager uses this to make one Value per enum ordinal, so createIntExpr can turn each
     * one into a constant.
     */
    public static Value copyValue(Value localVariable, Object contentValue) {
        Value copy = localVariable.copy();
        copy.setContent(RegularContent.create(contentValue));
        return copy;
    }

    /**
     * The checks run in the order double, float, long, BigDecimal, BigInteger. Any other type,
     * such as "int" or "short", falls through to Integer.valueOf, so "3.5" with an int type throws
     * NumberFormatException.
     */
    public static Number getCorrectNumberValueFromString(String valueType, String stringValue) {
        if (TypeUtil.isDouble(valueType)) {
            return Double.valueOf(stringValue);
        } else if (TypeUtil.isFloat(valueType)) {
            return Float.valueOf(stringValue);
        }
        else if (TypeUtil.isLong(valueType)) {
            return Long.valueOf(stringValue);
        } else if (TypeUtil.isBigDecimal(valueType)) {
            return new BigDecimal(stringValue);
        } else if (TypeUtil.isBigInteger(valueType)) {
            return new BigInteger(stringValue);
        }

        // currently all other values converted to Integer value
        return Integer.valueOf(stringValue);
    }


    /**
     * The content must already be a Number, or the cast throws ClassCastException. Only double,
     * float and long get their own conversion; every other type takes intValue, so a Double 3.9
     * becomes 3.
     */
    public static Number convertValueToType(String valueType, Value numValue) {
        Number value = (Number) numValue.getContentValue();

        if (TypeUtil.isDouble(valueType)) {
            return value.doubleValue();
        } else if (TypeUtil.isFloat(valueType)) {
            return value.floatValue();
        }
        else if (TypeUtil.isLong(valueType)) {
            return value.longValue();
        }

        return value.intValue(); //integer is default
    }


    // digits only; floating point types may also have a point followed by more digits
    public static void addStringConstraintToContainsJustNumber(Z3ContextManager z3ContextManager,
                                                               final String valueType,
                                                               final Expr<SeqSort<CharSort>> stringExpr) {

        final Context context = z3ContextManager.getContext();
        ReExpr<SeqSort<CharSort>> reExprPoint = context.mkToRe(context.mkString("."));
        // Matches one or more characters in the range '0' to '9'.
        ReExpr<SeqSort<CharSort>> regularExprForInteger = context.mkPlus(context.mkRange(context.mkString("0"), context.mkString("9")));

        ReExpr<SeqSort<CharSort>> reExpr;

        if (TypeUtil.isFloatingPoint(valueType)) {
            // Digits, optionally followed by "." and more digits: "12" and "12.5" match, while
            // "12.", ".5" and "-3" do not.
            reExpr = context.mkConcat(regularExprForInteger,
                    context.mkOption(context.mkConcat(reExprPoint, regularExprForInteger)));
        } else {
            reExpr = regularExprForInteger;
        }

        // The constraint is added to the shared solver state, so it restricts every later check on
        // this context.
        z3ContextManager.addConstraint(context.mkInRe(stringExpr, reExpr));
    }

    /**
     * Returns one of three results. It is true for a NULL-typed value, which is also recorded as
     * COLLECTION_VALUE_NULL. It is null for a COLLECTION whose suggested content is absent or a
     * CollectionContent. It is false otherwise, including for a null argument and for a collection
     * with another kind of suggested content.
     */
    public static Boolean checkCollectionValueForExpression(Value collectionValue, Z3ContextManager z3ContextManager) {
        if (collectionValue != null &&
                (collectionValue.getIxnevioType() == COLLECTION ||
                collectionValue.getIxnevioType() == NULL)) {
            if (collectionValue.getIxnevioType() == NULL) {
                z3ContextManager.markCouldNotCreateSomeExpressionCreator(
                        COLLECTION_VALUE_NULL);
                return true;
            }
            if (collectionValue.getSuggestedContent() == null ||
                    collectionValue.getSuggestedContent() instanceof CollectionContent) {
                return null;
            }
        }
        return false;
    }

    /**
     * Returns the first non-null result, checking the first value before the second. A false from
     * the first value therefore stops the second from being checked at all. Example: first is a
     * collection without suggested content (null), second is NULL-typed, so the result is true and
     * the reason is recorded.
     */
    public static Boolean checkCollectionValuesForExpression(Value collectionValue1, Value collectionValue2,
                                                             Z3ContextManager z3ContextManager) {
        Boolean checkCondition;
        if ((checkCondition = checkCollectionValueForExpression(collectionValue1, z3ContextManager)) != null) {
            return checkCondition;
        }
        if ((checkCondition = checkCollectionValueForExpression(collectionValue2, z3ContextManager)) != null) {
            return checkCondition;
        }

        return null;
    }

    public static void checkIfClassTypeFromPackageToNotMockAndMarkTodo(
                        Z3ContextManager z3ContextManager,
                        Value value) {
        // Applies only to types other than Object that PackagesToNotMock lists, and java.util.Date
        // is left out.
        if (!TypeUtil.isObjectClass(value.getValueType()) &&
                PackagesToNotMock.isClassTypeToNotMock(value.getValueType())
                && !"java.util.Date".equals(value.getValueType())) {
            // While a path is being recreated with no suggested content, the value is switched to
            // MOCK in place. Otherwise the failure is recorded together with the type name.
            if (z3ContextManager.isRecreatingPath() && value.getSuggestedContent() == null) {
                value.setIxnevioType(MOCK);
            } else {
                z3ContextManager.markCouldNotCreateSomeExpressionCreator(
                        CLASS_TYPE_COULD_NOT_BE_MOCKED_AND_NEEDS_TO_STRING, value.getValueType());
            }
        }
    }

    public static Content createIteratorContent(Value value) {
        // The backing collection is a synthetic java.util.List with the iterator's generic type.
        // Its uuid is the iterator's uuid plus "-CollectionContent", which gives it a distinct
        // name derived from the owner.
        Value collectionValue = Value.builder().ixnevioType(IxnevioType.COLLECTION)
                .valueType("java.util.List").genericValueType(value.getGenericValueType()).
                        uuid(value.getUuid() + "-CollectionContent").build();
        Content content = new IteratorContent(collectionValue);
        value.setContent(content);
        return content;
    }

    public static boolean valueIsFilledForStringBuilder(Value value) {
        //concat will use them as string so we can check them in one condition
        return value.isFilled() && (value.getIxnevioType() == NULL
                || TypeUtil.isBasicType(value.getValueType())
                || TypeUtil.isEnum(value.getValueType()));
    }

    /**
     * Returns the new initial string Value, not the content. That value is BASIC, has no content
     * of its own, and its uuid is the builder's uuid plus "initString".
     */
    public static Value createNewStringBuilderContent(Value valueBuilder) {
        Value initStringValue = Value.builder().valueType(String.class.getName()).ixnevioType(BASIC)
                .uuid(valueBuilder.getUuid() + "initString").build();

        StringBuilderContent stringBuilderContent = new StringBuilderContent(initStringValue);
        valueBuilder.setContent(stringBuilderContent);
        return initStringValue;
    }
}

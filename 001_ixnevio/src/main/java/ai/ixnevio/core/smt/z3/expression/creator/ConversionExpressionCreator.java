/*
 * Models a numeric cast from a source value to a result value. A known source gives the result
 * concrete converted content and fixes it in place. An unknown source instead adds an equality
 * constraint between the source and result expressions. For a char result, that equality compares
 * the source with the char converted to an integer.
 */
package ai.ixnevio.core.smt.z3.expression.creator;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.Z3ContextManager;

import com.microsoft.z3.ArithSort;
import com.microsoft.z3.CharSort;
import com.microsoft.z3.Expr;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class ConversionExpressionCreator implements ExpressionCreator {

    private final Value value;

    private final Value resultValue;

    public ConversionExpressionCreator(Value value, Value resultValue) {
        this.value = value;
        this.resultValue = resultValue;
    }

    @Override
    public boolean create(final Z3ContextManager z3ContextManager) {
        if (this.value.isFilled()) {
            // The filled branch requires Number content; any other content type throws
            // ClassCastException.
            Number realValue = (Number) this.value.getContentValue();

            final Content content = createRealValue(this.resultValue.getValueType(), realValue);
            if (content == null) {
                return false;
            }
            this.resultValue.setContent(content);
            // Once a concrete content is set, the result is marked fixed and its uuid is cleared.
            this.resultValue.setFixed(true);
            this.resultValue.setUuid(null);
        } else {

            final Expr<?> exprValue;
            final Expr<?> exprResultValue;
            // The source is modelled as an int and the result char is converted to its code point,
            // so a source of 66 forces the result 'B'.
            if (TypeUtil.isChar(this.resultValue.getValueType())) {
                exprValue = z3ContextManager.createIntExpr(this.value);
                final Expr<CharSort> charExpr = z3ContextManager.createCharExpr(this.resultValue);
                exprResultValue = z3ContextManager.getContext().charToInt(charExpr);
            } else {
                final ImmutablePair<Expr<? extends ArithSort>, Expr<? extends ArithSort>> exprForValues = z3ContextManager.createNumberExpressionForValues(this.value, this.resultValue);
                exprValue = exprForValues.getKey();
                exprResultValue = exprForValues.getValue();
            }
            // If either side has no expression, the conversion reports false and adds no
            // constraint.
            if (exprValue == null || exprResultValue == null) {
                return false;
            }
            z3ContextManager.addConstraint(z3ContextManager.getContext().mkEq(exprValue, exprResultValue));
        }
        return true;
    }

    /**
     * Applies Java narrowing per target type: 300 to byte gives 44, 70000 to char gives 4464
     * (70000 minus 65536), and 3.9 to int gives 3. The char case stores the code as an int. A null
     * number or an unlisted type returns null, which create reports as false.
     */
    private Content createRealValue(final String valueType, final Number realValue) {
        if (realValue == null) {
            return null;
        }
        return switch (valueType) {
            case "byte" -> RegularContent.create(realValue.byteValue());
            case "short" -> RegularContent.create(realValue.shortValue());
            case "char" -> RegularContent.create((int) (char) realValue.intValue());
            case "int" -> RegularContent.create(realValue.intValue());
            case "long" -> RegularContent.create(realValue.longValue());
            case "float" -> RegularContent.create(realValue.floatValue());
            case "double" -> RegularContent.create(realValue.doubleValue());
            case "java.math.BigInteger", "java.math.BigDecimal" -> RegularContent.create(realValue);
            default -> null;
        };
    }

}

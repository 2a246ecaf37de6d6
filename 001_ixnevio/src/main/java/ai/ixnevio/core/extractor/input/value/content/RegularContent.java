/*
 * Wraps a single plain value, such as a number or a string, as Content. It is filled exactly when
 * the value is non-null and is never fixed. It prints BigDecimal values in a fixed dot-decimal
 * form, and it takes part in conformance validation by handing itself to the visitor.
 */
package ai.ixnevio.core.extractor.input.value.content;

import ai.ixnevio.core.extractor.input.value.ConformanceValidatorContent;
import ai.ixnevio.core.input.codeless.validator.ConformanceValidatorVisitor;
import ai.ixnevio.core.input.codeless.validator.ContentConformanceValidatorContext;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Objects;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode(callSuper = true)
public class RegularContent extends Content implements ConformanceValidatorContent {
    public static final String TYPE = "regular";
    private Object value;

    @JsonCreator
    protected RegularContent(@JsonProperty("value") Object value) {
        this.value = value;
    }

    @Override
    @JsonIgnore
    public String getType() {
        return TYPE;
    }

    @Override
    @JsonIgnore
    public boolean isFixed() {
        return false;
    }

    /**
     * Null input yields null instead of an empty wrapper. An existing RegularContent is returned
     * as the same instance rather than wrapped again.
     */
    public static RegularContent create(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof RegularContent regularContent) {
            return regularContent;
        }
        return new RegularContent(value);
    }

    public void update(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        if (value instanceof BigDecimal) {
            DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US); // Use a dot as decimal separator regardless of the default locale
            // With at most 10 fraction digits and no grouping, BigDecimal 2.50 prints as 2.5, 3.00
            // as 3, and 1234567 stays 1234567.
            DecimalFormat df = new DecimalFormat("0.#", symbols); // No trailing zeros in the fraction part
            df.setMaximumFractionDigits(10);
            return df.format(value);
        }
        if (value != null) {
            return value.toString();
        }
        return "";

    }

    @Override
    public RegularContent copy() {
        // The wrapped value object is shared with the copy, not duplicated.
        return new RegularContent(value);
    }

    @Override
    @JsonIgnore
    public boolean isFilled() {
        return this.value != null;
    }

    @Override
    @JsonIgnore
    public boolean isFilledForReflection() {
        return isFilled();
    }

    @Override
    public boolean hasSameContent(Content content) {
        if (content instanceof RegularContent regularContent) {
            // A null value never matches, not even another null value.
            return value != null && value.equals(regularContent.value);
        }
        return false;
    }

    @Override
    public boolean isDiffCompatibleWith(Content content, boolean strict) {
        if (content instanceof RegularContent other) {
            if (value == null || other.value == null) {
                return false;
            }
            // Equal string forms match regardless of strict, so Integer 1 and Long 1 are
            // compatible here.
            if (Objects.equals(value.toString(), other.value.toString())) {
                return true;
            }
            boolean bothAreNumbers = Number.class.isAssignableFrom(value.getClass()) &&
                    Number.class.isAssignableFrom(other.value.getClass());
            boolean hasCompatibleContent = Objects.equals(value.getClass().getName(), other.value.getClass().getName())
                    || bothAreNumbers;
            boolean isBothNumberEquals = bothAreNumbers &&
                    Double.compare(((Number) value).doubleValue(), ((Number) other.value).doubleValue()) == 0;
            // For example, BigDecimal 2.50 and Double 2.5 differ as strings but are both numbers
            // with equal double values, so they pass in both modes. The strings "a" and "b" share
            // a class name, so they pass only when strict is false.
            return strict ? isBothNumberEquals : hasCompatibleContent;
        }
        return false;
    }

    @Override
    public void accept(ContentConformanceValidatorContext context, ConformanceValidatorVisitor v) {
        v.visit(context, this);
    }
}

/*
 * Abstract base for every content kind a value can hold, with Jackson choosing the concrete class
 * from the "Type" property by the names listed here. Subclasses must supply the type name,
 * toString, copy, the filled and fixed checks and diff compatibility. Type renaming, the
 * private-inner-class check, content comparison and value gathering have defaults here that
 * subclasses may override.
 */
package ai.ixnevio.core.extractor.input.value.content;

import ai.ixnevio.core.extractor.input.value.Value;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * A JSON object's "Type" value selects the subclass; for collection, collector and inputStream the
 * names match those classes' TYPE constants.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "Type")
@JsonSubTypes(
        {
                @JsonSubTypes.Type(value = NewInstanceContent.class, name = "new"),
                @JsonSubTypes.Type(value = MethodReturnContentFromNewInstance.class, name = "method_return_from_new_instance"),
                @JsonSubTypes.Type(value = MethodReturnContentFromValue.class, name = "method_return_from_value"),
                @JsonSubTypes.Type(value = StaticMethodReturnContent.class, name = "static_method_return"),
                @JsonSubTypes.Type(value = StaticFieldReturnContent.class, name = "static_field_return"),
                @JsonSubTypes.Type(value = RegularContent.class, name = "regular"),
                @JsonSubTypes.Type(value = PairContent.class, name = "pair"),
                @JsonSubTypes.Type(value = CollectionContent.class, name = "collection"),
                @JsonSubTypes.Type(value = CollectorContent.class, name = "collector"),
                @JsonSubTypes.Type(value = ArrayContent.class, name = "array"),
                @JsonSubTypes.Type(value = IteratorContent.class, name = "iterator"),
                @JsonSubTypes.Type(value = InputStreamContent.class, name = "inputStream"),
                @JsonSubTypes.Type(value = InputStreamContentValue.class, name = "inputStreamContentValue"),
                @JsonSubTypes.Type(value = StreamContent.class, name = "stream"),
                @JsonSubTypes.Type(value = OptionalContent.class, name = "optional"),
                @JsonSubTypes.Type(value = ResultErrorMvcTestTemplateContent.class, name = "result-error-mvc-test-template"),
                @JsonSubTypes.Type(value = StringBuilderContent.class, name = "string-builder"),
                @JsonSubTypes.Type(value = UnknownObjectContent.class, name = "unknown_object"),
                @JsonSubTypes.Type(value = ArrayReturnItemReflectionCallContent.class, name = "array_return_item_reflection_call"),
                @JsonSubTypes.Type(value = BuilderContent.class, name = "builder")
        }
)
@Data
public abstract class Content {

    abstract public String getType();

    @Override abstract public String toString();

    abstract public Content copy();

    abstract public boolean isFilled();

    abstract public boolean isFixed();

    abstract public boolean isFilledForReflection();

    // Does nothing by default.
    public void updateType(String oldType, String newType) {

    }

    public boolean hasSomePrivateInnerClassInside() {
        return false;
    }

    // Defaults to equals, so subclasses without their own comparison match only when all compared
    // fields are equal.
    public boolean hasSameContent(Content content) {
        return this.equals(content);
    }

    //Compare if the content is the same in both values.
    static boolean valuesDoNotHasSameContent(Value value1, Value value2) {
        // Returns true when the values differ: either side null (even both), a content-less first
        // value not equal to the second, or a first value's content not matching the second's; &&
        // binds before ||.
        return value1 == null || value2 == null ||

                value1.getContent() == null && !value1.equals(value2) ||

                value1.getContent() != null && !value1.getContent()
                        .hasSameContent((value2).getContent());
    }

    abstract public boolean isDiffCompatibleWith(Content content, boolean strict);

    @JsonIgnore
    public List<Value> getAllValues() {
        return new ArrayList<>();
    }

    @JsonIgnore
    public List<Value> getAllValuesFromContentAndSuggestedContent() {
        return new ArrayList<>();
    }

}

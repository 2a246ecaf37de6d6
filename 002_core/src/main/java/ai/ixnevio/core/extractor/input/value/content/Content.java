/*
 * Abstract base for every kind of value content. Jackson picks the concrete subclass from the
 * "Type" property using the names registered below. Subclasses supply copy, the two fill checks
 * and a fingerprint. hasSameContent defaults to equals, and subclasses holding elements override
 * it to compare them one at a time through valuesDoNotHasSameContent.
 */
package ai.ixnevio.core.extractor.input.value.content;

import ai.ixnevio.core.extractor.input.value.Value;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * On deserialization the "Type" field must hold one of these names. Several match the subclass
 * TYPE constants, such as "array", "collection", "collector", "iterator", "inputStream" and
 * "builder".
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "Type")
@JsonSubTypes({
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
		@JsonSubTypes.Type(value = BuilderContent.class, name = "builder")})

public abstract class Content {

    abstract String getType();

    @Override
    public abstract String toString();

    public abstract Content copy();

    public abstract boolean isFilled();
    
    public abstract boolean isFilledForReflection();

    public abstract String buildFingerprint();
    
    // No-op by default; subclasses that hold class names can override it to replace oldClazz with
    // newClazz.
    public void updateType(String oldClazz, String newClazz) {}
    
    // Default for content with no nested values; container subclasses override it to search their
    // elements.
    public boolean hasSomePrivateInnerClassInside() { return false; }

	public boolean hasSameContent(Content obj) {
		return this.equals(obj);
	}
	
	// True means "not the same". A null on either side is a mismatch. Without content, a is
	// compared by equals. Otherwise a's content decides through hasSameContent against b's
	// content, and a null b content fails the instanceof checks in the subclasses shown.
	static boolean valuesDoNotHasSameContent(Value a, Value b) {
		if(a == null || b == null)
			return true;
		if(a.getContent() == null && !a.equals(b))
            return true;
		if(a.getContent() != null && !a.getContent().hasSameContent(b.getContent()))
            return true;
		return false;
	}
}

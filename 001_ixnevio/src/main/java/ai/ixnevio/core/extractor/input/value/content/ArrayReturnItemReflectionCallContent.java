/*
 * Stands for a single item, at position index, of an array returned by a reflective method call,
 * with arrayUuid identifying that array. It always reports itself filled and filled for
 * reflection. Whether it is fixed depends on the wrapped call content. The diff check compares
 * index and call content but not arrayUuid.
 */
package ai.ixnevio.core.extractor.input.value.content;

import ai.ixnevio.core.extractor.input.value.content.equals.CompatibilityChecker;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@EqualsAndHashCode(callSuper = true)
@Getter
@ToString
public class ArrayReturnItemReflectionCallContent extends Content {

    public static final String TYPE = "array_return_item_reflection_call";

    private final MethodReturnContentFromValue arrayReturnReflectionCallContent;
    private final String arrayUuid;
    private final int index;

    @JsonCreator
    public ArrayReturnItemReflectionCallContent(@JsonProperty("arrayUuid") String arrayUuid,
                                                @JsonProperty("arrayReturnReflectionCallContent") MethodReturnContentFromValue arrayReturnReflectionCallContent,
                                                @JsonProperty("index") int index) {
        this.arrayUuid = arrayUuid;
        this.arrayReturnReflectionCallContent = arrayReturnReflectionCallContent;
        this.index = index;
    }

    @Override
    @JsonIgnore
    public String getType() {
        return TYPE;
    }

    @Override
    @JsonIgnore
    public boolean isFilled() {
        return true;
    }

    @Override
    @JsonIgnore
    public boolean isFixed() {
        // A missing call content means not fixed.
        return arrayReturnReflectionCallContent != null && arrayReturnReflectionCallContent.isFixed();
    }

    @Override
    @JsonIgnore
    public boolean isFilledForReflection() {
        return true;
    }

    @Override
    public ArrayReturnItemReflectionCallContent copy() {
        // The uuid and index are carried over unchanged; only the call content is deep-copied.
        return new ArrayReturnItemReflectionCallContent(arrayUuid, arrayReturnReflectionCallContent.copy(), index);

    }

    @Override
    public boolean isDiffCompatibleWith(Content content, boolean strict) {
        if (content instanceof ArrayReturnItemReflectionCallContent other) {
            // Two items match only at the same index, whichever array uuid they carry.
            return index == other.index && CompatibilityChecker.contentsAreDiffCompatible(arrayReturnReflectionCallContent, other.arrayReturnReflectionCallContent, strict);
        }
        return false;
    }
}

/*
 * Pairs a Value with its list of BranchExpression objects. Lombok getters expose both, and the
 * class also derives, from the value's content, the parameters needed to build the target.
 */
package ai.ixnevio.core.parser.model;

import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.NewInstanceContent;
import ai.ixnevio.core.extractor.input.value.content.StaticMethodReturnContent;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

@Getter
@FieldDefaults(level = AccessLevel.PRIVATE)
public class TargetObject {
    final Value value;
    final List<BranchExpression> branches;

    public TargetObject(Value value, List<BranchExpression> branches) {
        this.value = value;
        this.branches = branches;
    }

    /**
     * Jackson skips this derived list. Static-method-return and new-instance contents each hand
     * back their own parameter list. Any other content gets a new empty list rather than null.
     * value must not be null, or the instanceof checks throw NullPointerException.
     */
    @JsonIgnore
    public List<ParameterExercised> getParametersToBuildTarget() {
        if (value.getContent() instanceof StaticMethodReturnContent staticMethodReturnContent) {
            return staticMethodReturnContent.getParameters();
        } else if (value.getContent() instanceof NewInstanceContent newInstanceContent) {
            return newInstanceContent.getParameters();
        } else {
            return new ArrayList<>();
        }
    }
}

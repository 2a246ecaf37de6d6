package ai.ixnevio.core.extractor.input.parameter;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Represents the abstract form of a class, containing a list of method abstract forms.
 * This class is used to encapsulate the abstract representation of all methods within a class.
 */
@Getter
@EqualsAndHashCode
public class ClassAbstractForm {

    /**
     * The list of method abstract forms within the class.
     */
    private final List<MethodAbstractForm> methods;

    /**
     * Constructs a new ClassAbstractForm with the specified list of method abstract forms.
     *
     * @param methods The list of method abstract forms.
     */
    @JsonCreator
    public ClassAbstractForm(@JsonProperty("methods") List<MethodAbstractForm> methods) {
        // Stored as passed, without a copy, so later changes to the caller's list show through
        // getMethods and change equals and hashCode.
        this.methods = methods;
    }

}

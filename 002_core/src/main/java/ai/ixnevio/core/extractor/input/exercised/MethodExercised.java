/*
 * Records one method call seen on a parameter: its target, name, signature, access flags, declared
 * exceptions, the arguments as ParameterExercised entries, and the returned Value. The type checks
 * scan these values for ANY or THIS markers, including THIS inside a returned collection. copy()
 * builds a new instance with copied parameters and return value. copy(ClassLoader, other,
 * keepContent) writes other into this instance's existing objects and needs both sides to have the
 * same parameter count. equals and hashCode cover all seven fields.
 */
package ai.ixnevio.core.extractor.input.exercised;

import ai.ixnevio.core.common.exception.IxnevioException;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class MethodExercised {

    private String target;
    private String name;
    private List<ParameterExercised> parameters;
    private List<String> throwsExceptions;
    private String signature;
    private Value returnValue;
    private int access;

    @JsonCreator
    public MethodExercised(@JsonProperty("target") final String target,
                           @JsonProperty("name") final String name,
                           @JsonProperty("parameters") final List<ParameterExercised> parameters,
                           @JsonProperty("throwsExceptions") final List<String> throwsExceptions,
                           @JsonProperty("signature") final String signature,
                           @JsonProperty("returnValue") final Value returnValue,
                           @JsonProperty("access") final int access) {
        super();
        this.target = target;
        this.name = name;
        this.parameters = parameters;
        // A null exception list becomes an empty list, so callers can iterate it without a null
        // check and the NON_EMPTY getter leaves it out of JSON. parameters gets no such default
        // and must be non-null for the stream-based checks below.
        this.throwsExceptions = throwsExceptions == null ? new ArrayList<>() : throwsExceptions;
        this.signature = signature;
        this.returnValue = returnValue;
        this.access = access;
    }

    public Value getReturnValue() {
        return returnValue;
    }

    public void setReturnValue(final Value returnValue) {
        this.returnValue = returnValue;
    }

    public String getTarget() {
        return target;
    }

    public String getName() {
        return name;
    }

    public String getSignature() {
        return signature;
    }

    public List<ParameterExercised> getParameters() {
        return parameters;
    }

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<String> getThrowsExceptions() {
        return throwsExceptions;
    }

    /**
     * True as soon as one argument value has type ANY; an empty parameter list gives false.
     */
    public boolean hasParameterTypeAny() {
        return this.parameters.stream()
                .anyMatch(param -> IxnevioType.ANY.equals(param.getValue().getIxnevioType()));
    }

    /**
     * Checks three places in order and stops at the first hit: the arguments, the return value
     * itself, then the elements of a returned collection. returnValue must be non-null.
     */
    public boolean hasParameterOrReturnValueTypeThis() {
        if (this.parameters.stream()
                .anyMatch(param -> IxnevioType.THIS.equals(param.getValue().getIxnevioType()))) {
            return true;
        }
        if (IxnevioType.THIS.equals(this.returnValue.getIxnevioType())) {
            return true;
        }

        // Only a COLLECTION whose content is a CollectionContent is searched, and only its direct
        // elements. A THIS inside a collection nested in the returned collection is not found.
        if (IxnevioType.COLLECTION.equals(this.returnValue.getIxnevioType())
                && this.returnValue.getContent() instanceof CollectionContent) {
            final var collectionContent = (CollectionContent) this.returnValue.getContent();
            return collectionContent
                    .getValues()
                    .stream()
                    .anyMatch(value -> IxnevioType.THIS.equals(value.getIxnevioType()));
        }
        return false;
    }


    /**
     * Parameters and return value are copied. target, name and signature are passed as is, and the
     * throwsExceptions list is passed by reference, so the new instance shares that list with this
     * one.
     */
    public MethodExercised copy() {
        // Stream.toList gives an unmodifiable list, so elements cannot be added to or removed from
        // the copy's parameter list.
        final var copiedParameters = this.parameters.stream()
                .map(ParameterExercised::copy)
                .toList();
        return new MethodExercised(
                target,
                name,
                copiedParameters,
                throwsExceptions,
                signature,
                returnValue.copy(),
                access);
    }

    /**
     * Rewrites this instance from other in place, keeping the same ParameterExercised and Value
     * objects so that references held elsewhere see the new content. keepContent is passed down to
     * each of them.
     */
    public MethodExercised copy(final ClassLoader classLoader, final MethodExercised other, final boolean keepContent) {
        this.target = other.target;
        this.name = other.name;
        // Parameters are copied by position, so a count mismatch is rejected before any parameter
        // changes. target and name have already been overwritten by then.
        if (this.parameters.size() != other.parameters.size()) {
            throw new IxnevioException(
                    "Method being copied hasn´t same parameters size. "
                            + "(this:" + this + ",other:" + other + ")");
        }
        for (int i = 0; i < parameters.size(); i++) {
            this.parameters.get(i).copy(classLoader, other.parameters.get(i), keepContent);
        }
        // The exception list is shared with other rather than copied.
        this.throwsExceptions = other.throwsExceptions;
        this.signature = other.signature;
        // returnValue must be non-null on both objects here.
        this.returnValue.copy(classLoader, other.returnValue, keepContent);
        this.access = other.access;
        return this;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof MethodExercised) {
            MethodExercised that = (MethodExercised) o;
            // Lists are compared element by element through their own equals, so argument order
            // matters.
            return new EqualsBuilder()
                    .append(this.target, that.target)
                    .append(this.name, that.name)
                    .append(this.parameters, that.parameters)
                    .append(this.returnValue, that.returnValue)
                    .append(this.throwsExceptions, that.throwsExceptions)
                    .append(this.signature, that.signature)
                    .append(this.access, that.access)
                    .isEquals();
        }
        return false;
    }


    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(target)
                .append(name)
                .append(parameters)
                .append(returnValue)
                .append(throwsExceptions)
                .append(signature)
                .append(access)
                .toHashCode();
    }

    @Override
    public String toString() {
        return "MethodExercised{" +
                "target='" + target + '\'' +
                ", name='" + name + '\'' +
                ", parameters=" + parameters +
                ", throwsExceptions=" + throwsExceptions +
                ", signature='" + signature + '\'' +
                ", returnValue=" + returnValue +
                ", access=" + access +
                '}';
    }

    public int getAccess() {
        return access;
    }
}

/*
 * Describes a try-catch block by its id, the id of an external instruction, and the names of the
 * exceptions it catches. A handler id is stored alongside, but it is kept out of JSON and out of
 * equality. The class also derives a combined id that folds the external instruction id into the
 * block id.
 */
package ai.ixnevio.core.parser.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@Getter
@FieldDefaults(level = AccessLevel.PRIVATE)
public class TryCatchBlock {
    final int id;
    @Setter
    int idExternalInstruction;
    /**
     * This field is not set by the constructor, so it stays 0 until setHandlerId is called.
     */
    int handlerId;
    final List<String> catchExceptions;

    /**
     * Jackson builds the block from these three properties only. Note that the argument order
     * differs from the field order, with idExternalInstruction first.
     */
    @JsonCreator
    public TryCatchBlock(@JsonProperty("idExternalInstruction") int idExternalInstruction, @JsonProperty("id") int id,
                         @JsonProperty("catchExceptions") List<String> catchExceptions) {
        this.idExternalInstruction = idExternalInstruction;
        this.id = id;
        this.catchExceptions = catchExceptions;
    }

    /**
     * JsonIgnore keeps handlerId out of the serialized form.
     */
    @JsonIgnore
    public int getHandlerId() {
        return handlerId;
    }

    public void setHandlerId(int handlerId) {
        this.handlerId = handlerId;
    }

    /**
     * With idExternalInstruction 3 and id 42 this returns 3 * 10000 + 42 = 30042. When
     * idExternalInstruction is 0, the plain id is returned.
     */
    @JsonIgnore
    public int getIdWithIdExternalInstruction() {
        if (idExternalInstruction != 0) {
            return idExternalInstruction * 10000 + id;
        } else {
            return id;
        }
    }

    /**
     * Compares id, idExternalInstruction and catchExceptions but not handlerId, so blocks that
     * differ only in their handler are equal. hashCode uses the same three fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TryCatchBlock that = (TryCatchBlock) o;
        return new EqualsBuilder()
                .append(id, that.id)
                .append(idExternalInstruction, that.idExternalInstruction)
                .append(catchExceptions, that.catchExceptions)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(id)
                .append(idExternalInstruction)
                .append(catchExceptions)
                .toHashCode();
    }
}

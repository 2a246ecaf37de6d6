/*
 * Describes a try-catch block by its id, the id of the external instruction it belongs to and its
 * caught exception types, plus a handler id set later. Equality and hashing use only id, external
 * instruction id and exception list, and a combined id can merge the two ids into one number.
 */
package ai.ixnevio.core.parser.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class TryCatchBlock {

    private final int id;

    private int idExternalInstruction;

    private int handlerId;

    private final List<String> catchExceptions;

    /**
     * The JSON creator takes idExternalInstruction before id; positional callers must keep that
     * order.
     */
    @JsonCreator
    public TryCatchBlock(@JsonProperty("idExternalInstruction") int idExternalInstruction,
                         @JsonProperty("id") int id,
                         @JsonProperty("catchExceptions") List<String> catchExceptions) {
        this.idExternalInstruction = idExternalInstruction;
        this.id = id;
        this.catchExceptions = catchExceptions;
    }

    /**
     * Set only through setHandlerId and left out of both JSON and equality, so two blocks
     * differing only in handler id are equal.
     */
    @JsonIgnore
    public int getHandlerId() {
        return handlerId;
    }

    public void setHandlerId(int handlerId) {
        this.handlerId = handlerId;
    }

    /**
     * Packs both ids into one number when an external instruction is present: external 3 and id 7
     * give 30007, while external 0 returns just 7. Different pairs stay distinct only while id is
     * between 0 and 9999.
     */
    @JsonIgnore
    public int getIdWithIdExternalInstruction() {
        if (idExternalInstruction != 0) {
            return idExternalInstruction * 10000 + id;
        }
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TryCatchBlock that = (TryCatchBlock) o;

        return new EqualsBuilder().append(id, that.id).append(idExternalInstruction, that.idExternalInstruction)
                .append(catchExceptions, that.catchExceptions).isEquals();
    }

    /**
     * Includes idExternalInstruction, which setIdExternalInstruction can change, so changing it
     * while the block sits in a hash-based collection changes its hash code.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37).append(id).append(idExternalInstruction)
                .append(catchExceptions).toHashCode();
    }

    public int getId() {
        return id;
    }

    public void setIdExternalInstruction(int idExternalInstruction) {
        this.idExternalInstruction = idExternalInstruction;
    }

    public int getIdExternalInstruction() {
        return idExternalInstruction;
    }

    public List<String> getCatchExceptions() {
        return catchExceptions;
    }

}

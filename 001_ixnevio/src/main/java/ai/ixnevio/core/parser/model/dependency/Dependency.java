/*
 * Abstract base for dependencies that records whether a dependency sits inside a loop or a
 * recursion and which try-catch blocks surround it. Subclasses name themselves through getType and
 * extend getAllValues with the values they hold. Lombok builds equals, hashCode and toString from
 * these fields.
 */
package ai.ixnevio.core.parser.model.dependency;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.model.TryCatchBlock;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

@ToString
@EqualsAndHashCode
@FieldDefaults(level = AccessLevel.PRIVATE)
public abstract class Dependency {
    @Getter
    @Setter
    boolean nestedInLoop;
    @Getter
    @Setter
    boolean nestedInRecursion;
    /**
     * This list must not be null, because isNestedInTryBlock calls isEmpty on it.
     */
    final List<TryCatchBlock> tryCatchBlocksSurrounding;

    /**
     * nestedInRecursion is not a constructor argument, so it starts false until set.
     */
    protected Dependency(boolean nestedInLoop, List<TryCatchBlock> tryCatchBlocksSurrounding) {
        this.nestedInLoop = nestedInLoop;
        this.tryCatchBlocksSurrounding = tryCatchBlocksSurrounding;
    }

    /**
     * Each call returns a new mutable list, so overrides can append their own values to the result
     * from super.
     */
    @JsonIgnore
    public List<Value> getAllValues() {
        return new ArrayList<>();
    }

    @JsonIgnore
    public boolean isNestedInTryBlock() {
        return !tryCatchBlocksSurrounding.isEmpty();
    }

    /**
     * NON_EMPTY omits the list from JSON when it is null or empty.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<TryCatchBlock> getTryCatchBlocksSurrounding() {
        return tryCatchBlocksSurrounding;
    }

    public abstract String getType();
}

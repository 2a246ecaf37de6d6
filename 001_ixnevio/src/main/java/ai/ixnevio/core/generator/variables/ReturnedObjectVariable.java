package ai.ixnevio.core.generator.variables;

import lombok.EqualsAndHashCode;

/**
 * A variable the generated test declares itself to hold an object it created (a value, a
 * collection, a builder result, the target object). ObjectCreatorUtil reuses it by uuid instead of
 * creating the object again. Equality comes from GeneratorVariable alone (the uuid).
 */
@EqualsAndHashCode(callSuper = true, onlyExplicitlyIncluded = true)
public class ReturnedObjectVariable extends GeneratorVariable {

    public ReturnedObjectVariable(String referenceName, String uuid) {
        super(referenceName, uuid);
    }

    @Override
    public String toString() {
        return "ReturnedObjectVariable{" + "referenceName='" + getReferenceName() + '\'' + '}';
    }

    @Override
    public ReturnedObjectVariable copy() {
        return new ReturnedObjectVariable(getReferenceName(), getUuid());
    }
}

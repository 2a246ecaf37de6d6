/*
 * Wraps a HashSet of integer ids; ArraySymbol.shareIds points two symbols at one instance, so ids
 * tracked through either are seen by both.
 */
package ai.ixnevio.core.smt.z3;

import java.util.HashSet;
import java.util.Set;

/**
 * A set class for integer ids.
 */
public class IntSet {

    private final Set<Integer> ids = new HashSet<>();

    public void add(Integer integer) {
        ids.add(integer);
    }

    public boolean contains(Integer integer) {
        return ids.contains(integer);
    }

    public void addAll(IntSet other) {
        // Copies only the ids present now; ids added to other afterwards do not appear here.
        ids.addAll(other.ids);
    }
}

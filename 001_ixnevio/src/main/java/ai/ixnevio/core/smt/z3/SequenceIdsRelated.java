/*
 * Keeps a set of integer IDs linked to one sequence; addAllIds merges another instance's IDs into
 * this one, and duplicates collapse.
 */
package ai.ixnevio.core.smt.z3;

import java.util.HashSet;
import java.util.Set;

public class SequenceIdsRelated {

    private final Set<Integer> setIdsRelated = new HashSet<>();


    public void addNewId(Integer id) {
        setIdsRelated.add(id);
    }

    public boolean containsId(Integer id) {
        return setIdsRelated.contains(id);
    }

    public void addAllIds(SequenceIdsRelated sequenceIdsRelated) {
        setIdsRelated.addAll(sequenceIdsRelated.setIdsRelated);
    }

}

/*
 * Keeps uuid-to-type pairs in a set and finds them by uuid with a linear scan. When add finds an
 * entry for a uuid, it either replaces it or keeps it, so add never leaves two entries for one
 * uuid.
 */
package ai.ixnevio.core.input.translator.context;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.TypeUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class UuidTypeCache {

    private final Set<UuidTypePair> cache = new HashSet<>();

    /**
     * An unknown uuid gives a new pair with null type fields, never null, and that pair is not
     * stored.
     */
    public UuidTypePair get(String uuid) {
        return cache.stream()
                .filter(c -> Objects.equals(c.getUuid(), uuid))
                .findFirst()
                .orElse(new UuidTypePair(uuid, null, null));
    }

    /**
     * Pairs missing a class name or a uuid are ignored, and so is a pair already present by
     * equals. Otherwise an entry with the same uuid is replaced only in three cases: the old entry
     * is a null value, the new class is a throwable, or the two classes differ and
     * isSecondClassInheritsFromFirstOrSame(old, new) holds. In any other case the old pair stays.
     */
    public void add(UuidTypePair uuidTypePair) {
        if (uuidTypePair.getFullClassName() == null || uuidTypePair.getUuid() == null)
            return;

        if (cache.contains(uuidTypePair))
            return;

        UuidTypePair uuidTypePairOld = cache.stream()
                .filter(old -> Objects.equals(old.getUuid(), uuidTypePair.getUuid()))
                .findFirst()
                .orElse(null);

        if (uuidTypePairOld == null) {
            cache.add(uuidTypePair);
        } else if (uuidTypePairOld.isNullValue()
                || TypeUtil.isThrowable(uuidTypePair.getFullClassName())
                || (!Objects.equals(uuidTypePairOld.getFullClassName(), uuidTypePair.getFullClassName()) &&
                ClassUtil.isSecondClassInheritsFromFirstOrSame(uuidTypePairOld.getFullClassName(), uuidTypePair.getFullClassName()))) {
            cache.remove(uuidTypePairOld);
            cache.add(uuidTypePair);
        }
    }

    /**
     * Adds each pair in list order, so the replace rules above apply one pair at a time.
     */
    public void add(List<UuidTypePair> uuidTypePairs) {
        uuidTypePairs.forEach(this::add);
    }

    public void clear() {
        cache.clear();
    }
}

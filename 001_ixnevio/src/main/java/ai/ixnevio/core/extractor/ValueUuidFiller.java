/*
 * Gives generated uuids to values that lack one, using a prefix plus a counter shared across every
 * call on the instance. The first generated uuid is "uniqueUuid1", or "uniqueRUuid1" while
 * recalculating. Uuids that are already set are never changed.
 */
package ai.ixnevio.core.extractor;

import ai.ixnevio.core.extractor.input.value.Value;

import lombok.Setter;

public class ValueUuidFiller {
    private int uuidCount = 0;
    @Setter
    private boolean recalculating = false;


    /**
     * The "expectedResult" name is applied before the nested pass, so the result value keeps that
     * name rather than a counter-based one.
     */
    public Value fillUuidIfNullForResult(Value value) {
        if (value.getUuid() == null) {
            value.setUuid("expectedResult");
        }

        fillUuidIfNull(value);
        return value;
    }

    public Value fillUuidIfNull(Value value) {
        if (value == null) {
            return null;
        }
        // Only the values returned by getAllValuesFromContentAndSuggestedContent are filled, in
        // that order, and each one consumes the next counter number.
        value.getAllValuesFromContentAndSuggestedContent().forEach(this::fillUuidForOneValue);
        return value;
    }


    void fillUuidForOneValue(Value value) {
        if (value == null) {
            return;
        }

        String uuid = value.getUuid();
        if (uuid == null) {
            uuid = (recalculating ? "uniqueRUuid" : "uniqueUuid") + ++uuidCount;
            value.setUuid(uuid);
        }
    }


}

package ai.ixnevio.core.extractor.input.parameter;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;

import java.util.List;

/**
 * Class that can create a copy between two {@link InputParameter}
 */
public class ReconcileCopier {

    /**
     * Method that copies the content of FROM values into TO values if types are the same
     *
     * @param from parameter to copy from
     * @param to   parameter to copy in
     */
    public void copy(InputParameter from, InputParameter to) {
        if (from == null || to == null) {
            return;
        }

        if (from.getType() != to.getType()) {
            return;
        }


        List<Value> fromAllValues = from.getAllValues();
        List<Value> toAllValues = to.getAllValues();

        // Values are paired by position, so nothing is copied unless both parameters hold the same
        // number of values.
        if (fromAllValues.size() == toAllValues.size()) {
            for (int i = 0; i < fromAllValues.size(); i++) {
                this.copy(fromAllValues.get(i), toAllValues.get(i));
            }
        }
    }

    private void copy(Value from, Value to) {
        if (to == null || to.isFixed()) {
            return;
        }

        // Only BASIC values are copied, and only into a target of the same kind.
        if (from.getIxnevioType() != IxnevioType.BASIC || from.getIxnevioType() != to.getIxnevioType()) {
            return;
        }

        // Fixed target content is always kept; when the source has no content, unfixed target
        // content is cleared.
        if (from.getContent() != null && (to.getContent() == null || !to.getContent().isFixed())) {
            to.setContent(from.getContent().copy());
        } else if (to.getContent() != null && !to.getContent().isFixed()) {
            to.setContent(null);
        }
    }

}

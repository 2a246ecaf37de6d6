/*
 * Names two reconciliation modes, FULL and BY_INPUT.
 */
package ai.ixnevio.core.extractor.input.parameter.reconciliator;

public enum ReconciliatorMode {
    FULL, BY_INPUT
}

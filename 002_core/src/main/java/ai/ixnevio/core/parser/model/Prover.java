/*
 * Names the two prover kinds, each carrying a description string.
 */
package ai.ixnevio.core.parser.model;

public enum Prover {
    DEFAULT("default"), LLM("LLM");

    private final String description;

    Prover(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}

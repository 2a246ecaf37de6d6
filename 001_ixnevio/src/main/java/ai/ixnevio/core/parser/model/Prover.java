/*
 * Kinds of prover, each carrying a human-readable description exposed through its getter.
 */
package ai.ixnevio.core.parser.model;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum Prover {
	DEFAULT("default"),
	LLM("LLM"),
	FTG("Full Test Generation");

	private final String description;
}

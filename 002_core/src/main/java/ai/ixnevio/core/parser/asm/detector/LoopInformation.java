/*
 * Holds one detected loop: start and end source lines and its label names.
 */
package ai.ixnevio.core.parser.asm.detector;

import java.util.List;

import lombok.Data;

@Data
public class LoopInformation {
	
	private final int lineStart, lineEnd;

	private final List<String> labels;

	public LoopInformation(int lineStart, int lineEnd, List<String> labels) {
		this.lineStart = lineStart;
		this.lineEnd = lineEnd;
		this.labels = labels;
	}
}

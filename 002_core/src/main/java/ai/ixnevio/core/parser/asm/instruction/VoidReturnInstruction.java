/*
 * Records a return without a value, holding only the common instruction data built from its
 * arguments.
 */
package ai.ixnevio.core.parser.asm.instruction;

import ai.ixnevio.core.parser.asm.instruction.data.InstructionData;

public class VoidReturnInstruction extends Instruction {
	
	public VoidReturnInstruction(int index, String id, int lineNumber, String text) {
		super(new InstructionData(index, id, lineNumber, text));
	}

	@Override
	public String buildFingerprint() {
		// Fingerprint equals toString, which adds nothing beyond the superclass text.
		return toString();
	}

	@Override
	public String toString() {
		return "VoidReturnInstruction{,super='"+super.toString()+"'}";
	}
}

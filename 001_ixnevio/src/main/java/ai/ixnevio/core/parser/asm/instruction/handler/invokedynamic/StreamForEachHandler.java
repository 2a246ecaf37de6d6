package ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic;

// uses the base class processing unchanged
public class StreamForEachHandler extends StreamHandler {
	
}

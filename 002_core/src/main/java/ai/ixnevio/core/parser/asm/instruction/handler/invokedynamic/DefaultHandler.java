package ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic;

/**
 * Default handler for stream methods without special implementation.
 */
public class DefaultHandler extends BaseStreamHandler {
}

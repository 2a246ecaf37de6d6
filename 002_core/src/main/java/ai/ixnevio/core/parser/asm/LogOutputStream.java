/*
 * OutputStream that sends written byte chunks to the debug log and drops single-byte writes.
 */
package ai.ixnevio.core.parser.asm;

import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogOutputStream extends OutputStream {
    private static final Logger logger = LoggerFactory.getLogger(LogOutputStream.class);

    @Override
    public void write(int i) {

    }

    @Override
    public void write(byte[] b) {
        // Chunks are decoded with the platform default charset.
        logger.debug(new String(b));
    }

    @Override
    public void write(byte[] b, int off, int len) {
        logger.debug(new String(b, off, len));
    }
}

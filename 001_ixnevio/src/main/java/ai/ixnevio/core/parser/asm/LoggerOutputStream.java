package ai.ixnevio.core.parser.asm;

import java.io.OutputStream;

import lombok.extern.slf4j.Slf4j;

/**
 * Custom implementation of OutputStream that writes data at debug type
 * It is used to log data produced by the ASM TraceClassVisitor
 * (please see {org.objectweb.asm.util.TraceClassVisitor TraceClassVisitor})
 */
@Slf4j
public class LoggerOutputStream extends OutputStream {
    @Override
    public void write(int b) {
        // single bytes are ignored
    }

    @Override
    public void write(byte[] b) {
        // Bytes are decoded with the platform default charset.
        log.debug(new String(b));
    }

    @Override
    public void write(byte[] b, int off, int len) {
        log.debug(new String(b, off, len));
    }
}

/*
 * Lookup key pairing a class name with a method signature; Lombok equality compares both fields.
 */
package ai.ixnevio.core.parser.asm;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@EqualsAndHashCode
@Getter
public class MethodSignatureKey {

    String className;
    String signature;

    public MethodSignatureKey(String className, String signature) {
        this.className = className;
        this.signature = signature;
    }
}

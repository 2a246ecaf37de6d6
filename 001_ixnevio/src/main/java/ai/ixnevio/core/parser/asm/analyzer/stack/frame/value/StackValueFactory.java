/*
 * Builds stack values from an ASM type, alone or with class, generic and reference strings.
 */
package ai.ixnevio.core.parser.asm.analyzer.stack.frame.value;

import org.objectweb.asm.Type;

public interface StackValueFactory {
    StackValue createStackValue(Type asmType);

    StackValue createStackValue(Type asmType, String classType, String genericType, String reference);
}

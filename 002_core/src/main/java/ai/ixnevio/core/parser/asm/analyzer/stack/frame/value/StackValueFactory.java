/*
 * Creates StackValue instances, either from a type alone or with class, generic and reference
 * names.
 */
package ai.ixnevio.core.parser.asm.analyzer.stack.frame.value;

import org.objectweb.asm.Type;

public interface StackValueFactory {

    StackValue createStackValue(Type type);

    StackValue createStackValue(Type type, String classType, String genericType, String reference);
}

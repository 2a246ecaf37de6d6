/*
 * Fills in parameter names for one MethodMetadata, taking them from visitParameter or from the
 * local variable table. In visitEnd, any name still missing becomes argN. It also flags whether
 * the body calls any method that takes arguments.
 */
package ai.ixnevio.core.parser.asm.metadata.visitor;

import ai.ixnevio.core.common.util.MethodUtil;
import ai.ixnevio.core.parser.asm.metadata.MethodMetadata;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

@EqualsAndHashCode
public class MethodMetadataVisitor extends MethodVisitor {
    private final MethodMetadata methodInfo;
    private final List<String> parameters;

    protected MethodMetadataVisitor(MethodMetadata methodInfo) {
        super(Opcodes.ASM9);
        this.methodInfo = methodInfo;
        parameters = new ArrayList<>();
    }

    @Override
    public void visitLocalVariable(String name, String descriptor, String signature, Label start, Label end, int index) {
        boolean staticAccess = MethodUtil.isStaticAccess(methodInfo.getAccess());
        // Slot 0 holds this in instance methods, so the first parameter is at index 0 when static
        // and 1 otherwise. Collection starts at that entry, and later entries are appended in
        // visit order until the count matches the parameter list.
        boolean isFirstParameter = parameters.isEmpty() && ((staticAccess && index == 0) || (!staticAccess && index == 1));
        if (parameters.size() != methodInfo.getParameters().size() && name != null && (isFirstParameter || !parameters.isEmpty())) {
            parameters.add(name);
        }
    }

    @Override
    public void visitEnd() {
        for (int i = 0; i < methodInfo.getParameters().size(); i++) {
            String parameterName = i < parameters.size() ? parameters.get(i) : null;
            if (parameterName == null) {
                // For example, a third parameter with no recorded name becomes "arg2".
                parameterName = "arg" + i;
            }
            methodInfo.getParameters().get(i).setName(parameterName);
        }
    }

    @Override
    public void visitParameter(String name, int access) {
        // Names from this callback are appended without checks; once the list reaches the
        // parameter count, visitLocalVariable adds no more.
        parameters.add(name);
    }

    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
        Type[] argumentTypes = Type.getArgumentTypes(descriptor);
        if (argumentTypes.length > 0) {
            // The flag is only ever set, never cleared, so a single call with at least one
            // argument is enough.
            if (!methodInfo.isHasCallToAnotherMethodWithParameters()) {
                methodInfo.setHasCallToAnotherMethodWithParameters(true);
            }
        }
    }
}

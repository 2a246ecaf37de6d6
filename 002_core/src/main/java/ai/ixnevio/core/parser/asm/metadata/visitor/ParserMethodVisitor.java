package ai.ixnevio.core.parser.asm.metadata.visitor;

import ai.ixnevio.core.common.util.MethodUtil;
import ai.ixnevio.core.parser.asm.metadata.ParserMethodMetadata;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public class ParserMethodVisitor extends MethodVisitor {
    private final ParserMethodMetadata metadataMethod;

    protected ParserMethodVisitor(ParserMethodMetadata metadataMethod) {
        super(Opcodes.ASM9);
        this.metadataMethod = metadataMethod;
    }

    @Override
    public void visitLocalVariable(String name, String descriptor, String signature, Label start, Label end, int index) {
        int argSize = metadataMethod.getParameters().size();
    	// Instance methods keep this in slot 0, and long and double parameters take two slots, so
    	// the slot is matched against the slot where each parameter starts.
    	int slot = MethodUtil.isStaticAccess(metadataMethod.getAccess()) ? 0 : 1;
    	int argIndex = -1;
    	Type[] argumentTypes = Type.getArgumentTypes(metadataMethod.getDescriptor());
    	for (int i = 0; i < argumentTypes.length && argIndex < 0; i++) {
    	    if (slot == index) {
    	        argIndex = i;
    	    }
    	    slot += argumentTypes[i].getSize();
    	}

        // Locals outside the parameter range are ignored.
        if (argIndex >= 0 && argIndex < argSize) {
            if(name!=null)
            	metadataMethod.getParameters().get(argIndex).setName(name);
        }
    }

    //name of the method (parameter name) could be missing depending on the compiler, find them by index
    @Override
    public void visitEnd() {
        // Parameters still unnamed after the local-variable pass become arg0, arg1 and so on, by
        // position.
        for (int i = 0; i < metadataMethod.getParameters().size(); i++) {
            if (metadataMethod.getParameters().get(i).getName() == null) {
                metadataMethod.getParameters().get(i).setName("arg" + i);
            }
        }

    }

    @Override
    public void visitMethodInsn(int opcodeAndSource, String methodOwner, String methodName, String methodDescriptor, boolean isInterface) {
        // Only calls that take at least one argument mark the method. Calls with no arguments
        // leave the flag unchanged.
        if (Type.getArgumentTypes(methodDescriptor).length > 0) {
            if (!metadataMethod.isMethodCalled()) {
                metadataMethod.setMethodCalled(true);
            }
        }
    }

}

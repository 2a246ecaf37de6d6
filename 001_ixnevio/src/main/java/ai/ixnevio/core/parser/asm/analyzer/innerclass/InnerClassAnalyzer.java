/*
 * Indexes one class's inner class entries by class name and decides which types count as private
 * inner classes: those with no outer name, a private flag or no static flag. Such a type gets a
 * stack value of kind PRIVATE_INNER_CLASS_OR_LAMBDA that carries its class name unless it has no
 * outer name.
 */
package ai.ixnevio.core.parser.asm.analyzer.innerclass;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.util.AsmClassUtil;
import ai.ixnevio.core.parser.asm.util.OpcodesUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.InnerClassNode;

public class InnerClassAnalyzer {

    private final Map<String, InnerClassNode> innerClassNodeMap = new HashMap<>();

    public InnerClassAnalyzer(List<InnerClassNode> innerClasses) {
        if (innerClasses != null) {
            // Keys are converted from internal names so they match the names
            // AsmClassUtil.getClassName produces for a Type in the lookups.
            innerClasses.forEach(inner -> innerClassNodeMap.put(AsmClassUtil.obtainClassNameFromInternalType(inner.name), inner));
        }
    }

    public boolean isPrivateInnerClass(Type type) {
        if (type == null) {
            return false;
        }
        String className = AsmClassUtil.getClassName(type);
        InnerClassNode innerClassNode = innerClassNodeMap.get(className);
        // A type not listed among the inner classes is never treated as private.
        return innerClassNode != null &&
                (isAnonymousClass(innerClassNode) || OpcodesUtil.isPrivateCode(innerClassNode.access) || !OpcodesUtil.isStaticCode(innerClassNode.access));
    }

    /**
     * Expects a class name already in the form used as map keys.
     */
    public boolean isPrivateAnonymousInnerClass(String className) {
        if (className == null) {
            return false;
        }
        InnerClassNode innerClassNode = innerClassNodeMap.get(className);
        return innerClassNode != null && isAnonymousClass(innerClassNode);
    }

    private static boolean isAnonymousClass(InnerClassNode innerClassNode) {
        // In the InnerClasses attribute both anonymous and local classes have no outer class, so
        // local classes also count here.
        return innerClassNode.outerName == null;
    }

    public StackValue createNewStackValueForPrivateInnerClass(Type type) {
        String className = AsmClassUtil.getClassName(type);
        InnerClassNode innerClassNode = innerClassNodeMap.get(className);
        // A type missing from the map is handled as not anonymous, so its value keeps the class
        // name.
        boolean isAnonymousClass = innerClassNode != null && isAnonymousClass(innerClassNode);
        return new StackValue(type, className, null, null,
                new Value(IxnevioType.PRIVATE_INNER_CLASS_OR_LAMBDA, isAnonymousClass ? null : className)
        );
    }
}

/*
 * Indexes a class's InnerClasses entries by class name and answers questions from an entry's
 * outerName and access flags. It can also wrap a type as a StackValue whose Value has kind
 * PRIVATE_INNER_CLASS.
 */
package ai.ixnevio.core.parser.asm.analyzer.innerclass;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.util.AccessFlagUtil;
import ai.ixnevio.core.parser.asm.util.TypeNameUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.InnerClassNode;

public class InnerClassResolver {

    private final Map<String, InnerClassNode> innerClassNodes;

    public InnerClassResolver(List<InnerClassNode> innerClassNodes) {
        this.innerClassNodes = new HashMap<>();
        if (innerClassNodes != null) {
            // Keys come from getClassNameFromInternal, while lookups use toClassName(type); the
            // two forms must agree for a lookup to find an entry.
            innerClassNodes.forEach(innerClass -> this.innerClassNodes.put(TypeNameUtil.getClassNameFromInternal(innerClass.name), innerClass));
        }
    }

    public boolean isVisibleInnerClass(Type type) {
        if (type == null) {
            return false;
        }
        String className = TypeNameUtil.toClassName(type);
        InnerClassNode innerClass = innerClassNodes.get(className);
        // The result is true for an entry with no outerName, a private entry, or a non-static
        // entry. A public static member class gives false, and so does a type that has no entry.
        return innerClass != null && (isTopLevel(innerClass) || AccessFlagUtil.isPrivate(innerClass.access) || !AccessFlagUtil.isStatic(innerClass.access));
    }

    public boolean isTopLevelClass(String className) {
        if (className == null) {
            return false;
        }
        InnerClassNode innerClass = innerClassNodes.get(className);
        return innerClass != null && isTopLevel(innerClass);
    }

    private static boolean isTopLevel(InnerClassNode innerClass) {
        // In the InnerClasses attribute, outerName is null when the class is not a member of
        // another class, as with local and anonymous classes.
        return innerClass.outerName == null;
    }

    public StackValue buildInnerClassValue(Type type) {
        String classNameFromInternal = TypeNameUtil.toClassName(type);
        InnerClassNode n = innerClassNodes.get(classNameFromInternal);
        // A type with no entry is treated as not top-level, so its Value carries the class name.
        boolean topLevel = n != null && isTopLevel(n);
        return new StackValue(type, classNameFromInternal, null, null,
                new Value(IxnevioType.PRIVATE_INNER_CLASS, topLevel ? null : classNameFromInternal));
    }

}

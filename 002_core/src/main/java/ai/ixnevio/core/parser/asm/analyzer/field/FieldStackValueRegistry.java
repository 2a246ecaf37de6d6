/*
 * Keeps lists of field stack values keyed by owner class and resolves field accesses against them.
 * addClassFields stores a class's declared fields, with generic types from their signatures and
 * their annotations, together with the parent class name. resolveFieldValue searches the owner and
 * then its parents, and when nothing matches it creates a value and appends it to the owner's list
 * so later accesses find it. The map is shared mutable state, and getAllFieldValues flattens it.
 */
package ai.ixnevio.core.parser.asm.analyzer.field;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.parser.asm.analyzer.annotation.AnnotationInfoReader;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.FieldStackValue;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.util.AccessFlagUtil;
import ai.ixnevio.core.parser.asm.util.SignatureUtil;
import ai.ixnevio.core.parser.asm.util.TypeNameUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.FieldNode;

public class FieldStackValueRegistry {
    private final Map<String, FieldStackValueByClass> fieldsByClass;

    private final ClassLoader classLoader;

    public FieldStackValueRegistry(ClassLoader classLoader) {
        this.classLoader = classLoader;
        fieldsByClass = new HashMap<>();
    }

    /**
     * A null field list stores an empty list; calling this again for the same name replaces
     * whatever is stored there, including values resolveFieldValue added earlier.
     */
    public void addClassFields(String name, List<FieldNode> fields, Map<String, String> typeVariableMap, String parentClassName, AnnotationInfoReader annotationInfoReader) {
        List<FieldStackValue> list = new ArrayList<>();
        if (fields != null) {
            fields.forEach(field -> {
                ImmutablePair<String, String> t = extractFieldType(field, typeVariableMap);
                String outerReference = outerReferenceOf(field);
                list.add(new FieldStackValue(name, Type.getType(field.desc), t.getKey(), t.getValue(),
                        field.name, outerReference, true, null, null, annotationInfoReader.toAnnotationInfos(field.visibleAnnotations)));
            });
        }
        this.fieldsByClass.put(name, new FieldStackValueByClass(list, parentClassName));
    }

    private static String outerReferenceOf(FieldNode field) {
        // Static fields have no outer reference, while instance fields are reached through "this".
        return AccessFlagUtil.isStatic(field.access) ? null : "this";
    }

    private ImmutablePair<String, String> extractFieldType(FieldNode field, Map<String, String> typeVariableMap) {
        return SignatureUtil.extractDeclarationType(field.desc, field.signature, typeVariableMap);
    }

    /**
     * The value of ownerReference is passed to findFieldValue as the name compared with a
     * candidate's getMethodName.
     */
    public FieldStackValue resolveFieldValue(String owner, String desc, String reference, StackValue parentStackValue, String ownerReference) {
        String referenceNameOfParent = parentStackValue == null ? null : parentStackValue.getReference();
        FieldStackValue fieldValue = null;
        // The lookup runs only when there is no parent value, or when the parent has a non-blank
        // reference; a parent with a blank reference always leads to a new value.
        if (parentStackValue == null || StringUtils.isNotBlank(referenceNameOfParent)) {
            fieldValue = findFieldValue(owner, reference, ownerReference, referenceNameOfParent, false, owner);
        }
        if (fieldValue == null) {
            Type fieldType = Type.getType(desc);
            // A created value has no generic type and no annotations; it keeps the parent stack
            // value and ownerReference, and passes false where declared fields pass true.
            fieldValue = new FieldStackValue(owner, fieldType, TypeNameUtil.toClassName(fieldType),
                    null, reference, referenceNameOfParent, false, parentStackValue, ownerReference, List.of());
            if (fieldsByClass.get(owner) != null)
                fieldsByClass.get(owner).getFieldStackValueList().add(fieldValue);
            else {
                // An owner seen for the first time gets a list with a null parent, so later
                // searches starting there never climb any further.
                List<FieldStackValue> tempList = new ArrayList<>();
                tempList.add(fieldValue);
                fieldsByClass.put(owner, new FieldStackValueByClass(tempList, null));
            }
        }
        return fieldValue;
    }

    /**
     * Callers pass found as false and nowOwner as owner; ClassUtil is built on each call with the
     * registry's class loader.
     */
    private FieldStackValue findFieldValue(String owner, String reference, String name, String rootStackValueReference, boolean found, String nowOwner) {
        ClassUtil classUtil = new ClassUtil(this.classLoader);
        FieldStackValue fieldValue = null;
        while (!found && nowOwner != null && fieldsByClass.get(nowOwner) != null) {
            // Matches need all of the following: the same reference; an equal owner, or
            // ClassUtil's isSecondClassInheritsFromFirstOrSame holding with the field's owner
            // first and the access owner second; an ownerReference equal to the root reference;
            // and, unless the root is "this" or null, a method name equal to name.
            fieldValue = fieldsByClass.get(nowOwner).getFieldStackValueList()
                    .stream()
                    .filter(field -> reference.equals(field.getReference()))
                    .filter(field -> owner.equals(field.getOwner()) || classUtil.isSecondClassInheritsFromFirstOrSame(TypeNameUtil.getClassNameFromInternal(field.getOwner()), TypeNameUtil.getClassNameFromInternal(owner)))
                    .filter(field -> Objects.equals(rootStackValueReference, field.getOwnerReference()))
                    .filter(field -> "this".equals(rootStackValueReference) || rootStackValueReference == null || name.equals(field.getMethodName()))
                    .findFirst().orElse(null);
            if (fieldValue != null) {
                // Setting found ends the loop at the next check without changing nowOwner.
                found = true;
                continue;
            }
            // The search climbs to the parent and stops at a null parent or at a class with no
            // entry.
            nowOwner = fieldsByClass.get(nowOwner).parentClassName;
        }
        return fieldValue;
    }

    public List<FieldStackValue> getAllFieldValues() {
        // Classes are visited in HashMap order, so there is no defined ordering across classes.
        return fieldsByClass.values().stream().map(FieldStackValueByClass::getFieldStackValueList).flatMap(List::stream).toList();
    }
}

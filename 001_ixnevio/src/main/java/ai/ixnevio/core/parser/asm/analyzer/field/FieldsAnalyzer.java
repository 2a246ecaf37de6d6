/*
 * Keeps the fields seen per class and resolves field accesses against them. add registers each
 * declared field of a class together with its parent class name. getField first searches the
 * owner's entry and then walks up through the parent names. If nothing matches, it creates a new
 * value and stores it under the owner, so a later matching lookup returns that same object.
 * getFieldsAsList flattens every stored value, declared or created on demand.
 */
package ai.ixnevio.core.parser.asm.analyzer.field;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.parser.asm.analyzer.annotation.AnnotationsAnalyzer;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.FieldStackValue;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.util.AsmClassUtil;
import ai.ixnevio.core.parser.asm.util.OpcodesUtil;
import ai.ixnevio.core.parser.asm.util.SignatureUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.FieldNode;

public class FieldsAnalyzer {

    /**
     * Keyed by the internal class name passed to add or the owner passed to getField; each entry
     * holds that class's values and its parent name, which the lookup loop follows.
     */
    private final Map<String, FieldStackValueByClass> fieldValues = new HashMap<>();


    public void add(String internalClassName, List<FieldNode> classFields, Map<String, String> formalTypesMap, String parentClass, AnnotationsAnalyzer annotationsAnalyzer) {
        List<FieldStackValue> fieldStackValues = new ArrayList<>();
        // A null field list still stores an entry with the parent name, so lookups can pass
        // through this class to its parents.
        if (classFields != null) {
            classFields.forEach(f ->
                    {
                        var fieldType = getFieldType(f, formalTypesMap);
                        String ownerReference = getOwnerReference(f);
                        fieldStackValues.add(new FieldStackValue(internalClassName, Type.getType(f.desc), fieldType.getKey(), fieldType.getValue(),
                                f.name, ownerReference, true, null, null,
                                annotationsAnalyzer.getAnnotations(f.visibleAnnotations)));
                    }
            );
        }
        // put replaces any entry already stored for this class, including values getField created
        // for it before add was called.
        fieldValues.put(internalClassName, new FieldStackValueByClass(fieldStackValues, parentClass));
    }

    private static String getOwnerReference(FieldNode f) {
        // The owner reference is matched exactly during lookup: instance fields only match
        // accesses whose owner reference is "this", static fields only match a null reference.
        return OpcodesUtil.isStaticCode(f.access) ? null : "this";
    }

    private ImmutablePair<String, String> getFieldType(FieldNode fieldNode, Map<String, String> formalTypesMap) {
        return SignatureUtil.extractDeclarationType(fieldNode.desc, fieldNode.signature, formalTypesMap);
    }

    /**
     * Resolves a field access on owner by name (reference). A null ownerStackValue means there is
     * no owner value and thus a null owner reference; otherwise the owner value's reference is
     * used.
     */
    public FieldStackValue getField(String owner, String internalType, String reference, StackValue ownerStackValue, String methodName) {
        String ownerReference = ownerStackValue == null ? null : ownerStackValue.getReference();
        FieldStackValue parserStackValueField = null;
        // An owner value with a blank reference skips the search, so each such access gets a new
        // value that is stored but not shared.
        if (ownerStackValue == null || StringUtils.isNotBlank(ownerReference)) {
            boolean fieldFound = false;
            parserStackValueField = getParserStackValueField(owner, reference, methodName, ownerReference, fieldFound, owner);
        }
        if (parserStackValueField == null) {
            Type asmType = Type.getType(internalType);
            parserStackValueField = new FieldStackValue(
                    owner,
                    asmType,
                    AsmClassUtil.getClassName(asmType),
                    null,
                    reference,
                    ownerReference, false, ownerStackValue, methodName, List.of()
            );
            // Storing the created value lets later accesses with the same name, owner reference
            // and method (when that reference is not "this" or null) get this object back.
            if (fieldValues.get(owner) != null) {
                fieldValues.get(owner).getFieldStackValueList().add(parserStackValueField);
            } else {
                List<FieldStackValue> list = new ArrayList<>();
                list.add(parserStackValueField);
                // An owner not seen before gets an entry with no parent, so the hierarchy walk
                // ends there.
                fieldValues.put(owner, new FieldStackValueByClass(list, null));
            }
        }
        return parserStackValueField;
    }

    /**
     * Searches ownerClass, then its parent, and so on, returning the first value that matches, or
     * null once a class has no entry or no parent is left. Example: B's entry lacks field x and
     * names A as parent; the search moves to A, whose declared x (owner A) is accepted for owner B
     * when the inheritance check passes and both owner references are "this".
     */
    private FieldStackValue getParserStackValueField(String owner, String reference, String methodName, String ownerReference, boolean fieldFound, String ownerClass) {
        FieldStackValue parserStackValueField = null;
        while (!fieldFound && ownerClass != null) {
            FieldStackValueByClass fieldAnalyzerValues = fieldValues.get(ownerClass);
            if (fieldAnalyzerValues == null)
                break;
            List<FieldStackValue> fieldStackValues = fieldValues.get(ownerClass).getFieldStackValueList();
            // A value owned by another class is accepted when
            // ClassUtil.isSecondClassInheritsFromFirstOrSame accepts the pair (the value's owner
            // first, then the requested owner). The method name is only compared for owner
            // references other than "this" or null, so fields reached through other references are
            // kept apart per method.
            parserStackValueField = fieldStackValues.stream()
                    .filter(f -> reference.equals(f.getReference()))
                    .filter(f -> owner.equals(f.getOwner()) ||
                            ClassUtil.isSecondClassInheritsFromFirstOrSame(
                                    AsmClassUtil.obtainClassNameFromInternalType(f.getOwner()),
                                    AsmClassUtil.obtainClassNameFromInternalType(owner))
                    )
                    .filter(f -> Objects.equals(ownerReference, f.getOwnerReference()))
                    .filter(f -> "this".equals(ownerReference) || ownerReference == null || methodName.equals(f.getMethodName()))
                    .findFirst()
                    .orElse(null);
            if (parserStackValueField != null) {
                fieldFound = true;
            } else {
                ownerClass = fieldValues.get(ownerClass).parentClassName;
            }
        }
        return parserStackValueField;
    }

    /**
     * Order follows HashMap iteration, so it is not tied to insertion order; the returned list is
     * unmodifiable.
     */
    public List<FieldStackValue> getFieldsAsList() {
        return fieldValues.values().stream().map(data -> data.fieldStackValueList).flatMap(Collection::stream).toList();
    }
}

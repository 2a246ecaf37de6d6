package ai.ixnevio.core.generator.variables;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.generator.beans.TestOutputData;

import java.util.Map;

import lombok.Getter;

/**
 * Identity is the canonical type alone; isUnique plays no part in equals or hashCode.
 */
public class ClassInfo {
    @Getter
    private String canonicalClassType;
    @Getter
    private boolean isUnique;//indicates whether the class name is unique or not among the other names in the Test Suite

    private ClassInfo(String canonicalClassType, boolean isUnique) {
        this.canonicalClassType = canonicalClassType;
        this.isUnique = isUnique;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ClassInfo info && info.canonicalClassType.equals(this.canonicalClassType);
    }

    @Override
    public int hashCode() {
        return this.canonicalClassType.hashCode();
    }

    public static ClassInfo getOrAddClassInUse(String canonicalClassType, TestOutputData testOutputData) {
        if (TypeUtil.isArray(canonicalClassType)) {
            // Array marks are dropped so an array type shares its element type's entry, e.g.
            // "a.B[][]" is stored as "a.B".
            canonicalClassType = canonicalClassType.replace("[", "").replace("]", "");
        }

        Map<String, ClassInfo> classesInUse = testOutputData.getClassesInUse();

        //check for full name if present then use as is
        if (classesInUse.containsKey(canonicalClassType)) {
            return classesInUse.get(canonicalClassType);
        }

        String shortClassName = ClassUtil.extractClassName(canonicalClassType);
        ClassInfo classInfo;

        //if duplicate name detected then add full name else add short name
        if (classesInUse.keySet().stream().anyMatch(t -> ClassUtil.extractClassName(t).equals(shortClassName))) {
            classInfo = new ClassInfo(canonicalClassType, false);
        } else {
            classInfo = new ClassInfo(canonicalClassType, true);
        }

        classesInUse.put(canonicalClassType, classInfo);
        // A dotted short name is also stored under its own key as non-unique, so a later lookup of
        // that exact string returns that entry.
        if(shortClassName.contains(".")) {
            classesInUse.put(shortClassName, new ClassInfo(shortClassName, false));
        }
        return classInfo;
    }
}

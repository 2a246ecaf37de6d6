/*
 * Tracks the types a generated test uses in TestOutputData's classes-in-use map and decides which
 * can be imported. getOrCreate strips array brackets and returns any existing entry for the name.
 * Otherwise it marks the new type as imported only if no registered key shares its simple class
 * name. Equality and hashing use the type name alone.
 */
package ai.ixnevio.core.generator.variables;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.generator.beans.TestOutputData;

import java.util.Map;

public class TypeReference {

	private String typeName;

	private boolean imported;

	private TypeReference(String typeName, boolean imported) {
		this.typeName = typeName;
		this.imported = imported;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof TypeReference other && other.typeName.equals(this.typeName);
	}

	@Override
	public int hashCode() {
		return this.typeName.hashCode();
	}

	public static TypeReference getOrCreate(String typeName, TestOutputData testOutputData) {
		if (TypeUtil.isArray(typeName)) {
			typeName = typeName.replace("[", "").replace("]", "");
		}
		Map<String, TypeReference> typesMap = testOutputData.getClassesInUse();
		if (typesMap.containsKey(typeName)) {
			return typesMap.get(typeName); 
		}
		String shortTypeName = ClassUtil.extractClassName(typeName);
		TypeReference typeReference;

        // For example, if java.util.List is already registered, a List from another package is
        // stored with imported set to false.
        if (typesMap.keySet().stream()
                .map(ClassUtil::extractClassName)
                .anyMatch(entry -> entry.equals(shortTypeName))) {
            typeReference = new TypeReference(typeName, false);
        } else {
            typeReference = new TypeReference(typeName, true);
        }
		typesMap.put(typeName, typeReference);
		// When the short name still contains a dot, as it does for an inner class, that short form
		// is also registered as not imported, so later lookups by it hit the map directly.
		if (shortTypeName.contains(".")) {
			// Inner class
			typesMap.put(shortTypeName, new TypeReference(shortTypeName, false));
		}
		return typeReference;
	}

	public String getTypeName() {return typeName;}

	public boolean isImported() {
		return imported;
	}


}

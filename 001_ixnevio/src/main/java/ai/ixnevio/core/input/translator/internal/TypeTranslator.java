/*
 * Converts between a type plus its generic arguments and the single YAML type string, e.g. "List"
 * and "String" become "List<String>"; array types keep their "[]" after the generic brackets.
 */
package ai.ixnevio.core.input.translator.internal;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.di.DependencyInjector;
import ai.ixnevio.core.input.translator.internal.imports.ImportedType;

import com.google.inject.Singleton;

@Singleton
public class TypeTranslator {

    public static TypeTranslator getInstance() {
        return DependencyInjector.getInstanceFromInjector(TypeTranslator.class);
    }

    public String toYamlType(ImportedType importedType) {
        String valueType = importedType.getType();
        String genericValueType = importedType.getGenericType();
        return toYamlType(valueType, genericValueType);
    }

    /**
     * With no generic type the type is returned unchanged. For an array, the "[]" is moved after
     * the generic part, using TypeUtil.arrayType for the text before the brackets.
     */
    public String toYamlType(String type, String genericType) {
        if (genericType != null) {
            String arrayNotationToInclude = "";
            if (TypeUtil.isArray(type)) {
                arrayNotationToInclude = "[]";
                type = TypeUtil.arrayType(type);
            }
            return String.format("%s<%s>%s", type, genericType, arrayNotationToInclude);
        }
        return type;
    }

    /**
     * The outer type is the text before the first "<", and the generic part runs from there to the
     * last ">". So "Map<String, List<Integer>>" gives "Map" and "String, List<Integer>", and
     * "List<String>[]" gives "List[]" and "String". Null or bracket-free input takes the
     * one-argument constructor.
     */
    public ExtractedType extractType(String referenceType) {
        if (referenceType != null && referenceType.contains("<") && referenceType.contains(">")) {
            String outer = referenceType.substring(0, referenceType.indexOf("<"));
            if (referenceType.endsWith("[]")) {
                outer = outer.concat("[]");
            }
            return new ExtractedType(outer, referenceType.substring(referenceType.indexOf("<") + 1, referenceType.lastIndexOf(">")));
        }
        return new ExtractedType(referenceType);
    }
}

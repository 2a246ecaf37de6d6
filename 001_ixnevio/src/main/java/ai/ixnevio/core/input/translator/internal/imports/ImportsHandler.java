/*
 * Keeps an ordered registry of type names: add registers a full name and returns the name to
 * write, get maps that name back to the full one. The first type to claim a simple name keeps it,
 * so later clashes are written with their full name. Listeners hear about each new non-primitive
 * registration, and the generic-type methods reuse add and get through the two extractor adapters.
 */
package ai.ixnevio.core.input.translator.internal.imports;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.Value;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@NoArgsConstructor
public class ImportsHandler {

    /**
     * Insertion order decides which full name wins a simple name; lookups scan linearly and take
     * the first match.
     */
    private final List<Import> imports = new ArrayList<>();
    private final List<ImportListener> importsListener = new ArrayList<>();

    public ImportedType add(Value value) {
        // The generic type is registered only when present, so ImportedType carries null for a
        // value that has none.
        var valueType = add(value.getValueType());
        String genericType = null;
        if (value.getGenericValueType() != null) {
            genericType = addGenericType(value.getGenericValueType());
        }
        return new ImportedType(valueType, genericType);
    }

    public String addGenericType(String genericType) {
        // Blank input, including null, is returned unchanged and registers nothing.
        if (StringUtils.isBlank(genericType)) {
            return genericType;
        }
        return ClassUtil.extractGenericsFromString(genericType, true, new ClassNameExtractorToAddImport(this));
    }

    public String add(String fullClass) {
        if (fullClass == null) {
            return null;
        }

        String type = fullClass;
        var arrayNotation = new StringBuilder();
        // Each pass reduces the type with TypeUtil.arrayType and records one bracket pair, which
        // is re-appended to the returned name so only the element type is registered.
        while (TypeUtil.isArray(type)) {
            type = TypeUtil.arrayType(type);
            arrayNotation.append("[]");
        }

        // A full name already registered is reused, so repeated adds neither duplicate the entry
        // nor notify listeners again.
        var importReference = obtainImportByFullClassName(type);
        if (importReference == null) {
            importReference = new Import(type, obtainSimpleClassName(type));
            imports.add(importReference);
            var finalImportReference = importReference;

            // Primitives are still stored, so get and the clash check see them, but listeners are
            // not told about them.
            if (!TypeUtil.isBasicPrimitiveType(type)) {
                importsListener.forEach(i -> i.newImportAdded(finalImportReference));
            }
        }

        return importReference.getSimpleClassName() + arrayNotation;
    }

    // Falls back to the full name when the simple name is already taken by another import
    String obtainSimpleClassName(String fullName) {
        var simpleClassName = ClassUtil.extractClassName(fullName);
        var importReference = obtainImportBySimpleClassName(simpleClassName);
        // Example: if x.Foo already holds Foo, y.Foo is stored and returned under its full name,
        // and get("y.Foo") resolves it.
        return importReference == null ? simpleClassName : fullName;
    }

    Import obtainImportBySimpleClassName(String simpleClassName) {
        return imports.stream()
                .filter(i -> Objects.equals(i.getSimpleClassName(), simpleClassName))
                .findFirst()
                .orElse(null);
    }

    Import obtainImportByFullClassName(String fullClassName) {
        return imports.stream()
                .filter(i -> Objects.equals(i.getFullName(), fullClassName))
                .findFirst()
                .orElse(null);
    }

    public void addAll(List<String> imports) {
        if (imports == null) {
            return;
        }
        // Names are added in list order, which decides who keeps a clashing simple name.
        imports.forEach(this::add);
    }

    public String getGenericType(String shortGenericName) {
        if (StringUtils.isBlank(shortGenericName)) {
            return shortGenericName;
        }
        return ClassUtil.extractGenericsFromString(shortGenericName, true, new ClassNameExtractorToGetImport(this));
    }

    public String get(String shortname) {
        // Array levels are stripped before lookup and the same bracket pairs restored afterwards,
        // mirroring add.
        var isArray = TypeUtil.isArray(shortname);
        var arrayNotationToInclude = new StringBuilder();
        var isArrayCopy = isArray;
        while (isArrayCopy) {
            shortname = TypeUtil.arrayType(shortname);
            isArrayCopy = TypeUtil.isArray(shortname);
            arrayNotationToInclude.append("[]");
        }
        var newShortName = shortname;
        var importReference = obtainImportBySimpleClassName(newShortName);
        String fullType;
        if (importReference != null) {
            fullType = importReference.getFullName();
        } else if (TypeUtil.isBasicPrimitiveType(newShortName)) {
            fullType = newShortName;
        } else  {
            return null;
        }
        return isArray ? fullType + arrayNotationToInclude : fullType;
    }

    /**
     * Listeners are kept in registration order and stay attached until removeAllListeners clears
     * them all.
     */
    public void addListener(ImportListener listener) {
        importsListener.add(listener);
    }

    public void removeAllListeners() {
        importsListener.clear();
    }
}

/*
 * Builds and parses "type name" declarations. Parsing splits at the last space, so the type part
 * may itself contain spaces, as generic types can, and hands that part to TypeTranslator.
 * getInstance returns the injector's instance for callers outside injection.
 */
package ai.ixnevio.core.input.translator.internal;

import ai.ixnevio.core.di.DependencyInjector;
import ai.ixnevio.core.parser.asm.util.SignatureUtil;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collections;
import java.util.List;

@Singleton
public class DeclarationTranslator {

    @Inject
    private TypeTranslator typeTranslator;

    public static DeclarationTranslator getInstance() {
        return DependencyInjector.getInstanceFromInjector(DeclarationTranslator.class);
    }

    public String toDeclaration(String type, String uuid) {
        return String.format("%s %s", type, uuid);
    }

    public ExtractedDeclaration extractDeclaration(String declaration) {
        if (declaration != null) {
            // Example: "Map<String, Integer> m" gives type "Map<String, Integer>" and uuid "m".
            // Null, or text with no space, throws IllegalArgumentException.
            int lastSpace = declaration.lastIndexOf(' ');
            if (lastSpace != -1) {
                String type = declaration.substring(0, lastSpace);
                String uuid = declaration.substring(lastSpace + 1);
                return new ExtractedDeclaration(typeTranslator.extractType(type), uuid);
            }
        }
        throw new IllegalArgumentException("Could not get declaration from " + declaration);
    }

    public List<ExtractedDeclaration> extractDeclarations(String types) {
        if (types == null || types.isBlank() || types.isEmpty()) {
            return Collections.emptyList();
        }
        // Parameters are split by SignatureUtil and each piece is trimmed first, so ", "
        // separators still parse.
        List<String> parameters = SignatureUtil.splitParametersSeparatedByComma(types);
        return parameters.stream().map(type -> extractDeclaration(type.trim())).toList();
    }
}

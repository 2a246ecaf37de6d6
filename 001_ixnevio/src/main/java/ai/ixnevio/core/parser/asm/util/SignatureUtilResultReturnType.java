/*
 * Carries a parsed return type split into class and generic parts, together with the visitor's
 * formal types map.
 */
package ai.ixnevio.core.parser.asm.util;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class SignatureUtilResultReturnType {

    private String type;

    private String genericType;

    private Map<String, String> formalTypesMap;

}

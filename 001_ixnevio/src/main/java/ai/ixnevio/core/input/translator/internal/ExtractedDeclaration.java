/*
 * Pairs a parsed type with the variable name taken from a "type name" declaration.
 */
package ai.ixnevio.core.input.translator.internal;

import com.google.inject.Singleton;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@Singleton
@AllArgsConstructor
@Getter
@ToString
public class ExtractedDeclaration {

    private ExtractedType extractedType;
    private String uuid;

}

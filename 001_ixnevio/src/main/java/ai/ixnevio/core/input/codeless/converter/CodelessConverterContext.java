/*
 * Holds the values converter shared by the converters during one test conversion.
 */
package ai.ixnevio.core.input.codeless.converter;

import ai.ixnevio.core.input.codeless.converter.value.ValuesGlobalConverter;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class CodelessConverterContext {

    private ValuesGlobalConverter valuesGlobalConverter;

}

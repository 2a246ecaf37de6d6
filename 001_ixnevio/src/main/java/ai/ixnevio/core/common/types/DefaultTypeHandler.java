/*
 * Fallback that TypeFactory returns for unmatched types; always yields the same fixed name.
 */
package ai.ixnevio.core.common.types;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@EqualsAndHashCode
@NoArgsConstructor
public class DefaultTypeHandler implements TypeHandler {

  @Override
  public String getNamedExpression() {
    return "DefaultType";
  }

}

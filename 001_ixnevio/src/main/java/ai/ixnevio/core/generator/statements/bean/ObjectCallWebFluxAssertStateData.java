/*
 * Holds the list of assert states for checking a WebFlux response; Lombok setters let callers
 * replace it.
 */
package ai.ixnevio.core.generator.statements.bean;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = true)
public class ObjectCallWebFluxAssertStateData extends StateData {
    private List<AssertStateData> statements = new ArrayList<>();


}

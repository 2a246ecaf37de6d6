/*
 * Holds the object type, variable name and invoked variable for an iterator statement, with Lombok
 * building an all-args constructor in this field order.
 */
package ai.ixnevio.core.generator.statements.bean;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode(callSuper = true)
@Getter
@Setter
@ToString
@AllArgsConstructor
public class IteratorStateData extends StateData {

	private String objectType;
	private String variableName;
	private String invokedVariable;

}

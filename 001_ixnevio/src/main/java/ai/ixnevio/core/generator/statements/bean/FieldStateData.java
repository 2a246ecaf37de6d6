/*
 * Carries one field's type, generic type, field name and mock name, plus a class-level mock flag,
 * as state data with Lombok-generated accessors.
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
public class FieldStateData extends StateData {

	/**
	 * The generated all-args constructor takes these five fields in this declaration order, so
	 * reordering them reorders its parameters.
	 */
	private String type;
	private String genericType;
	private String fieldName;
	private String mockName;
	private boolean necessaryMockFieldsAtClassLevel;
}

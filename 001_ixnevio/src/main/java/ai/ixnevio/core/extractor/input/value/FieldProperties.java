/*
 * Mutable record of a field's name and types, plus flags for which access paths exist: getter,
 * setter, constructor argument or builder function.
 */
package ai.ixnevio.core.extractor.input.value;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public class FieldProperties {
	private final String name;

	private final String valueType;

	private final String genericType;

	private boolean hasGetterOrEquivalent;

	private boolean hasSetterOrEquivalent;

	private boolean hasConstructorArgument;

	private boolean hasBuilderFunction;

	public FieldProperties(String name, String valueType, String genericType) {
		this.name = name;
		this.valueType = valueType;
		this.genericType = genericType;
	}

}

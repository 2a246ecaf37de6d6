/*
 * Lombok @Data pair of a generic flag and a full generics name list; the only declared constructor
 * requires both values.
 */
package ai.ixnevio.core.generator.handlers.beans;

import java.util.List;

import lombok.Data;

@Data
public class GenericCollectionData  {
	private boolean isGeneric = false;
	private List<String> fullGenericsList = null;

	public GenericCollectionData(boolean isGeneric, List<String> fullGenericsList) {
		this.isGeneric = isGeneric;
		this.fullGenericsList = fullGenericsList;
	}
}

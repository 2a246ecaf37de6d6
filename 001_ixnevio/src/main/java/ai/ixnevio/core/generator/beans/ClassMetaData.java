/*
 * Pairs a test template with a unit test library template, with Lombok accessors and an all-fields
 * constructor.
 */
package ai.ixnevio.core.generator.beans;

import ai.ixnevio.core.generator.template.bean.TestTemplate;
import ai.ixnevio.test.commons.platform.UnitTestLibraryTemplate;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ClassMetaData {
	
	private TestTemplate template;
	
	private UnitTestLibraryTemplate unitTestLibraryTemplate;

	/**
	 * Leaves template null until it is set through the Lombok setter.
	 */
	public ClassMetaData(UnitTestLibraryTemplate unitTestLibraryTemplate) {
		this.unitTestLibraryTemplate = unitTestLibraryTemplate;
	}
	
	
}

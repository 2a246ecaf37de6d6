/*
 * Pairs a test template with the unit-test library template. The one-argument constructor leaves
 * template null until it is set through the Lombok-generated setter.
 */
package ai.ixnevio.core.generator.beans;

import ai.ixnevio.core.generator.template.UnitTestLibraryTemplate;
import ai.ixnevio.core.generator.template.bean.TestTemplate;

import lombok.AllArgsConstructor;
import lombok.Data;

@AllArgsConstructor
@Data
public class ClassMetaData {
    private TestTemplate template;
    private UnitTestLibraryTemplate unitTestLibraryTemplate;

    public ClassMetaData(UnitTestLibraryTemplate unitTestLibraryTemplate) {
        this.unitTestLibraryTemplate = unitTestLibraryTemplate;
    }

}

/*
 * Applies the base assertThat/is rewrite, setting a matched result's type to NULL and clearing
 * both contents.
 */
package ai.ixnevio.core.extractor.dependencyextractors.handlers.assertionlibrary;

import ai.ixnevio.core.extractor.input.value.IxnevioType;

/*
assertThat(....method()).is(null value())
 */
public class NullValueHandler extends AbstractValueHandler {

    public NullValueHandler() {
        super(IxnevioType.NULL);
    }
}

/*
 * Builds a StringBuilder from StringBuilder content by appending the objects made from its init
 * values, then those made from its other values, each created through the factory from its type.
 */
package ai.ixnevio.core.llm.objectcreators;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.StringBuilderContent;

import java.util.List;

public class StringBuilderObjectCreator implements InstanceObjectCreator {
    @Override
    public Object createInstanceObject(ClassLoader loader, Content content) {
        if (content instanceof StringBuilderContent stringBuilderContent) {
            StringBuilder sb = new StringBuilder();

            List<Value> initValues = stringBuilderContent.getInitValues();
            List<Value> values = stringBuilderContent.getValues();

            // Init values go first, so init ["ab"] with values ["c"] gives "abc". Each object is
            // appended in its string form, and other content kinds give null.
            for (Value value : initValues) {
                sb.append(new ObjectCreatorFactory().createObjectOfType(loader, value.getValueType(), value.getContent()));
            }

            for (Value value : values) {
                sb.append(new ObjectCreatorFactory().createObjectOfType(loader, value.getValueType(), value.getContent()));
            }

            return sb;
        }
        return null;
    }
}

package ai.ixnevio.core.llm.objectcreators;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.Content;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Queue;

/**
 * Elements are offered in input order, so [a, b, c] polls a first. Values with null content, and
 * values that give no object, are skipped.
 */
public class QueueObjectCreator {
    public Object createInstanceObject(ClassLoader loader, Content content) {
        if( content instanceof CollectionContent collectionContent) {
            Queue<Object> queue = new ArrayDeque<>();
            Collection<Value> values = collectionContent.getValues();

            values.forEach(value -> {
                if (value.getContent() != null) {
                    Object object = new ObjectCreatorFactory().createObjectOfType(loader, value.getValueType(), value.getContent());
                    // ArrayDeque rejects null elements, so an element that gives no object is skipped.
                    if (object != null) {
                        queue.offer(object);
                    }
                }
            });

            return queue;
        }
        return null;
    }
}

/*
 * Picks the collect strategy for a collector content by its collector type, building a new handler
 * that holds that content on each call. Any type it does not recognise falls back to the
 * unsupported handler.
 */
package ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic.collect;

import ai.ixnevio.core.extractor.input.value.content.CollectorContent;
import ai.ixnevio.core.extractor.input.value.content.MapCollectorContent;

import com.google.inject.Singleton;

@Singleton
public class CollectHandlerFactory {
    public CollectCollectorHandler getCollectorHandler(CollectorContent collectorContent) {
        //Check the collect type and call the appropriate handler
        CollectorContent.COLLECTOR_TYPE collectorMethodType = collectorContent.getCollectorType();
        // List, set and generic collection targets share one handler, which decides on ordering
        // and deduplication from the return class.
        if(collectorMethodType == CollectorContent.COLLECTOR_TYPE.TO_LIST || collectorMethodType == CollectorContent.COLLECTOR_TYPE.TO_SET || collectorMethodType == CollectorContent.COLLECTOR_TYPE.TO_COLLECTION){
            return new CollectToCollectionHandler(collectorContent);
        }
        else if (collectorMethodType == CollectorContent.COLLECTOR_TYPE.TO_MAP) {
            // A TO_MAP collector whose content is not the map-specific subclass is routed to the
            // unsupported handler.
            if(collectorContent instanceof MapCollectorContent){
                return new CollectToMapHandler((MapCollectorContent)collectorContent);
            }else{
                return new CollectUnsupportedHandler(collectorContent);
            }
        } else if (collectorMethodType == CollectorContent.COLLECTOR_TYPE.JOINING) {
            return new CollectJoiningHandler(collectorContent);
        }
        else{
            return new CollectUnsupportedHandler(collectorContent);
        }
    }

}

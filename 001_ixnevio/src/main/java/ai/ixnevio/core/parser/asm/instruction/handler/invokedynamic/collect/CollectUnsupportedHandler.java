/*
 * Rejects a collect whose collector kind has no dedicated handler by logging the collector content
 * and returning false, so the caller abandons that path instead of modeling its result.
 */
package ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic.collect;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectorContent;
import ai.ixnevio.core.parser.MethodPathBuilderContext;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CollectUnsupportedHandler implements CollectCollectorHandler {

    /**
     * Kept only so the log message can show which collector was not handled.
     */
    private final CollectorContent collectorContent;

    public CollectUnsupportedHandler(CollectorContent collectorContent) {
        this.collectorContent = collectorContent;
    }


    @Override
    public boolean handle(MethodPathBuilderContext methodPathBuilderContext, List<Value> itemValuesToProcess, Value originalListValue, Value valueExpectedToBeReturned) {
        // skip process this Path
        log.info("Unsupported Collectors function: {}", collectorContent);
        return false;
    }
}

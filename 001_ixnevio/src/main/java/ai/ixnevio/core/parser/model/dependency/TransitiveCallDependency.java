/*
 * Models a dependency that carries exactly the state of ObjectCallDependency and differs from it
 * only in the type name it reports. Jackson serializes it with a fixed property order, and
 * Lombok's generated equality and string output cover the inherited fields.
 */
package ai.ixnevio.core.parser.model.dependency;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.model.MethodCallInfo;
import ai.ixnevio.core.parser.model.TryCatchBlock;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * The property order puts "type" first, so each serialized entry leads with the type name returned
 * by getType.
 */
@JsonPropertyOrder({"type", "fingerprint", "valueOfObjectBeingCalled", "method", "nestedInLoop", "nestedInRecursion",
        "nestedInTryBlock"})
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class TransitiveCallDependency extends ObjectCallDependency {

    public TransitiveCallDependency(Value valueOfObjectBeingCalled, MethodCallInfo info,
                                    Value valueExpectedToBeReturned, boolean nestedInLoop,
                                    List<TryCatchBlock> tryCatchBlocks) {
        super(valueOfObjectBeingCalled, info, valueExpectedToBeReturned, nestedInLoop, tryCatchBlocks);
    }

    @Override
    public String getType() {
        // Yields "TransitiveCallDependency", which separates it from its parent type in serialized
        // output.
        return TransitiveCallDependency.class.getSimpleName();
    }

}

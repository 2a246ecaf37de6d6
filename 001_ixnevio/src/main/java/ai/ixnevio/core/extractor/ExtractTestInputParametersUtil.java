/*
 * Walks every value of every dependency, including each value's nested values, and passes each one
 * to a single SuggestedValueFiller together with its own uuid.
 */
package ai.ixnevio.core.extractor;

import ai.ixnevio.core.extractor.input.value.SuggestedValueFiller;
import ai.ixnevio.core.parser.model.dependency.Dependency;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.experimental.UtilityClass;

@UtilityClass
public class ExtractTestInputParametersUtil {

	public static void copySuggestedContentToContent(List<Dependency> dependencyList) {
		// One map backs the filler for the whole walk, so it is shared across all dependencies
		// rather than reset for each.
		Map<String, Object> mapUuidObject = new HashMap<>();
		SuggestedValueFiller filler = new SuggestedValueFiller(mapUuidObject);
		dependencyList.forEach(dependency -> dependency.getAllValues().forEach(value -> value.getAllValues().forEach(v -> filler.fill(v, v.getUuid()))));
	}

}

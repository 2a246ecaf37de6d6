/*
 * Collects, for each method in saved test input parameters, its path ids with their constructor
 * signatures, keyed by method signature. Null parameters give an empty map.
 */
package ai.ixnevio.core.common.util;

import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;
import ai.ixnevio.core.parser.SavedTestInputParametersConstructorsInfo;
import ai.ixnevio.core.parser.PathConstructorInfo;

import java.util.HashMap;
import java.util.List;

public final class SavedTestInputParametersUtil {

	public static SavedTestInputParametersConstructorsInfo getSavedTestInputParametersConstructorsInfo(TestInputParameters parameters) {
		HashMap<String, List<PathConstructorInfo>> methodMappedPathConstructors = new HashMap<>();
		if (parameters != null) {
			// A repeated method signature overwrites the earlier entry, and each list comes from
			// Stream.toList, which is unmodifiable.
			parameters.getMethods().forEach(method -> methodMappedPathConstructors.put(method.getMethod().getSignature(), 
					method.getPaths().stream().map(path -> new PathConstructorInfo(path.getPathId(), path.getConstructorSignature())).toList()));
			
		}
		return new SavedTestInputParametersConstructorsInfo(methodMappedPathConstructors);
	}

	private SavedTestInputParametersUtil() {
		throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
	}
}

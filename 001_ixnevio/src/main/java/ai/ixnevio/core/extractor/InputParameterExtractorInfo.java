/*
 * Carries the state of one input-parameter extraction. It holds the method under test, the test
 * and source class models, the dependency list with a moving cursor, the target dependency, the
 * set of processed input signatures, and the uuid filler that both fill methods delegate to.
 */
package ai.ixnevio.core.extractor;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.metadata.MethodMetadata;
import ai.ixnevio.core.parser.model.ClassModel;
import ai.ixnevio.core.parser.model.MethodCallInfo;
import ai.ixnevio.core.parser.model.dependency.Dependency;
import ai.ixnevio.core.parser.model.dependency.ExternalCallDependency;
import ai.ixnevio.core.parser.model.dependency.LocalVariableCallDependency;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

@Getter
@RequiredArgsConstructor
public class InputParameterExtractorInfo {
	private final MethodCallInfo methodUnderTest;
	private final MethodMetadata methodMetadataUnderTest;
	private final ClassModel testClassModel;
	private final ClassModel sourceClassModel;
	private final List<Dependency> dependenciesList;
	private final Set<String> inputMethodProcessed = new HashSet<>();
	private final List<LocalVariableCallDependency> objectCallDependencies;
	private final ExternalCallDependency targetDependency;
	private final ValueUuidFiller valueUuidFiller  = new ValueUuidFiller();
	@Setter
	Integer currentIndex = 0;
	/**
	 * Set by ConstructorInputParameterExtractor to the target value's uuid before that value is
	 * renamed to "target".
	 */
	@Setter
	String originalTargetUuid = null;
	private final Set<String> mockedStaticClassesWithCallRealMethods = new LinkedHashSet<>();

	/**
	 * Returns the dependency at the cursor and then advances the cursor; the peek methods read
	 * without moving it.
	 */
	public Dependency getDependency() {
		if (currentIndex >= dependenciesList.size()) {
			return null;
		}
		return dependenciesList.get(currentIndex++);
	}

	public void seekDependency(int offset) {
		// The new position is clamped to the range 0 to size: with 5 dependencies at index 3,
		// seek(4) gives 5 and seek(-10) gives 0.
		if (currentIndex + offset > dependenciesList.size()) {
			currentIndex = dependenciesList.size();
		} else if (currentIndex + offset < 0) {
			currentIndex = 0;
		} else {
			currentIndex += offset;
		}
	}

	public Dependency peekDependency() {
		if (currentIndex >= dependenciesList.size()) {
			return null;
		}
		return dependenciesList.get(currentIndex);
	}

	public Dependency peekDependency(int offset) {
		if (currentIndex + offset >= dependenciesList.size()) {
			return null;
		}
		return dependenciesList.get(currentIndex + offset);
	}

	public Value fillUuidIfNull(Value value) {
		return valueUuidFiller.fillUuidIfNull(value);
	}

	public Value fillUuidIfNullForResult(Value value) {
		return valueUuidFiller.fillUuidIfNullForResult(value);
	}

}

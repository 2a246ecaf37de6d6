/*
 * Builds the "constructor" input parameter that records how the test's target object was created.
 * Only an object call as the target dependency is followed. The called object's value is classed
 * as a constructor or static factory from its content. Otherwise it is traced back to the static
 * call whose returned value shares its uuid, and calls named spy are unwrapped to their first
 * argument. The chosen value is then given the uuid "target", mock suggestions inside it become
 * MOCK values, and the parameter is appended to the caller's list.
 */
package ai.ixnevio.core.extractor;

import ai.ixnevio.core.extractor.dependencyextractors.PairInputParameterTypeTargetValue;
import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.NewInstanceContent;
import ai.ixnevio.core.extractor.input.value.content.StaticMethodReturnContent;
import ai.ixnevio.core.parser.model.MethodCallInfo;
import ai.ixnevio.core.parser.model.ParameterInfo;
import ai.ixnevio.core.parser.model.dependency.Dependency;
import ai.ixnevio.core.parser.model.dependency.ObjectCallDependency;
import ai.ixnevio.core.parser.model.dependency.StaticCallDependency;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class ConstructorInputParameterExtractor {

	/**
	 * Adds nothing when no creating dependency or value is found.
	 */
	public void extractConstructor(List<InputParameter> inputParameterList, InputParameterExtractorInfo inputParameterExtractorInfo) {
		PairInputParameterTypeTargetValue constructorDependency = getInputParameterTypeAndDependencyForConstructorContent(inputParameterExtractorInfo);
		if (constructorDependency == null) {
			return;
		}
		InputParameterType type = constructorDependency.getInputParameterType();
		Value constructorValue = constructorDependency.getTargetValue();
		if (constructorValue == null) {
			return;
		}
		// The old uuid is stored on the info object before it is overwritten with "target";
		// swapping these two lines would store "target" instead.
		inputParameterExtractorInfo.setOriginalTargetUuid(constructorValue.getUuid());
		constructorValue.setUuid("target");
		constructorValue.valueUpdated();
		updateMocks(constructorValue);
		inputParameterList.add(new InputParameter(type, "constructor", null, List.of(), inputParameterExtractorInfo.fillUuidIfNull(constructorValue), null, null));
	}

	PairInputParameterTypeTargetValue getInputParameterTypeAndDependencyForConstructorContent(InputParameterExtractorInfo inputParameterExtractorInfo) {
		Dependency targetDependency = inputParameterExtractorInfo.getTargetDependency();
		// Any other kind of target dependency yields null, so no constructor parameter is added.
		if (targetDependency instanceof ObjectCallDependency objectCallDependency) {
			return handleLocalVariableCallDependency(inputParameterExtractorInfo, objectCallDependency);
		}
		return null;
	}

	PairInputParameterTypeTargetValue handleLocalVariableCallDependency(InputParameterExtractorInfo inputParameterExtractorInfo, ObjectCallDependency objectCallDependency) {
		Value valueOfObjectBeingCalled = objectCallDependency.getValueOfObjectBeingCalled();
		// An object whose content already shows how it was made is used as is: a static method
		// return becomes STATIC_FACTORY_METHOD and a new instance becomes CONSTRUCTOR.
		if (valueOfObjectBeingCalled.getIxnevioType() == IxnevioType.OBJECT &&
				valueOfObjectBeingCalled.getContent() instanceof StaticMethodReturnContent) {
			return new PairInputParameterTypeTargetValue(InputParameterType.STATIC_FACTORY_METHOD, valueOfObjectBeingCalled);
		}
		if (valueOfObjectBeingCalled.getIxnevioType() == IxnevioType.OBJECT &&
				valueOfObjectBeingCalled.getContent() instanceof NewInstanceContent) {
			return new PairInputParameterTypeTargetValue(InputParameterType.CONSTRUCTOR, valueOfObjectBeingCalled);
		}
		// Otherwise the static call whose returned value has the same uuid is looked up, and null
		// is passed on when none exists.
		StaticCallDependency staticCallDependencyThatCreatedTarget = findStaticCallDependencyThatCreatedTarget(inputParameterExtractorInfo.getDependenciesList(), valueOfObjectBeingCalled);
		return handleStaticCallDependency(staticCallDependencyThatCreatedTarget);
	}

	StaticCallDependency findStaticCallDependencyThatCreatedTarget(List<Dependency> dependenciesList, Value valueOfObjectBeingCalled) {
		// Scans in list order and returns the first match; because Objects.equals is used, a
		// called value and a returned value that both lack a uuid also match.
		for (Dependency dependency : dependenciesList) {
			if (dependency instanceof StaticCallDependency staticCallDependency) {
				Value valueExpectedToBeReturned = staticCallDependency.getValueExpectedToBeReturned();
				if (Objects.equals(
						valueOfObjectBeingCalled.getUuid(),
						valueExpectedToBeReturned.getUuid())) {
					return staticCallDependency;
				}
			}
		}
		return null;
	}

	PairInputParameterTypeTargetValue handleStaticCallDependency(StaticCallDependency staticCallDependency) {
		if (staticCallDependency == null) {
			return null;
		}
		// For spy, the first argument's value is used instead of the call's result, and its
		// content sets the kind: spy(new Foo()) gives CONSTRUCTOR, and any other argument gives
		// STATIC_FACTORY_METHOD.
		if (staticCallDependency.getMethod().getName().equals("spy")) {
			ParameterInfo parameterInfo = staticCallDependency.getMethod().getParameters().get(0);
			Value parameterInfoValue = parameterInfo.getValue();
			InputParameterType constructorType =
					parameterInfoValue.getContent() instanceof NewInstanceContent
							?
							InputParameterType.CONSTRUCTOR
							:
							InputParameterType.STATIC_FACTORY_METHOD;
			return new PairInputParameterTypeTargetValue(constructorType, parameterInfoValue);
		}
		// Any other static call is rewritten as static-factory content built from its name,
		// arguments and return type, keeping the uuid of the value the call returns.
		MethodCallInfo methodCallInfo = staticCallDependency.getMethod();
		// The declared return type becomes the content's target type, while the value's own type
		// is the class the static method is called on.
		String target = staticCallDependency.getMethod().getReturnType();
		List<ParameterExercised> methodParameters = methodCallInfo.getParameters().stream()
				.map(p -> new ParameterExercised(p.getName(), p.getValue()))
				.toList();
		StaticMethodReturnContent staticMethodReturnContent =
				new StaticMethodReturnContent(target, methodCallInfo.getName(), methodParameters, new HashMap<>());
		Value value = new Value(IxnevioType.OBJECT, staticCallDependency.getClassBeingCalled());
		value.setContent(staticMethodReturnContent);
		value.setUuid(staticCallDependency.getValueExpectedToBeReturned().getUuid());
		return new PairInputParameterTypeTargetValue(InputParameterType.STATIC_FACTORY_METHOD, value);
	}

	//Turns values suggested as a mock() call into MOCK values, recursing into constructor parameters
	void updateMocks(Value value) {
		// Only the suggested content is checked, never getContent(). For example, with a suggested
		// new A(mock(B)), A's content is kept and the B argument becomes MOCK with its suggestion
		// cleared.
		if (value.getSuggestedContent() instanceof StaticMethodReturnContent smrc) {
			if (Objects.equals(smrc.getMethod(), "mock")) {
				value.setIxnevioType(IxnevioType.MOCK);
				value.setSuggestedContent(null);
			}
		} else if (value.getSuggestedContent() instanceof NewInstanceContent nic) {
			nic.getParameters().forEach(param -> updateMocks(param.getValue()));
		}
	}

}

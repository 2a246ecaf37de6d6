/*
 * Base class for extractors of external call dependencies; it records setter calls on objects that
 * are already among the input parameters. For an object call other than the target dependency, it
 * looks up the called object's value by uuid in the list. If that fails and the call is on field
 * "target", it uses the constructor input parameter instead. When the called method is a setter of
 * that value's class, it stores the argument under the field name in the object's properties map.
 * Then a TransitiveCallDependency returned by peekDependency is handed to
 * TransitiveDependencyHandler. All changes are made in place.
 */
package ai.ixnevio.core.extractor.dependencyextractors;

import ai.ixnevio.core.common.util.ClassWrapper;
import ai.ixnevio.core.common.util.ClassWrapperCache;
import ai.ixnevio.core.extractor.ConstructorExtractor;
import ai.ixnevio.core.extractor.InputParameterExtractorInfo;
import ai.ixnevio.core.extractor.dependencyextractors.handlers.TransitiveDependencyHandler;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.ObjectContent;
import ai.ixnevio.core.parser.model.dependency.Dependency;
import ai.ixnevio.core.parser.model.dependency.ExternalCallDependency;
import ai.ixnevio.core.parser.model.dependency.FieldCallDependency;
import ai.ixnevio.core.parser.model.dependency.ObjectCallDependency;
import ai.ixnevio.core.parser.model.dependency.TransitiveCallDependency;

import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@RequiredArgsConstructor
@Slf4j
public abstract class ExternalCallDependencyInputParameterExtractor
    implements DependencyInputParameterExtractor {

  /**
   * Set once by the subclass constructor; only ObjectCallDependency instances lead to any work in
   * extractInputParameters.
   */
  private final ExternalCallDependency externalCallDependency;

  @Override
  public void extractInputParameters(
      List<InputParameter> fieldInputParameters,
      List<InputParameter> inputParameterList,
      InputParameterExtractorInfo inputParameterExtractorInfo) {

    if (externalCallDependency instanceof ObjectCallDependency objectCallDependency) {
      // Calls on the target dependency itself are skipped entirely, and so is the transitive
      // follow-up below.
      if (!objectCallDependency.equals(inputParameterExtractorInfo.getTargetDependency())) {
        processObjectCallDependencyToAddSetter(
            objectCallDependency, inputParameterList, inputParameterExtractorInfo);
        Dependency dependency = inputParameterExtractorInfo.peekDependency();
        if (dependency instanceof TransitiveCallDependency tcd) {
          TransitiveDependencyHandler transitiveDependencyHandler =
              new TransitiveDependencyHandler(tcd);
          transitiveDependencyHandler.handleTransitiveCallDependency(
              inputParameterList, inputParameterExtractorInfo);
        }
      }
    }
  }

  private void processObjectCallDependencyToAddSetter(
      ObjectCallDependency objectCallDependency,
      List<InputParameter> inputParameterList,
      InputParameterExtractorInfo inputParameterExtractorInfo) {
    Value valueOfObjectBeingCalled =
        findObjectInInputParameterList(objectCallDependency, inputParameterList);
    // The fallback applies only when the uuid search found nothing; if both lookups fail, the
    // setter step is skipped.
    if (valueOfObjectBeingCalled == null) {
      valueOfObjectBeingCalled =
          findObjectIfTarget(objectCallDependency, inputParameterList, valueOfObjectBeingCalled);
      if (valueOfObjectBeingCalled == null) {
        return;
      }
    }
    addPropertyMapIfSetter(objectCallDependency, inputParameterExtractorInfo, valueOfObjectBeingCalled);
  }

  private void addPropertyMapIfSetter(ObjectCallDependency objectCallDependency, InputParameterExtractorInfo inputParameterExtractorInfo, Value valueOfObjectBeingCalled) {
    String sourceClassName = valueOfObjectBeingCalled.getValueType();
    String methodName = objectCallDependency.getMethod().getName();
    ClassWrapper classWrapper =
        ClassWrapperCache.getInstance().getClassWrapper(sourceClassName);
    // The cached ClassWrapper for the called object's value type decides whether the method is a
    // setter and names its field; an empty field name skips the update.
    if (classWrapper.isSetter(methodName, true)) {
      String fieldName = classWrapper.getFieldName(methodName, true);
      if (StringUtils.isNotEmpty(fieldName)) {
        // The setter's argument is taken from parameter index 0 of the parsed call.
        Value valueToBeSetter =
            objectCallDependency.getMethod().getParameters().get(0).getValue();
        inputParameterExtractorInfo.fillUuidIfNullForResult(valueToBeSetter);
        Content content = valueOfObjectBeingCalled.getContent();
        // The properties map belongs to the value found in the input list, so the put updates that
        // input parameter directly. Non-object content gets no entry, and a repeated setter call
        // replaces the earlier value for that field.
        if (content
            instanceof ObjectContent objectContent) {
          objectContent.getPropertiesMap().put(fieldName, valueToBeSetter);
        }
      }
    }
  }

  /**
   * Returns the incoming value unchanged unless the call is a field call on a field named
   * "target". In that case it uses the constructor input parameter's value, or null if there is
   * none.
   */
  private Value findObjectIfTarget(ObjectCallDependency objectCallDependency, List<InputParameter> inputParameterList, Value valueOfObjectBeingCalled) {
    if (objectCallDependency instanceof FieldCallDependency fieldCallDependency
        && "target".equals(fieldCallDependency.getFieldName())) {
      InputParameter constructorInputParameter =
          ConstructorExtractor.getConstructorInputParameter(inputParameterList);
      valueOfObjectBeingCalled =
          constructorInputParameter == null ? null : constructorInputParameter.getValue();
    }
    return valueOfObjectBeingCalled;
  }

  /**
   * Compares the uuid of each non-null parameter value with the uuid of the dependency's called
   * object and returns the first match, or null when nothing matches.
   */
  private Value findObjectInInputParameterList(
      ObjectCallDependency objectCallDependency, List<InputParameter> inputParameterList) {
    return inputParameterList.stream()
        .map(InputParameter::getValue)
        .filter(
            value ->
                value != null
                    && Objects.equals(
                    value.getUuid(),
                    objectCallDependency.getValueOfObjectBeingCalled().getUuid()))
        .findFirst()
        .orElse(null);
  }
}

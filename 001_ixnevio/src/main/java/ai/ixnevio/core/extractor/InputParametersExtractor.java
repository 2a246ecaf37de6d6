/*
 * Builds the input parameter list for one tested path from a shared InputParameterExtractorInfo.
 * extract() appends to a single list in a fixed order: the constructor (for non-static methods
 * only), the target call's inputs, its expected result, the local-variable call dependencies, and
 * then every other dependency the info object hands out. Field parameters are extracted once at
 * the start and passed to each dependency handler. Three passes then change the values in place:
 * unmatched field values become constructor properties, object values that match exercised
 * exceptions are retyped, and collections held behind a single parameter are flattened.
 */
package ai.ixnevio.core.extractor;

import ai.ixnevio.core.extractor.dependencyextractors.DependencyInputParameterExtractorFactory;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.ObjectContent;
import ai.ixnevio.core.parser.model.dependency.Dependency;
import ai.ixnevio.core.parser.model.dependency.LocalVariableCallDependency;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@RequiredArgsConstructor
@Getter
public class InputParametersExtractor {
  /**
   * Shared context passed to every sub-extractor and dependency handler; it supplies the method
   * under test, the target dependency and the dependencies still to be handled.
   */
  private final InputParameterExtractorInfo inputParameterExtractorInfo;
  InputInputParameterExtractor inputInputParameterExtractor = new InputInputParameterExtractor();
  ResultInputParameterExtractor resultInputParameterExtractor = new ResultInputParameterExtractor();
  ConstructorInputParameterExtractor constructorInputParameterExtractor =
      new ConstructorInputParameterExtractor();

  public List<InputParameter> extract() {
    List<InputParameter> inputParameterList = new ArrayList<>();
    List<InputParameter> fieldInputParameters =
        new FieldInputParametersExtractor(inputParameterExtractorInfo).extract();

    // A static method under test needs no instance, so the constructor step is skipped when the
    // access flags include static.
    if (!Modifier.isStatic(
        this.inputParameterExtractorInfo.getMethodUnderTest().getAccessModifier())) {
      this.constructorInputParameterExtractor.extractConstructor(
          inputParameterList, inputParameterExtractorInfo);
    }

    // Inputs are appended before the result, so the list order follows the order of these calls.
    this.inputInputParameterExtractor.extractInputs(
        inputParameterExtractorInfo.getTargetDependency(),
        inputParameterList,
        inputParameterExtractorInfo);

    this.resultInputParameterExtractor.extractResult(
        inputParameterExtractorInfo.getTargetDependency(),
        inputParameterList,
        inputParameterExtractorInfo);

    // local variable call dependencies are handled before the remaining dependencies
    List<LocalVariableCallDependency> localVariableCallDependencyList =
        inputParameterExtractorInfo.getObjectCallDependencies();
    // Each handler comes from the factory based on the dependency's type, and it appends its
    // parameters to the shared list.
    for (LocalVariableCallDependency lvcd : localVariableCallDependencyList) {
      DependencyInputParameterExtractorFactory.getDependencyHandler(lvcd)
          .extractInputParameters(
              fieldInputParameters, inputParameterList, inputParameterExtractorInfo);
    }

    Dependency dependency = inputParameterExtractorInfo.getDependency();
    // The loop stops only when getDependency() returns null, so the info object must hand out each
    // remaining dependency in turn and then null; if it returns non-null values without end, the
    // loop never ends.
    while (dependency != null) {
      DependencyInputParameterExtractorFactory.getDependencyHandler(dependency)
          .extractInputParameters(fieldInputParameters, inputParameterList, inputParameterExtractorInfo);
      dependency = inputParameterExtractorInfo.getDependency();
    }

    // These passes run after all extraction steps because each one scans the complete list.
    autowiredFieldsAddPropertiesMap(inputParameterList);
    adjustExceptionValues(inputParameterList);
    handleCollectionContentWithParameters(inputParameterList);
    return inputParameterList;
  }

  /*
   * Add Properties to the set of the fields not added by constructorParameters
   */
  private void autowiredFieldsAddPropertiesMap(List<InputParameter> inputParameterList) {
    // The pass does nothing when there is no constructor parameter or when its content is not an
    // ObjectContent.
    var constructor = ConstructorExtractor.getConstructorInputParameter(inputParameterList);
    if (constructor == null
        || !(constructor.getValue().getContent() instanceof ObjectContent objContent)) { return; }
    inputParameterList.stream()
        .filter(ip -> ip.getType().equals(InputParameterType.FIELD))
        .forEach(ip -> {
          var value = ip.getValue();
          // A FIELD value becomes a property only if three things hold: no constructor parameter
          // has its uuid or is named after its mock name, no existing property has its uuid, and
          // its mock name is not blank. For example, a field whose mock name is "repo" is skipped
          // when the constructor already has a parameter named "repo".
          if (!objContent.getParameters().stream().anyMatch(p -> Objects.equals(p.getValue().getUuid(), value.getUuid())
              || Objects.equals(p.getName(), value.getNameForMock()))
              && !objContent.getPropertiesMap().values().stream()
                  .anyMatch(v -> Objects.equals(v.getUuid(), value.getUuid()))
              && !StringUtils.isBlank(value.getNameForMock())) {
            objContent.addProperty(value.getNameForMock(), ip.getValue());
          }
        });
  }

  /**
   * Adjusts ixnevio type of exception values to be exception type
   *
   * <p>
   * Values of type OBJECT whose uuid matches an exception returned by an exercised method
   * are changed to exception type.
   */
  private void adjustExceptionValues(List<InputParameter> inputParameterList) {
    // Collects the uuids of exercised methods' return values that are typed EXCEPTION; parameters
    // with no exercised method are ignored.
    var listExceptionUuid = inputParameterList.stream()
        .filter(ip -> ip.getMethodExercised() != null
            && ip.getMethodExercised().getReturnValue().getIxnevioType() == IxnevioType.EXCEPTION)
        .map(ip -> ip.getMethodExercised().getReturnValue().getUuid())
        .toList();
    inputParameterList.forEach(ip -> ip.getAllValues().forEach(v -> {
      // Only OBJECT values are retyped, so a value of any other type keeps its type even when its
      // uuid matches.
      if (listExceptionUuid.contains(v.getUuid())
          && v.getIxnevioType() == IxnevioType.OBJECT) {
        v.setIxnevioType(IxnevioType.EXCEPTION);
      }
    }));
  }

  /*
   * Some objects have value which is a collection but through various steps in dependency analysis
   * we end up with collectionContent having one parameter instead of actual values. This method
   * copies values from that parameter to collectionContent
   */
  private void handleCollectionContentWithParameters(List<InputParameter> inputParameterList) {
    inputParameterList.forEach(ip -> {
      ip.getAllValues().forEach(v -> {
        var content = v.getContent();

        // A collection qualifies only when it has no values and exactly one parameter; otherwise
        // it is left unchanged.
        if (content instanceof CollectionContent collectionContent
            && collectionContent.getValues().isEmpty()
            && collectionContent.getParameters().size() == 1) {

          var valueParameter = collectionContent.getParameters().get(0).getValue();
          var valueParameterContent = valueParameter.getContent();

          // The values are copied only when the single parameter's content is itself a collection
          // with an equal value type. For example, an empty List value whose one parameter holds a
          // List of the same type with [a, b] ends up holding [a, b], with its parameters cleared,
          // so it no longer qualifies on a later pass.
          if (valueParameterContent instanceof CollectionContent parameterCollectionContent
              && Objects.equals(valueParameter.getValueType(), v.getValueType())) {
            collectionContent.getValues().addAll(parameterCollectionContent.getValues());
            collectionContent.getParameters().clear();
          }
        }
      });
    });
  }
}

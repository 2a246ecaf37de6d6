/*
 * Builds the statements that create the object under test, named target, for every path that has a
 * constructor parameter. The object is made in one of three ways: as a spy, through a static
 * factory method, or with a constructor call. Setter calls then follow for the recorded
 * properties, and the object is registered as a returned variable. When the class needs
 * inject-mock annotations, an openMocks before-each statement is also added, and after each method
 * a target field statement is set from the most recent constructor parameter.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.ClassWrapper;
import ai.ixnevio.core.common.util.ClassWrapperCache;
import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.NewInstanceContent;
import ai.ixnevio.core.extractor.input.value.content.StaticMethodReturnContent;
import ai.ixnevio.core.generator.beans.MethodLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathInputLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.extractor.TestGeneratorClassNameExtractor;
import ai.ixnevio.core.generator.statements.BeforeOrAfterEachTestStatement;
import ai.ixnevio.core.generator.statements.ObjectCreationTestStatement;
import ai.ixnevio.core.generator.statements.TargetFieldTestStatement;
import ai.ixnevio.core.generator.statements.bean.ObjectCallDefaultTestJunitStateData;
import ai.ixnevio.core.generator.statements.bean.ObjectStateData;
import ai.ixnevio.core.generator.statements.bean.StaticMethodStateData;
import ai.ixnevio.core.generator.statements.bean.TargetStateData;
import ai.ixnevio.core.generator.util.GeneratorClassUtil;
import ai.ixnevio.core.generator.util.ImportUtil;
import ai.ixnevio.core.generator.util.ObjectCreatorUtil;
import ai.ixnevio.core.generator.util.ToDoComment;
import ai.ixnevio.core.generator.variables.GeneratorVariableHandlerUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class TargetObjectCreationJunitDataHandler extends ClassDataHandler {

  /**
   * Used as the local variable name, the field name, the setter receiver and the spy name, so all
   * generated statements refer to the same object.
   */
  private static final String TARGET_CLASS_OBJECT_NAME = "target";

  @Override
  public void process(TestGenerationData inputData, TestOutputData outputData) {
    // Declared outside both loops, so the value carries over between methods. The field statement
    // set after a method may use a constructor parameter found in an earlier method.
    InputParameter constructorParameter = null;
    for (MethodLevelGenerationData methodLevelGenerationData : inputData.getClassLevelGenerationData().getMethodLevelGenerationData()) {
      for (PathInputLevelGenerationData data : methodLevelGenerationData.getPathInputLevelGenerationData()) {
        //Constructor created. target variable in junit
        if (data.getInput().findConstructorParameter() != null) {
          constructorParameter = data.getInput().findConstructorParameter();
          PathOutputData pathOutputData = outputData.getPathOutputData(data);
          Value constructorParameterValue = constructorParameter.getValue();
          // The inject-mock flag is passed as targetObjectAlreadyCreated. When the target is a
          // field, the creation statement is built with an empty type, so it assigns to the field
          // instead of declaring a new variable.
          createTargetObjectStatements(constructorParameterValue, data.isWillMockInternalMethods(), pathOutputData, outputData,
          inputData.getClassLevelGenerationData().isNeedInjectMockAnnotation());
        }
      }
      //Add target object for Mock
      if (inputData.getClassLevelGenerationData().isNeedInjectMockAnnotation() && constructorParameter != null) {
        Value constructorParameterValue = constructorParameter.getValue();
        String genericValueType = constructorParameterValue.getGenericValueType();
        // The generic type is dropped when the raw value type has no generic part, so the type is
        // rendered without type arguments.
        if (genericValueType != null && !ClassUtil.hasGeneric(constructorParameterValue.getValueType())) genericValueType = null;
        String typeTargetClass = ClassUtil.typeToString(constructorParameterValue.getValueType(), genericValueType,
                new TestGeneratorClassNameExtractor(outputData));
        // This replaces any earlier target statement, so after the loop the field reflects the
        // last method that left constructorParameter non-null.
        outputData.setTargetStatement(new TargetFieldTestStatement(new TargetStateData(typeTargetClass, TARGET_CLASS_OBJECT_NAME)));
      }
    }
  }

  /**
   * Emits target.setX(value) for each property that has a setter. A property whose value is a MOCK
   * is skipped unless the attribute is declared in a parent class. The key is capitalized for the
   * setter, so key "name" produces "Name". Values are rendered through
   * ObjectCreatorUtil.convertValue.
   */
  private void addSetterCallOverTargetMethod(Map<String, Value> propertiesMap, PathOutputData pathOutputData, TestOutputData outputData, String targetClassName) {
    ClassWrapper classWrapper = ClassWrapperCache.getInstance().getClassWrapper(targetClassName);
    // call Setters
    propertiesMap.forEach((key, value) -> {
      if (value.getIxnevioType() != IxnevioType.MOCK || classWrapper.isAttributeFromParents(key)) {
        if (classWrapper.getSetterDescriptor(key, true) != null) {
          pathOutputData.getPathLevelStatements().add(new ObjectCreationTestStatement(
                  ObjectStateData.stateDataForSetter(TARGET_CLASS_OBJECT_NAME, StringUtils.capitalize(key), ObjectCreatorUtil.convertValue(value, false, outputData, pathOutputData))
          ));
        }
      }
    });
  }

  /**
   * The content must be a StaticMethodReturnContent or a NewInstanceContent, because any other
   * content fails the cast in the else branch. Statements are appended in this order: creation,
   * optional openMocks, setters, then the variable is registered.
   */
  private void createTargetObjectStatements(Value constructorParameterValue,
                                            boolean willMockInternalMethods,
                                            PathOutputData pathOutputData,
                                            TestOutputData outputData, boolean targetObjectAlreadyCreated) {
    String comment = null;
    // For a static factory the map stays empty, so no setter calls are emitted in that case.
    Map<String, Value> propertiesMap = new HashMap<>();
    List<ParameterExercised> parameterExercisedList;
    String target;
    if (constructorParameterValue.getContent() instanceof StaticMethodReturnContent) {
      var staticMRC = (StaticMethodReturnContent) constructorParameterValue.getContent();
      parameterExercisedList = staticMRC.getParameters();
      target = staticMRC.getTarget();
    } else {
      NewInstanceContent nic = (NewInstanceContent) constructorParameterValue.getContent();
      parameterExercisedList = nic.getParameters();
      comment = ObjectCreatorUtil.notHasConstructorWithAccess(nic, outputData.getClassBeingTest()) ? ToDoComment.addToDoComment(
              ToDoComment.PRIVATE_CONSTRUCTOR_TODO_COMMENT, pathOutputData) : null;
      target = nic.getTarget();
      propertiesMap = nic.getPropertiesMap();
    }

    ImportUtil.addImportStatement(target, outputData);
    String genericValueType = constructorParameterValue.getGenericValueType();
    if (genericValueType != null && !ClassUtil.hasGeneric(target)) genericValueType = null;
    String typeTargetClass = ClassUtil.typeToString(target, genericValueType,
            new TestGeneratorClassNameExtractor(outputData));
    String shortClassName = typeTargetClass;

    // With a generic type, the short name is the import-resolved class name. A diamond "<>" is
    // appended unless the generic is java.lang.Object and there is at least one parameter. For
    // example, generic java.lang.Object with one parameter gives "Name", while any other generic
    // gives "Name<>".
    if (constructorParameterValue.getGenericValueType() != null) {
      shortClassName = GeneratorClassUtil.extractClassNameForImport(target, outputData);
      if ((!"java.lang.Object".equals(constructorParameterValue.getGenericValueType()) || parameterExercisedList.isEmpty()))
        shortClassName = shortClassName + "<>";
    }

    // An empty type makes the generated line an assignment to the existing target field. Otherwise
    // the line declares a local variable of the full type.
    String typeObjectCreated = targetObjectAlreadyCreated ? "" : typeTargetClass;

    String parameters = ObjectCreatorUtil.convertParametersToText(
            parameterExercisedList, outputData, pathOutputData.getPathIdentifier(), pathOutputData);

    // The spy form takes priority, and either content kind can be spied. Only without spying do
    // the content kinds split into a static call or a new call.
    if (willMockInternalMethods) {
      pathOutputData.getPathLevelStatements().add(new ObjectCreationTestStatement(
              getSpyObjectStateData(typeObjectCreated, shortClassName, constructorParameterValue.getContent(), parameters, outputData),
              comment
      ));
    } else if (constructorParameterValue.getContent() instanceof StaticMethodReturnContent) {
      var staticMethodReturnContent = (StaticMethodReturnContent) constructorParameterValue.getContent();
      pathOutputData.getPathLevelStatements().add(new ObjectCreationTestStatement(
              new ObjectCallDefaultTestJunitStateData(typeObjectCreated, TARGET_CLASS_OBJECT_NAME, shortClassName,
                      staticMethodReturnContent.getMethod(), List.of(parameters), false, null, outputData)
      ));
    } else {
      pathOutputData.getPathLevelStatements().add(new ObjectCreationTestStatement(
              ObjectStateData.stateDataForNewObject(typeObjectCreated, TARGET_CLASS_OBJECT_NAME, shortClassName, true, parameters)
              , comment));
    }

    // When the target is a field, MockitoAnnotations.openMocks(this) runs before each test and its
    // result is stored in autoCloseableMocks.
    if (targetObjectAlreadyCreated) {
      ImportUtil.addImportStatement("org.mockito.MockitoAnnotations", outputData);
      pathOutputData.getPathLevelStatements().add(new BeforeOrAfterEachTestStatement(
              new StaticMethodStateData(
                      "autoCloseableMocks", GeneratorClassUtil.extractClassNameForImport("org.mockito.MockitoAnnotations", outputData),
                      "openMocks", "this"
              )
      ));
    }

    // Setters are added after creation, so they act on the object built above.
    addSetterCallOverTargetMethod(propertiesMap, pathOutputData, outputData, target);

    // Records target under the key targetClassObject in the path's variables.
    GeneratorVariableHandlerUtil.addReturnedObjectVariable(pathOutputData, "targetClassObject", TARGET_CLASS_OBJECT_NAME);
  }

  /**
   * For a static factory, the method name is passed so the spy wraps that call. For a constructor,
   * null is passed as the method.
   */
  private ObjectStateData getSpyObjectStateData(String objectType, String shortClassName, Content constructorContent,
                                                String parameters, TestOutputData outputData) {
    if (constructorContent instanceof StaticMethodReturnContent smrc) {
      return ObjectStateData.stateDataForSpyObject(objectType, TARGET_CLASS_OBJECT_NAME, shortClassName, smrc.getMethod(),
              outputData, parameters);
    }
    return ObjectStateData.stateDataForSpyObject(objectType, TARGET_CLASS_OBJECT_NAME, shortClassName, null,
            outputData, parameters);
  }

}

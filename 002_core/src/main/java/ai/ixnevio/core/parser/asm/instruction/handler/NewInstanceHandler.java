/*
 * Symbolically executes a constructor call and gives the new object's stack value a typed value
 * and suggested content. A variable already typed as a private inner class is kept: it is only
 * checked for unfilled parameters and given a uuid if it lacks one. Otherwise a new value is
 * created and handled by its type. Collections, unknown classes (which become objects) and input
 * streams get content describing the constructor parameters. Each of these, and basic types too,
 * is instantiated by reflection once its parameters are filled. Every new value except a basic
 * type built this way is then passed to the library call dispatcher.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.MethodUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.InputStreamContent;
import ai.ixnevio.core.extractor.input.value.content.NewInstanceContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.parser.MethodExecutionState;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstructionConstructor;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerUtil;
import ai.ixnevio.core.parser.asm.metadata.ParserMethodMetadata;
import ai.ixnevio.core.parser.model.ParameterInfo;
import ai.ixnevio.core.smt.z3.expression.LibraryCallDispatcher;
import ai.ixnevio.core.smt.z3.expression.ReflectionValueFiller;
import ai.ixnevio.core.smt.z3.utils.ExpressionCreatorFailureReasons;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

public class NewInstanceHandler implements InstructionHandler {

  @Override
  public void handle(MethodExecutionState methodExecutionState, ClassLoader classLoader,
      Instruction instruction) {
    InstructionHandlerUtil instructionHandlerUtil = new InstructionHandlerUtil(classLoader);
    TypeUtil typeUtil = new TypeUtil(classLoader);
    ReflectionValueFiller reflectionValueFiller = new ReflectionValueFiller(classLoader);
    ClassUtil classUtil = new ClassUtil(classLoader);

    MethodCallInstructionConstructor constructorInstruction =
        (MethodCallInstructionConstructor)instruction;

    StackValue stackValue = constructorInstruction.getVariable();
    Value variable = stackValue.getValue();
    if (variable != null
        && variable.getIxnevioType() == IxnevioType.PRIVATE_INNER_CLASS) {
      // the existing value is kept instead of creating another instance of the object
      boolean allParametersFilled = constructorInstruction.getParameters().stream()
          .anyMatch(param -> {
            Value val = param.getStackValue().getValue();
            return val != null && !val.isFilled();
          });
      // A failure reason is added when at least one parameter has a value that is not yet filled.
      // Parameters with no value at all do not trigger it.
      if (allParametersFilled) {
          methodExecutionState.getSmtSolver().addFailureReason(
        ExpressionCreatorFailureReasons.METHOD_CALL_INSTRUCTION_CONSTRUCTION_UNFILLED_PARAMS);
      }
      // A uuid is generated from the value type only when it is missing, so an existing identity
      // is kept.
      if (variable.getUuid() == null && variable.getValueType() != null) {
        variable.setUuid(methodExecutionState.getValueCreator().generateUuid(variable.getValueType()));
      }
    } else {
      List<ParameterInfo> parameters = instructionHandlerUtil.convertToListOfParameterInfo(methodExecutionState.getValueCreator(), constructorInstruction.getParameters());

      // The type of the created value decides the branch below. Storing the value on the stack
      // value lets later instructions see the constructed object.
      Value value = methodExecutionState.getValueCreator()
          .createNewValue(stackValue.getClassType(), stackValue.getGenericType());
      stackValue.updateValue(value);

      final List<ParameterExercised> parametersExercised = parameters.stream()
          .map(param -> new ParameterExercised(param.getName(), param.getValue()))
          .collect(Collectors.toCollection(ArrayList::new));
      // A collection records its constructor arguments and starts with a new empty list. The real
      // instance is built only when all parameters are filled.
      if (value.getIxnevioType() == IxnevioType.COLLECTION) {
        value.setSuggestedContent(
            new CollectionContent(value.getValueType(), parametersExercised, new ArrayList<>()));
        if (reflectionValueFiller.allParametersFilled(parametersExercised)) {
          Object javaObject = reflectionValueFiller.newInstanceOf(value.getValueType(), parametersExercised);
          value.setObjectReturnedUsingReflection(javaObject);
        }
      } else if (value.getIxnevioType() == IxnevioType.UNKNOWN) {
        // An unknown class becomes a fixed object. Its content notes whether the constructor is
        // private or synthetic and lists the declared exceptions as strings, which is an empty
        // list when there are none.
        value.setIxnevioType(IxnevioType.OBJECT);
        boolean privateOrSynthetic =
            MethodUtil.isPrivateAccess(constructorInstruction.getAccess()) || MethodUtil.isSyntheticAccess(constructorInstruction.getAccess());
        List<String> exceptionStrings = CollectionUtils.emptyIfNull(constructorInstruction.getSignatureExceptions()).stream().map(Object::toString).toList();
        NewInstanceContent content = new NewInstanceContent(value.getValueType(), parametersExercised, null, privateOrSynthetic, exceptionStrings, true);
        value.setSuggestedContent(content);
        value.setFixed(true);
        // With every parameter filled, the object is created by reflection. Otherwise, for a class
        // that does not inherit from the current class, the constructor metadata is used to test a
        // reflective call, and a failure reason is added if that test fails.
        if (reflectionValueFiller.allParametersFilled(content.getParameters())) {
          Object javaObject = reflectionValueFiller.newInstance(content);
          value.setObjectReturnedUsingReflection(javaObject);
        } else if (!classUtil.isSecondClassInheritsFromFirstOrSame(stackValue.getClassType(), methodExecutionState.getCompleteClassName())) {
          // No failure is reported for subclasses of the current class or for throwables.
          if (!typeUtil.isThrowable(stackValue.getClassType())) {
            ParserMethodMetadata parserMethodMetadata = constructorInstruction.getMetadata();
            if (parserMethodMetadata != null) {
              boolean validInvocation = new ReflectionValueFiller(classLoader).testReflectiveCall(value.getValueType(), parserMethodMetadata);
              if (!validInvocation) {
                methodExecutionState.getSmtSolver().addFailureReason(
                        ExpressionCreatorFailureReasons.METHOD_CALL_INSTRUCTION_CONSTRUCTION_FAILURE);
              }
            }
          }

        }
      } else if (value.getIxnevioType() == IxnevioType.INPUT_STREAM) {
        InputStreamContent content = new InputStreamContent(value.getValueType(), new ArrayList<>(),  parametersExercised);
        value.setSuggestedContent(content);
        value.setFixed(true);
        if (reflectionValueFiller.allParametersFilled(content.getParameters())) {
          // The instance is built from the content's input stream class, not from the declared
          // value type.
          Object javaObject = reflectionValueFiller.newInstanceOf(content.getInputStreamClass(), parametersExercised);
          value.setObjectReturnedUsingReflection(javaObject);
        }
      } else if (value.getIxnevioType() == IxnevioType.BASIC) {
        // A basic type with all parameters filled is stored as regular content and never reaches
        // the dispatcher. With unfilled parameters it falls through to the dispatcher.
        if (reflectionValueFiller.allParametersFilled(parametersExercised)) {
          value.setSuggestedContent(RegularContent.create(reflectionValueFiller.newInstanceOf(value.getValueType(), parametersExercised)));
          return; // we do not forward it to the library handler, as we can handle it
        }
      }
      // Every remaining value, of any type, is passed on here with the constructor name and the
      // raw stack parameters.
      new LibraryCallDispatcher(classLoader).dispatchCall(methodExecutionState, constructorInstruction.getMethodName(),
          constructorInstruction.getParameters(), value);
    }
  }

}

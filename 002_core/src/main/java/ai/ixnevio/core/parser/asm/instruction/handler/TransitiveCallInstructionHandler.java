/*
 * Models an instance method call during symbolic execution. It first reconciles the receiver's
 * value with the declared stack type and creates a return value with adjusted types. It then tries
 * PojoCallHelper to treat the call as a getter, setter or builder step, and may return early.
 * Otherwise it tags the result, asks CallExpressionCreator for a solver expression, and records a
 * TransitiveCallDependency unless FunctionsToSkipUtil skips the call. The return value always ends
 * with the surrounding try/catch handling.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.MethodReturnContentFromValue;
import ai.ixnevio.core.extractor.input.value.content.UnknownObjectContent;
import ai.ixnevio.core.parser.MethodExecutionState;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.ParserStackValue;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstructionTransitive;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerSourceCodeUtil;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerUtil;
import ai.ixnevio.core.parser.model.MethodCallInfo;
import ai.ixnevio.core.parser.model.ParameterInfo;
import ai.ixnevio.core.parser.model.PathInstruction;
import ai.ixnevio.core.parser.model.dependency.TransitiveCallDependency;
import ai.ixnevio.core.smt.z3.expression.CallExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.FunctionsToSkipUtil;

import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * The {@code TransitiveCallInstructionHandler} class defines the implementation of the {@link InstructionHandler} interface. Its main
 * functionality is handling data and control flow changes during code execution when it encounters transitive method calls instructions,
 * such as transitive call dependency.
 */
public class TransitiveCallInstructionHandler
    implements InstructionHandler {

  @Override
  public void handle(
      MethodExecutionState execution,
      ClassLoader classLoader,
      Instruction i) {
    MethodCallInstructionTransitive instruction = (MethodCallInstructionTransitive) i;
    PojoCallHelper r = new PojoCallHelper(classLoader);
    InstructionHandlerUtil instructionHandlerUtil = new InstructionHandlerUtil(classLoader);
    ClassUtil classUtil = new ClassUtil(classLoader);
    CallExpressionCreator callExpressionCreator = new CallExpressionCreator(classLoader);
    FunctionsToSkipUtil functionsToSkipUtil = new FunctionsToSkipUtil(classLoader);

    ParserStackValue parserStackValue = instruction.getVariable();
    String type = parserStackValue.getClassType();
    String methodName = instruction.getMethodName();
    Value variable = parserStackValue.getValue();
    // If the receiver slot holds no value, a fresh one of the declared type is created. It is not
    // written back to the slot.
    if(variable == null){
      variable = execution.getValueFactory().createNewValue(type, parserStackValue.getGenericType());
    } else if(variable.getValueType() != null && !Objects.equals(variable.getValueType(), parserStackValue.getClassType())){
      // When the value's type is a subtype of the stack's declared type, the slot is narrowed; for
      // example, a slot declared as List holding an ArrayList becomes ArrayList. Otherwise the
      // value is retyped to the declared type.
      if(classUtil.isSecondClassInheritsFromFirstOrSame(parserStackValue.getClassType(), variable.getValueType())){
        parserStackValue.setClassType(variable.getValueType());
        parserStackValue.setGenericType(variable.getGenericValueType());
      } else {
        variable.setValueType(classLoader, parserStackValue.getClassType());
        variable.setGenericValueType(parserStackValue.getGenericType());
        variable.valueUpdated();
      }
    }
    ParserStackValue res = instruction.getReturnOfMethodCall();
    // The receiver's collection id is passed to the returned value, and the return and generic
    // types may be adjusted for the receiver. For example, an element read from a collection gets
    // the element type.
    String collectionUuid = InstructionHandlerUtil.getCollectionUuid(variable);
    ImmutablePair<String, String> immutablePair = instructionHandlerUtil.adjustReturnAndGenericIfNecessary(variable, res, methodName);
    Value returned = execution
      .getValueFactory()
      .createNewValue(immutablePair.getLeft(), immutablePair.getRight(), null, collectionUuid, null);
    List<ParameterInfo> parameterInfos =
      instructionHandlerUtil.convertToListOfParameterInfo(execution.getValueFactory(), instruction.getParameters());
    if (variable.getIxnevioType() == IxnevioType.OBJECT || variable.getIxnevioType() == IxnevioType.UNKNOWN) {
      // A handled POJO call ends here, except for an UNKNOWN receiver that is not a builder. Such
      // a receiver still goes on to record its getter result and a dependency.
      if(r.handlePojoCall(execution, instruction, methodName, variable, returned)){
        if (variable.getIxnevioType() != IxnevioType.UNKNOWN ||
                isBuilderPatternValue(variable)) {
          return;
        }
      }
    }
    if (variable.getIxnevioType() == IxnevioType.UNKNOWN) {
      r.updatePojoContent(methodName, variable, returned);
    }
    // A non-private call on a known object with an unknown result tags the result with its
    // receiver, method and arguments. PojoCallHelper.propagateStaticReturn follows this link back
    // to the receiver.
    if (variable.getIxnevioType() == IxnevioType.OBJECT && returned.getIxnevioType() == IxnevioType.UNKNOWN &&
            !Modifier.isPrivate(instruction.getAccess())) {
      returned.setIxnevioType(IxnevioType.OBJECT);
      List<ParameterExercised> methodParams = parameterInfos.stream().map(x -> new ParameterExercised(x.getName(), x.getValue())).toList();
      returned.setSuggestedContent(new MethodReturnContentFromValue(returned.getValueType(), variable, methodName,
              methodParams));
    }
    res.updateValue(returned);
    if (variable.getIxnevioType() == IxnevioType.ENUM && "ordinal".equals(methodName)) {
      // The result of ordinal() on an enum is marked with a fixed reference string.
      res.setReference("ordinal-returned-from-enum");
    }

    // The result expression is created before the skip check, so skipped calls still get one.
    callExpressionCreator.createExpressionForMethodCallResult(execution, instruction, parserStackValue, methodName, instruction.getParameters(), returned);

    boolean isNotExpectedException =
            execution.getTestCasePathContext().getExpectedException() != null &&
            !instruction.getSignatureExceptions().isEmpty();
    // Calls chosen by FunctionsToSkipUtil produce no dependency. In the expected-exception case
    // the dependency is recorded anyway.
    if (!isNotExpectedException &&
            functionsToSkipUtil.shouldSkipInstanceCall(
                    parserStackValue, variable,
                    methodName, instruction.getAccess(), instruction.getParameters().size())) {
      execution.handleExceptionValue(classLoader, instruction.getTryCatchBlocksSurrounding(), returned);
      return;
    }

    TransitiveCallDependency dep =
        new TransitiveCallDependency(
            variable,
            new MethodCallInfo(
                instruction.getMethodName(),
                parameterInfos,
                immutablePair.getLeft(),
                immutablePair.getRight(),
                instruction.getSignatureExceptions(),
                instruction.getAccess()),
            returned,
            instruction.isNestedInLoop(),
              InstructionHandlerUtil.createTryCatchBlocks(execution.getIdExternalInstruction(), instruction.getTryCatchBlocksSurrounding())
        );

    String instructionSourceLine =
        InstructionHandlerSourceCodeUtil.getLineFromSourceCode(
            classLoader,
            execution.getClassInformation(),
            i.getLineNumber());

    execution
        .getPathInstructions()
        .add(
            new PathInstruction(
                instruction.getLineNumber(),
                instruction.getIndex(),
                instructionSourceLine,
                List.of(dep)));
    execution.handleExceptionValue(classLoader, instruction.getTryCatchBlocksSurrounding(), returned);
  }

  /**
   * This is null-safe. It is true only for an UnknownObjectContent marked as a builder pattern.
   */
  private boolean isBuilderPatternValue(Value returned) {
    if (returned != null) {
      if (returned.getSuggestedContent() != null) {
        if (returned.getSuggestedContent() instanceof UnknownObjectContent) {
          UnknownObjectContent content = (UnknownObjectContent) returned.getSuggestedContent();
          return content.isBuilderPattern();
        }
      }
    }
    return false;
  }
}

/*
 * Builds one Path, the record of a single execution scenario of a method, by replaying the
 * method's instructions against a shared MethodPathBuilderContext. Parameters are turned into
 * ParameterInfo first. The scenario is then opened on the test case context, the instructions
 * involved for the try/catch block being visited are replayed one at a time through
 * InstructionHandlerFactory, and the scenario is closed. Handlers record branches, lines, field
 * changes and a return value in the context, and buildPath assembles these into the Path. The
 * replay stops at the first instruction after which the context holds a return value; otherwise
 * the path ends with a VOID value.
 */
package ai.ixnevio.core.parser;

import ai.ixnevio.common.exception.IxnevioException;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.context.ExecutionContextHolder;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.detector.TryCatchBlockInformation;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.parser.asm.instruction.StoreInstruction;
import ai.ixnevio.core.parser.asm.instruction.ThrowInstruction;
import ai.ixnevio.core.parser.asm.instruction.VoidReturnInstruction;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerFactory;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerUtil;
import ai.ixnevio.core.parser.model.BranchExpression;
import ai.ixnevio.core.parser.model.FieldChanged;
import ai.ixnevio.core.parser.model.ParameterInfo;
import ai.ixnevio.core.parser.model.Path;
import ai.ixnevio.core.parser.source.ParsedSourceCode;
import ai.ixnevio.core.parser.source.SourceCodeBranchExpressionWithRange;
import ai.ixnevio.core.parser.source.SourceCodeExtractorHelper;
import ai.ixnevio.core.settings.ProjectConfiguration;
import ai.ixnevio.core.settings.ProjectConfigurationProvider;

import java.util.Comparator;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class MethodPathBuilder {

    /**
     * Mutable state shared with every instruction handler: they write the next index, return
     * value, branches and lines that this class reads back.
     */
    private final MethodPathBuilderContext methodPathBuilderContext;

    public MethodPathBuilder(final MethodPathBuilderContext methodPathBuilderContext) {
        this.methodPathBuilderContext = methodPathBuilderContext;
    }

    /**
     * startNewScenario must come before the instructions are fetched and replayed, and
     * endNewScenario after, because the catch block being visited and the exercised catch block
     * are read from that scenario. The line count is the lines recorded here plus those from
     * private methods; for example, 12 + 5 gives 17, which also sets the priority through the
     * project's weight config.
     */
    public Path buildPath() {
        List<ParameterInfo> parametersAsParameterInfo = getParametersAsParameterInfo();
        methodPathBuilderContext.getTestCasePathContext().startNewScenario();
        TryCatchBlockInformation tryCatchBlockInformationVisiting = methodPathBuilderContext.getTestCasePathContext().getTryCatchBlockVisiting();
        List<Instruction> instructionsToHandle = methodPathBuilderContext.getMethodCalled().getAllInstructionsInvolved(tryCatchBlockInformationVisiting);
        Value endOfPathValue = handleInstructions(instructionsToHandle);
        methodPathBuilderContext.getTestCasePathContext().endNewScenario();
        List<FieldChanged> fieldsChanged = methodPathBuilderContext.getFieldsChangesAsList();
        int lineCount = methodPathBuilderContext.getLinesAsList().size() + methodPathBuilderContext.getLinesFromPrivateMethods();
        ProjectConfiguration projectConfiguration = ProjectConfigurationProvider.getInstance().get(ExecutionContextHolder.get().getProjectId());
        final Path newPath = new Path(
                methodPathBuilderContext.getPathName(),
                methodPathBuilderContext.getTargetObject(),
                methodPathBuilderContext.getConstructorSignature(),
                parametersAsParameterInfo,
                methodPathBuilderContext.getPathInstructions(),
                methodPathBuilderContext.getBranchesAsList(),
                endOfPathValue,
                methodPathBuilderContext.getTestCasePathContext().getCatchBlockExercised(),
                methodPathBuilderContext.getAllInternalMethodsCallsRelatedToBranches(),
                methodPathBuilderContext.getInstructionsCount(),
                lineCount,
                projectConfiguration.getUserSettings().getWeightConfig().getPriority(lineCount),
                fieldsChanged
        );
        newPath.setUnimportant(methodPathBuilderContext.isUnimportantPath());
        return newPath;
    }

    private List<ParameterInfo> getParametersAsParameterInfo() {
        return methodPathBuilderContext.getMethodCalled().getParameters().stream()
                .map(mp -> new ParameterInfo(mp.getName(), mp.getVariableName(), getValue(mp.getParserStackValue())))
                .toList();
    }

    /**
     * Uses the real value from the stack when there is one; otherwise a fresh value is created
     * from the stack value's class type and generic type.
     */
    private Value getValue(StackValue evaluated) {
        Value realValue = evaluated.getRealValue();
        if (realValue != null) {
            return realValue;
        }
        return methodPathBuilderContext.getValueCreator().createNewValue(evaluated.getClassType(), evaluated.getGenericType());
    }

    /**
     * A null list throws. An empty list sets the next index to 0, getNextInstruction returns null
     * at once, and the result is a VOID value.
     */
    private Value handleInstructions(List<Instruction> instructionsToHandle) {
        if (instructionsToHandle == null) {
            throw new IxnevioException("Instructions was not found for method " + methodPathBuilderContext.getMethodCalled().getName());
        }
        Value endOfPathValue = null;
        boolean hasEnteredInCatchBlock = false;
        // Starting at the first listed instruction's index makes it the first one picked.
        methodPathBuilderContext.setNextIndex(instructionsToHandle.isEmpty() ? 0 : instructionsToHandle.get(0).getIndex());
        Instruction instruction = getNextInstruction(instructionsToHandle);
        Instruction lastInstruction = null;
        while (instruction != null) {
            // may exist some instructions that are skipped because were not executed, so set the next expect index
            methodPathBuilderContext.setNextIndex(instruction.getIndex() + 1);

            log.debug(instruction.toString());

            TryCatchBlockInformation tryCatchBlockInformationVisiting = methodPathBuilderContext.getTestCasePathContext().getTryCatchBlockVisiting();
            // The catch block counts as entered only after the handler instruction itself (typically the "catch",
            // which carries no relevant information) and not on a void return; from then on the exercised catch
            // block and its branch are recorded once.
            if (tryCatchBlockInformationVisiting != null && !hasEnteredInCatchBlock) {
                // Once this becomes true it is never re-evaluated. With handler index 20, the
                // instruction at 20 does not count, while one at 21 does unless it is a void
                // return.
                hasEnteredInCatchBlock = instruction.getIndex() > tryCatchBlockInformationVisiting.getHandlerIndex() && !(instruction instanceof VoidReturnInstruction);
                if (hasEnteredInCatchBlock) {
                    methodPathBuilderContext.getTestCasePathContext().setCatchBlockExercised(
                            InstructionHandlerUtil.createTryCatchBlock(methodPathBuilderContext.getIdExternalInstruction(),
                                    tryCatchBlockInformationVisiting));
                    this.includeBranchCatchBlock(tryCatchBlockInformationVisiting);
                    this.copyExceptionValueToStoreInstruction(instruction);
                }
            }

            // This runs before the handler, so a store that follows a throw already holds the
            // thrown value when it is processed.
            this.copyFilledThrowInstructionValueToStoreInstruction(instruction, lastInstruction);

            InstructionHandlerFactory.handle(methodPathBuilderContext, instruction);

            this.includeInstructionAsProcessed(instruction);

            // instruction calls a return statement
            if (methodPathBuilderContext.getReturnValue() != null) {
                endOfPathValue = methodPathBuilderContext.getReturnValue();
                break;
            }
            lastInstruction = instruction;
            instruction = getNextInstruction(instructionsToHandle);
        }
        return endOfPathValue == null ? new Value(IxnevioType.VOID, null, null, null, null, true) : endOfPathValue;
    }

    /**
     * Applies only when the instruction processed just before was a throw and this one is a store
     * whose value is missing or not filled.
     */
    private void copyFilledThrowInstructionValueToStoreInstruction(Instruction instruction, Instruction lastInstruction) {
        // fill the exception in the instruction store in the new path visiting
        if (lastInstruction instanceof ThrowInstruction throwInstruction
                && instruction instanceof StoreInstruction storeInstruction
                && (storeInstruction.getEvaluated().getRealValue() == null || !storeInstruction.getEvaluated().getRealValue().isFilled())) {
            storeInstruction.getEvaluated().setRealValue(throwInstruction.getStackValue().getRealValue());
        }
    }

    /**
     * Called only on the first instruction inside the catch block. It gives a Throwable-typed
     * store with no value the exception the value creator prepared to throw, if one exists.
     */
    private void copyExceptionValueToStoreInstruction(Instruction instruction) {
        if (instruction instanceof StoreInstruction storeInstruction
                && (TypeUtil.isThrowable(storeInstruction.getEvaluated().getClassType()) && storeInstruction.getEvaluated().getRealValue() == null
                && methodPathBuilderContext.getValueCreator().getValueExceptionToThrow() != null)) {
            storeInstruction.getEvaluated().setRealValue(methodPathBuilderContext.getValueCreator().getValueExceptionToThrow());
        }
    }

    /**
     * Records the line, adds exactly one to the instruction count, and records the index as
     * processed in this scenario.
     */
    private void includeInstructionAsProcessed(Instruction instruction) {
        methodPathBuilderContext.addNewLine(instruction.getLineNumber());
        methodPathBuilderContext.includeInstructions(1);
        methodPathBuilderContext.getTestCasePathContext().includeNewInstructionProcessed(instruction.getIndex());
    }

    /**
     * Adds a branch at the handler's line, using the source expression for that line when parsed
     * source is available and nulls otherwise. The method name is filled only when the method is
     * internal.
     */
    private void includeBranchCatchBlock(TryCatchBlockInformation tryCatchBlockInformationVisiting) {

        ParsedSourceCode sourceCode = SourceCodeExtractorHelper.getParsedSourceCode(methodPathBuilderContext.getClassInformation());
        SourceCodeBranchExpressionWithRange expressionOfCode =
                sourceCode == null ? null : sourceCode.getBranchExpressionByLine(tryCatchBlockInformationVisiting.getTryBlockHandlerLineNumber(), 0);
        String internalMethodName = methodPathBuilderContext.isInternalMethod() ? methodPathBuilderContext.getMethodCalled().getName() : null;

        methodPathBuilderContext.addBranch(new BranchExpression(
                tryCatchBlockInformationVisiting.getTryBlockHandlerLineNumber(),
                expressionOfCode == null ? null : expressionOfCode.getExpression(),
                expressionOfCode == null ? null : expressionOfCode.getExpressionRange(),
                true,
                internalMethodName,
                expressionOfCode == null ? null : expressionOfCode.getExp()
        ));
    }

    /**
     * Filters the whole list on every call, so a replay scans the list once per instruction. When
     * several instructions share the chosen index, the one with the largest getMinRealValueUpdated
     * wins, and Stream.max keeps the earlier-listed one on ties.
     */
    private Instruction getNextInstruction(List<Instruction> instructionsToHandle) {
        List<Instruction> nextInstructions = instructionsToHandle.stream()
                .filter(i -> i.getIndex() >= methodPathBuilderContext.getNextIndex())
                .toList();
        // return null if does not exist any instruction with index equals or greater than the index expected
        if (nextInstructions.isEmpty()) {
            return null;
        }

        int nextInstructionIndex = nextInstructions.get(0).getIndex();
        List<Instruction> instructionsWithSameIndex = nextInstructions.stream()
                .filter(i -> i.getIndex() == nextInstructionIndex)
                .toList();
        // is unique instruction for index
        if (instructionsWithSameIndex.size() == 1) {
            return instructionsWithSameIndex.get(0);
        }
        return instructionsWithSameIndex.stream()
                .max(Comparator.comparing(Instruction::getMinRealValueUpdated))
                .orElse(null);
    }
}

package ai.ixnevio.core.generator.beans;

import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.generator.statements.TestStatement;
import ai.ixnevio.core.generator.statements.verify.VerifiedDependency;
import ai.ixnevio.core.generator.variables.GeneratorVariable;
import ai.ixnevio.core.parser.model.BranchExpression;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.Data;

@Data
public class PathOutputData {

    private final String pathIdentifier;
    private final List<TestStatement> variableStatements;
    private final List<TestStatement> pathLevelStatements;
    private final List<GeneratorVariable> generatorVariables;
    private final List<VerifiedDependency> verifiedDependencies;
    /**
     * Created as a LinkedHashSet, so exception names keep the order they were first added and
     * repeats are stored once.
     */
    private final Set<String> exceptionsThrown;
    private final List<BranchExpression> branches;
    private final boolean addCommentProblemNotSolved;
    private final TodoCommentForNotUnitTestable todoCommentForNotUnitTestable;
    private final boolean targetMethodIsStatic;
    private boolean toDoCommentOnAssertStatements;
    private String toDoCommentOnAssertStatementsFailureReason;
    private boolean commentGeneratedTest;
    /**
     * Both parameter sets start empty at declaration and deduplicate by InputParameter equality;
     * their iteration order is not guaranteed.
     */
    private Set<InputParameter> processedInputParameters = new HashSet<>();
    private Set<InputParameter> inputParametersProcessAfterTargetObj = new HashSet<>();

    public PathOutputData(String pathIdentifier, boolean addCommentProblemNotSolved,
                          TodoCommentForNotUnitTestable todoCommentForNotUnitTestable,
                          boolean targetMethodIsStatic) {
        this.pathIdentifier = pathIdentifier;
        this.addCommentProblemNotSolved = addCommentProblemNotSolved;
        this.todoCommentForNotUnitTestable = todoCommentForNotUnitTestable;
        this.targetMethodIsStatic = targetMethodIsStatic;
        this.toDoCommentOnAssertStatements = false;
        this.commentGeneratedTest = false;
        this.variableStatements = new ArrayList<>();
        this.branches = new ArrayList<>();
        // LinkedHashSet rather than HashSet keeps the recorded exceptions in insertion order.
        this.exceptionsThrown = new LinkedHashSet<>();
        this.verifiedDependencies = new ArrayList<>();
        this.pathLevelStatements = new ArrayList<>();
        this.generatorVariables = new ArrayList<>();
    }

    public boolean isAddCommentNotUnitTestable(){
        return todoCommentForNotUnitTestable != null;
    }
}

/*
 * Mutable result of generating one path's test. The constructor fixes the path identifier and the
 * problem flags, and starts every collection empty so callers fill them in place through the
 * Lombok getters. Only the two comment flags and the two input parameter sets have setters and can
 * be replaced.
 */
package ai.ixnevio.core.generator.beans;

import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.generator.statements.Statement2;
import ai.ixnevio.core.generator.statements.verify.VerifiedDependency;
import ai.ixnevio.core.generator.variables.GeneratorVariable;
import ai.ixnevio.core.parser.model.BranchExpression;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class PathOutputData {
    private final String pathIdentifier;
    private final List<Statement2> variableStatements;
    private final List<Statement2> pathLevelStatements;
    private final List<GeneratorVariable> generatorVariables;
    private final List<VerifiedDependency> verifiedDependencies;
    private final Set<String> exceptionsThrown;
    private final List<BranchExpression> branches;
    private final boolean addCommentProblemNotSolved;
    private final String variablesCouldNotBeIsolated;
    private boolean toDoCommentOnAssertStatements;
    private boolean commentGeneratedTest;
    /**
     * Both sets start empty and depend on InputParameter's equals and hashCode to drop duplicates.
     */
    private Set<InputParameter> processedInputParameters = new HashSet<>();
    private Set<InputParameter> inputParametersProcessAfterTargetObj = new HashSet<>();

    public PathOutputData(final String pathIdentifier,
                          final boolean addCommentProblemNotSolved,
                          final String variablesCouldNotBeIsolated) {
        this.pathIdentifier = pathIdentifier;
        this.addCommentProblemNotSolved = addCommentProblemNotSolved;
        this.variablesCouldNotBeIsolated = variablesCouldNotBeIsolated;
        this.toDoCommentOnAssertStatements = false;
        this.commentGeneratedTest = false;

        this.variableStatements = new ArrayList<>();
        this.branches = new ArrayList<>();
        // LinkedHashSet keeps exception names unique while preserving the order in which they were
        // added.
        this.exceptionsThrown = new LinkedHashSet<>();
        this.verifiedDependencies = new ArrayList<>();
        this.pathLevelStatements = new ArrayList<>();
        this.generatorVariables = new ArrayList<>();
    }

    /**
     * True only for text with a non-whitespace character; null, "" and "  " all give false.
     */
    public boolean hasVariablesCouldNotBeIsolated() {
        return StringUtils.isNotBlank(variablesCouldNotBeIsolated);
    }
}

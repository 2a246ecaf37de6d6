package ai.ixnevio.core.smt.z3;

import ai.ixnevio.core.parser.model.SolverResult;

import com.microsoft.z3.Model;

/**
 * Wraps a SolverResult and Model together.
 */
public class ModelResult {

    /**
     * Factory method
     *
     * @param solverResult solver result
     * @param model        the model matching the result
     * @return ModelResult
     */

    public static ModelResult create(SolverResult solverResult, Model model) {
        // Neither argument is checked; a null model is stored as given.
        return new ModelResult(solverResult, model);
    }

    /**
     * SolverResult SAT, UNKNOWN or UNSAT
     */
    private SolverResult solverResult;

    /**
     * the model matching the result
     */
    private Model model;

    /**
     * Constructor
     *
     * @param solverResult solver result
     * @param model        the model matching the result
     */
    public ModelResult(SolverResult solverResult, Model model) {
        this.solverResult = solverResult;
        this.model = model;
    }

    /**
     * Getter
     *
     * @return SolverResult
     */
    public SolverResult getSolverResult() {
        // Result and model are fixed together at construction and have no setters, so one always
        // describes the other.
        return solverResult;
    }

    /**
     * Getter
     *
     * @return Model
     */
    public Model getModel() {
        return model;
    }

}

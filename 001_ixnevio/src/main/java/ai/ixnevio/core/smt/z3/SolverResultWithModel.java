package ai.ixnevio.core.smt.z3;

import ai.ixnevio.core.parser.model.SolverResult;

import com.microsoft.z3.Model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * What one solve returns: the result stored on the path, and the last satisfiable model (null when
 * no check ran or the first check failed), which the caller still needs while the Z3 context is open.
 */
@Getter
@ToString
@AllArgsConstructor(staticName = "of")
public class SolverResultWithModel {
    private final SolverResult solverResult;
    private final Model model;
}

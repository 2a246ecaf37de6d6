/*
 * Orders paths by their branch conditions so that paths with fewer or earlier branches sort first;
 * a single shared comparator instance is exposed.
 */
package ai.ixnevio.core.parser.model;

import java.util.Comparator;

public class PathComparatorByBranchExpressions implements Comparator<Path> {

    /**
     * The comparator has no fields, so one instance can be shared.
     */
    private static final PathComparatorByBranchExpressions instance =
             new PathComparatorByBranchExpressions();

    //static thread safe Singleton
    public static PathComparatorByBranchExpressions getInstance() {
        return instance;
    }

    /**
     * Compares branch count first, then position by position the line number, the expression text
     * and finally the outcome, with a true outcome before false. Example: paths with 2 and 3
     * branches give a negative result without looking at the branches. An expression is compared
     * only when both sides have one, and 0 means every position tied.
     */
    @Override
    public int compare(Path p1, Path p2) {
        var p1Branches = p1.getBranches();
        var p2Branches = p2.getBranches();

        Integer p1BranchesSize = p1Branches.size();
        Integer p2BranchesSize = p2Branches.size();

        if (!p1BranchesSize.equals(p2BranchesSize)) {
            return p1BranchesSize.compareTo(p2BranchesSize);
        }

        for (int i = 0; i < p1Branches.size(); i++) {
            Integer p1Line = p1Branches.get(i).getLineNumber();
            Integer p2Line = p2Branches.get(i).getLineNumber();

            if (!p1Line.equals(p2Line)) {
                return p1Line.compareTo(p2Line);
            }

            var p1Expression = p1Branches.get(i).getExpression();
            var p2Expression = p2Branches.get(i).getExpression();
            if (p1Expression != null && p2Expression != null && p1Expression.compareTo(p2Expression) != 0) {
                return p1Expression.compareTo(p2Expression);
            }

            if (p1Branches.get(i).isEvaluatedAs() != p2Branches.get(i).isEvaluatedAs()) {
                if (p1Branches.get(i).isEvaluatedAs()) {
                    return -1;
                } else {
                    return 1;
                }
            }
        }

        return 0;
    }
}

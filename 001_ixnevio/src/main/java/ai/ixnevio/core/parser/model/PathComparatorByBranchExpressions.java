/*
 * Orders paths by their branch decisions: fewer branches first, then branch by branch on line
 * number, expression text, and evaluation with true before false. A single shared instance is
 * exposed through the generated static getter.
 */
package ai.ixnevio.core.parser.model;

import java.util.Comparator;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@EqualsAndHashCode
public class PathComparatorByBranchExpressions implements Comparator<Path> {

   @Getter
   private static final PathComparatorByBranchExpressions instance = new PathComparatorByBranchExpressions();

   @Override
   public int compare(Path o1, Path o2) {
      // compare by number of branches
      List<BranchExpression> branches1 = o1.getBranches();
      List<BranchExpression> branches2 = o2.getBranches();

      // Sizes decide first, e.g. a path with 2 branches sorts before one with 3; the loop below
      // runs only when sizes match, so indexes are valid on both sides.
      Integer s1 = branches1.size();
      Integer s2 = branches2.size();
      if (!s1.equals(s2)) {
         return s1.compareTo(s2);
      }

      for (int i=0; i<branches1.size(); i++) {
         // compare by line number
         Integer l1 = branches1.get(i).getLineNumber();
         Integer l2 = branches2.get(i).getLineNumber();
         if (!l1.equals(l2)) {
            return l1.compareTo(l2);
         }

         // compare by expression
         String expression1 = branches1.get(i).getExpression();
         String expression2 = branches2.get(i).getExpression();
         // Text is compared only when both expressions are present; a null on either side falls
         // through to the evaluation check.
         if (expression1 != null && expression2 != null && expression1.compareTo(expression2) != 0) {
            return expression1.compareTo(expression2);
         }

         // compare by evaluation
         if (branches1.get(i).isEvaluatedAs() == branches2.get(i).isEvaluatedAs()) {
            continue;
         } else if (branches1.get(i).isEvaluatedAs()) {
            return -1;
         } else {
            return 1;
         }
      }

      // Every branch matched on line, expression and evaluation.
      return 0;
   }
}

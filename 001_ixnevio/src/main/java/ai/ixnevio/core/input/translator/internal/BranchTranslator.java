/*
 * Converts branch expressions between the parser model and YAML, storing each expression together
 * with its evaluated boolean as one "expression : value" string and splitting that string apart
 * again on the way back.
 */
package ai.ixnevio.core.input.translator.internal;

import ai.ixnevio.core.input.yaml.variables.BranchYaml;
import ai.ixnevio.core.parser.model.BranchExpression;

import com.google.inject.Singleton;

import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@Singleton
@NoArgsConstructor(access = AccessLevel.PACKAGE)
public class BranchTranslator {

    public List<BranchYaml> toBranchYamlList(List<BranchExpression> branchExpressionList) {
        if (branchExpressionList == null || branchExpressionList.isEmpty()) {
            return List.of();
        }
        // Example: expression "x > 0" evaluated true becomes "x > 0 : true"; the line number and
        // internal method name are copied unchanged.
        return branchExpressionList.stream().map(b -> {
            String expressionFormatted = String.format("%s : %s", b.getExpression(), b.isEvaluatedAs());
            return new BranchYaml(expressionFormatted, b.getLineNumber(), b.getInternalMethodName());
        }).toList();
    }

    public List<BranchExpression> toBranchExpressionList(List<BranchYaml> branchYamlList) {
        if (branchYamlList == null || branchYamlList.isEmpty()) {
            return List.of();
        }

        return branchYamlList.stream().map(b -> {
            String expressionRegex = "^(.+)\\s:\\s(.+)$";
            Pattern pattern = Pattern.compile(expressionRegex);
            Matcher matcher = pattern.matcher(b.getExpression());
            // Text without a whitespace-colon-whitespace separator is dropped by the nonNull
            // filter instead of failing. Because the first group is greedy, "a : b : true" splits
            // at the last separator. A null line number becomes 0.
            if (!matcher.matches()) {
                return null;
            }
            String expression = matcher.group(1);
            boolean isEvaluated = Boolean.parseBoolean(matcher.group(2));
            return new BranchExpression(b.getLineNumber() == null ? 0 : b.getLineNumber(), expression, null, isEvaluated,
              b.getInternalMethodName());
        }).filter(Objects::nonNull).toList();
    }
}

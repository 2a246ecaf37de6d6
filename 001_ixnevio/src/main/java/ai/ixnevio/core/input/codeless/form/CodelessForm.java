/*
 * Holds the codeless methods and finds the first one whose signature equals a MethodInfo's source
 * code signature, or null when none matches.
 */
package ai.ixnevio.core.input.codeless.form;

import ai.ixnevio.core.extractor.input.parameter.MethodInfo;

import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@AllArgsConstructor
@Getter
@ToString
public class CodelessForm {
    private List<CodelessMethod> methods;

    public CodelessMethod getMethod(MethodInfo method) {
        return methods
                .stream().filter(m -> Objects.equals(m.getSignature(), method.getSourceCodeSignature()))
                .findFirst().orElse(null);
    }
}

/*
 * Holds comparison outcomes: whether any or all methods are valid, plus the names of deleted
 * methods.
 */
package ai.ixnevio.core.facade.vo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class CompareFinalResult {
    private Boolean hasAnyValidMethod;
    private List<String> deletedMethods;
    private Boolean hasAllValidMethod;
}

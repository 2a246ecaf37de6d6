/*
 * Lombok value object that TestInputParametersDiffAnalyzer.analyze returns: four lists sort
 * methods into created, deleted, changed and same, and four lists hold path entries as
 * PathDiffInfo. Equality and hash compare all eight lists.
 */
package ai.ixnevio.core.input.diff;

import ai.ixnevio.core.extractor.input.parameter.MethodInfo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@ToString
@EqualsAndHashCode
public class DiffResult {

    private List<MethodInfo> createdMethods;
    private List<MethodInfo> deletedMethods;
    private List<MethodInfo> changedMethods;
    private List<MethodInfo> sameMethods;
    private List<PathDiffInfo> samePaths;
    private List<PathDiffInfo> updatedPaths;
    private List<PathDiffInfo> deletedPaths;
    private List<PathDiffInfo> pathsAddedToPreviousExistentMethod;

}

/*
 * Links a new-side method and path name to an old counterpart; the required-args constructor
 * leaves both old fields null, and no setters exist.
 */
package ai.ixnevio.core.input.diff;

import ai.ixnevio.core.extractor.input.parameter.MethodInfo;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

@Getter
@RequiredArgsConstructor
@AllArgsConstructor
@ToString
public class PathDiffInfo {

    private MethodInfo oldMethodInfo;
    private String oldPathName;
    private final MethodInfo newMethodInfo;
    private final String newPathName;

}

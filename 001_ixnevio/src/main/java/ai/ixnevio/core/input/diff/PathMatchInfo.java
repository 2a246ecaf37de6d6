/*
 * Immutable method and path name that a DiffInfo stores as found to point at its matched
 * counterpart path.
 */
package ai.ixnevio.core.input.diff;

import ai.ixnevio.core.extractor.input.parameter.MethodInfo;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

@Getter
@RequiredArgsConstructor
@ToString
public class PathMatchInfo {

    private final MethodInfo methodInfo;
    private final String pathName;

}

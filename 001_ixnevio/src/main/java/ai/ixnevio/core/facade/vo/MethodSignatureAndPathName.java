/*
 * Record pairing one method signature with the names of its paths.
 */
package ai.ixnevio.core.facade.vo;

import java.util.List;

public record MethodSignatureAndPathName(String methodSignature, List<String> pathNames) {
}

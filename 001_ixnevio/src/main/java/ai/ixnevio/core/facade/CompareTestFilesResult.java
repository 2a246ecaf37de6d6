/*
 * Holds the per-method results of comparing test files as a list of TestMethodResult.
 */
package ai.ixnevio.core.facade;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class CompareTestFilesResult {
	private List<TestMethodResult> methods;
}

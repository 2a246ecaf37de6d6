/*
 * Immutable snapshot of usage figures, created through a Lombok builder and read through per-field
 * getters.
 */
package ai.ixnevio.common.telemetry.usage.statistics.dto;

import lombok.Builder;
import lombok.Getter;

@Builder
public class UsageStatisticData {

	@Getter
	private final long lastUpdatedDate;
	@Getter
	private final long numberOfTestCases;
	@Getter
	private final long numberOfLinesOfCode;
	@Getter
	private final long dollarsSaved;
}

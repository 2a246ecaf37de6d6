/*
 * Carries usage figures keyed by reporting window, so one response can hold month, quarter and
 * year snapshots together.
 */
package ai.ixnevio.common.telemetry.usage.statistics.dto;

import ai.ixnevio.common.telemetry.usage.statistics.enums.UsageStatisticDuration;

import java.util.Map;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class UsageStatisticResponse {

	private final Map<UsageStatisticDuration, UsageStatisticData> usageDataMap;
}

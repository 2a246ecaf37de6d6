/*
 * Lists the usage reporting windows, each tied to a display label. The labels are used both to
 * list filter choices and to map a chosen label back to its constant.
 */
package ai.ixnevio.common.telemetry.usage.statistics.enums;

import java.util.Arrays;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public enum UsageStatisticDuration {

	MONTH("Last 1 month"),
	QUARTER("Last 3 months"),
	YEAR("Last 1 year");

	public final String filterText;

	/**
	 * Labels come out in declaration order: MONTH, QUARTER, YEAR.
	 */
	public static List<String> getFilterList() {
		return Arrays.stream(UsageStatisticDuration.values())
				.map(UsageStatisticDuration::getFilterText)
				.toList();
	}

	/**
	 * Matches on exact, case-sensitive label text. An unknown or null label yields null rather
	 * than an exception.
	 */
	public static UsageStatisticDuration fromFilterText(String filterText) {
		return Arrays.stream(UsageStatisticDuration.values())
				.filter(duration -> duration.getFilterText().equals(filterText))
				.findAny()
				.orElse(null);
	}
}

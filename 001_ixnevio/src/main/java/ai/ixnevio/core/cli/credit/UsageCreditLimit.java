/*
 * Immutable credit snapshot: current and maximum credits plus start, expiry and update times.
 */
package ai.ixnevio.core.cli.credit;

public record UsageCreditLimit(
        long credits,
        long maxCredits,
        long startTime,
        long expiryTime,
        long updatedTime
) {
}

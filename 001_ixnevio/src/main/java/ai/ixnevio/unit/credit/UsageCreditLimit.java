/*
 * Immutable record of a credit balance, its maximum and three timestamps.
 */
package ai.ixnevio.unit.credit;

public record UsageCreditLimit(
    long credits, long maxCredits, long startTime, long expiryTime, long updatedTime) {}

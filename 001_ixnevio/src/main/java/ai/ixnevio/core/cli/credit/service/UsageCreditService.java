/*
 * Contract for tracking a local credit balance and syncing consumed credits with a server.
 */
package ai.ixnevio.core.cli.credit.service;

import ai.ixnevio.core.cli.credit.UsageCreditLimit;

public interface UsageCreditService {
    void initialize(long availableCredits);
    void consumeCredits(long creditsConsumed);
    boolean hasCreditsAvailable();
    void sendConsumedCreditsToServer();
    UsageCreditLimit fetchCreditDetails();
}

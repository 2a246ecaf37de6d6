/*
 * Tracks a credit balance locally and reports usage to a remote service through RequestService.
 * The caller fetches the credit details, seeds the balance with initialize, and then lets each
 * consumeCredits call lower it. Consumed credits build up in a second counter until
 * sendConsumedCreditsToServer sends them in a PATCH and clears the counter. Atomic counters let
 * several threads record usage without locking.
 */
package ai.ixnevio.core.cli.credit.service;

import ai.ixnevio.core.cli.credit.UsageCreditLimit;
import ai.ixnevio.core.cli.credit.UsageCreditLimitHelper;
import ai.ixnevio.core.cli.credit.client.RequestService;
import ai.ixnevio.core.cli.credit.client.RequestType;
import ai.ixnevio.core.cli.credit.constants.Constants;

import com.google.gson.JsonObject;

import java.util.concurrent.atomic.AtomicLong;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UsageCreditServiceImpl implements UsageCreditService {
    private final RequestService requestService;
    /**
     * Remaining balance; it can go negative because consumeCredits subtracts without a floor.
     */
    private final AtomicLong availableCredits;
    /**
     * Credits consumed since the last send to the server; sending resets it to zero.
     */
    private final AtomicLong consumedTestCredits;

    public UsageCreditServiceImpl(RequestService requestService) {
        this.requestService = requestService;
        this.availableCredits = new AtomicLong(0);
        this.consumedTestCredits = new AtomicLong(0);
    }

    @Override
    public void initialize(long availableCredits) {
        this.availableCredits.set(availableCredits);
    }

    @Override
    public void consumeCredits(long creditsConsumed) {
        // The two updates are separate atomic steps, so another thread can see one applied and not
        // yet the other; for example, with 5 available, consuming 7 leaves -2 and adds 7 to the
        // pending count.
        long newAvailableCredits = availableCredits.addAndGet(-creditsConsumed);
        consumedTestCredits.addAndGet(creditsConsumed);
        // Fires on every call once the balance is zero or below, not only on the first call that
        // crosses zero.
        if (newAvailableCredits <= 0) {
            log.info("User has consumed all its credits");
        }
    }

    @Override
    public boolean hasCreditsAvailable() {
        return availableCredits.get() > 0;
    }

    @Override
    public void sendConsumedCreditsToServer() {
        // Swapping in zero before the request means credits recorded during the send go into the
        // next batch; if the request fails, this batch is only logged and is not put back.
        long creditsToSend = consumedTestCredits.getAndSet(0); // Reset to 0 atomically
        sendUsageLimitDataToServer(creditsToSend);
    }

    private void sendUsageLimitDataToServer(long creditConsumed) {
        JsonObject payload = new JsonObject();
        payload.addProperty(Constants.CREDITS_CONSUMED, creditConsumed);
        String url = Constants.UPDATE_CREDIT_CONSUMED_URL;
        try {
            String response = requestService.sendRequestWithJsonBody(
                RequestType.PATCH,
                payload.toString(),
                url
            );
            log.debug("Server Response : {}", response);
        } catch (Exception e) {
            // Failures are swallowed, so callers get no sign that the usage report did not reach
            // the server.
            log.error("Failed to send credit remaining data", e);
        }
    }

    @Override
    public UsageCreditLimit fetchCreditDetails() {
        String url = Constants.LICENSE_CHECK_URL;
        try {
            String json = requestService.sendGetRequestWithResponseAsString(url);
            // RequestService returns these marker strings instead of throwing, and both are mapped
            // to null just as exceptions are.
            if (json.equals("null_response") || json.equals("error_response")) {
                return null;
            }
            JsonObject parseResponseJson = requestService.parseResponseJson(json);
            return UsageCreditLimitHelper.buildUsageCreditLimitResponseFromJSON(parseResponseJson);
        } catch (Exception e) {
            log.error("Error fetching credit details: ", e);
            return null;
        }
    }
}

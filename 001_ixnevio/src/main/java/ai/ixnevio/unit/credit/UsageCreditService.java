/*
 * Tracks a local credit balance and the credits used since the last report, and reaches a remote
 * service through the injected request service. The balance is seeded by initialize, lowered by
 * consumeCredits and checked with hasCreditsAvailable. sendConsumedCreditsToServer reports the
 * consumed total and restarts it at zero, and fetchCreditDetails reads the limit record from the
 * server.
 */
package ai.ixnevio.unit.credit;

import ai.ixnevio.unit.credit.client.RequestService;
import ai.ixnevio.unit.credit.client.RequestType;
import ai.ixnevio.unit.credit.constants.Constants;

import com.google.gson.JsonObject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UsageCreditService {

  private long availableCredits;
  /**
   * Counts only credits consumed since the last report to the server.
   */
  private long consumedTestCredits;

  private final RequestService requestService;

  public UsageCreditService(RequestService requestService) {
    this.requestService = requestService;
    this.availableCredits = 0;
    this.consumedTestCredits = 0;
  }

  public synchronized void initialize(long availableCredits) {
    this.availableCredits = availableCredits;
  }

  public synchronized void consumeCredits(long creditsConsumed) {
    // The balance may go below zero: with 5 available, consuming 7 leaves -2, logs exhaustion, and
    // hasCreditsAvailable then returns false.
    availableCredits -= creditsConsumed;
    consumedTestCredits += creditsConsumed;

    if (availableCredits <= 0) {
      log.info("User has consumed all its credits");
    }
  }

  public boolean hasCreditsAvailable() {
    return availableCredits > 0;
  }

  public void sendConsumedCreditsToServer() {
    sendUsageLimitDataToServer(consumedTestCredits);
    // The counter is cleared even when sending fails, because the send method logs and swallows
    // its errors.
    consumedTestCredits = 0;
  }

  private void sendUsageLimitDataToServer(long creditConsumed) {
    JsonObject payload = new JsonObject();
    payload.addProperty("credits_consumed", creditConsumed);

    String url = Constants.UPDATE_CREDIT_CONSUMED_URL;

    try {
      String response = requestService.sendRequestWithJsonBody(RequestType.PATCH, payload.toString(), url);
      log.info("Server Response : {}", response);
    } catch (Exception e) {
      log.error("Failed to send credit remaining data", e);
    }
  }

  public UsageCreditLimit fetchCreditDetails() {
    String url = Constants.LICENSE_CHECK_URL;
    try {
      String json = requestService.sendGetRequestWithResponseAsString(url);
      // These two reply strings are treated as no data and give null, as does any exception below.
      if (json.equals("null_response") || json.equals("error_response")) {
        return null;
      }
      JsonObject parseResponseJson = requestService.parseResponseJson(json);
      UsageCreditLimit usageCreditLimitResponse =
          UsageCreditLimitHelper.buildUsageCreditLimitResponseFromJSON(parseResponseJson);
      return usageCreditLimitResponse;
    } catch (Exception e) {
      log.error("Error fetching credit details: ", e);
      return null;
    }
  }
}

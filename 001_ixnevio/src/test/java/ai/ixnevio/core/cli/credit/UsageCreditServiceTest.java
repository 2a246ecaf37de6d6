/*
 * Checks UsageCreditServiceImpl against a CreditServerStub that is started fresh on its default
 * port for each test and closed after it. A fetch gives null when the stub has no credits set or
 * cannot be reached. With credits set, the service counts usage locally after initialize and
 * reports the consumed amount through sendConsumedCreditsToServer.
 */
package ai.ixnevio.core.cli.credit;

import static org.assertj.core.api.Assertions.assertThat;

import ai.ixnevio.core.cli.credit.client.HttpClientManager;
import ai.ixnevio.core.cli.credit.client.RequestService;
import ai.ixnevio.core.cli.credit.service.UsageCreditService;
import ai.ixnevio.core.cli.credit.service.UsageCreditServiceImpl;
import ai.ixnevio.stubs.CreditServerStub;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The credit URLs of core-urls/dev/config.properties point at the credit server stand-in on port 18081.
 */
class UsageCreditServiceTest {

    private CreditServerStub server;
    private UsageCreditService service;

    @BeforeEach
    void startServer() throws Exception {
        server = CreditServerStub.start(CreditServerStub.DEFAULT_PORT);
        service = new UsageCreditServiceImpl(
                new RequestService(HttpClientManager.getInstance().getClient(), "test-api-key", null));
    }

    @AfterEach
    void stopServer() {
        server.close();
    }

    @Test
    void anUnpaidLicenceGivesNoCreditDetails() {
        assertThat(service.fetchCreditDetails()).isNull();
    }

    @Test
    void paidCreditsAreCountedDownLocallyAndTheConsumedOnesSentOnce() {
        server.setCredits(2);

        // initialize takes the fetched count, here 2, so two consumptions of 1 use it up.
        UsageCreditLimit limit = service.fetchCreditDetails();
        assertThat(limit.credits()).isEqualTo(2);
        service.initialize(limit.credits());
        service.consumeCredits(1);
        assertThat(service.hasCreditsAvailable()).isTrue();
        service.consumeCredits(1);
        assertThat(service.hasCreditsAvailable()).isFalse();
        service.sendConsumedCreditsToServer();
        service.sendConsumedCreditsToServer();

        // The first send reports 2 consumed and the second reports 0, so the same consumption is
        // not reported twice.
        assertThat(server.consumedCredits()).containsExactly(2L, 0L);
    }

    @Test
    void anUnreachableCreditServerGivesNoCreditDetails() {
        server.setCredits(5);
        // Closing the stub before the fetch makes the request fail, which must give null rather
        // than an exception.
        server.close();

        assertThat(service.fetchCreditDetails()).isNull();
    }
}

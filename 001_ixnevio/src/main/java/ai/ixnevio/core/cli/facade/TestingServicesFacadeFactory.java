/*
 * Builds TestingServicesFacade instances by wiring new YAML and unit-test generation services to
 * an optional credit service. createFacade needs a working credit service and returns null when
 * credentials are missing or the credit details cannot be fetched. createCodelessFacade skips
 * credit setup entirely. Credit setup takes the API key or JWT from environment variables, builds
 * a RequestService, fetches the license details and seeds the balance from them.
 */
package ai.ixnevio.core.cli.facade;

import ai.ixnevio.common.HttpHeaderCreator;
import ai.ixnevio.core.cli.credit.UsageCreditLimit;
import ai.ixnevio.core.cli.credit.client.HttpClientManager;
import ai.ixnevio.core.cli.credit.client.RequestService;
import ai.ixnevio.core.cli.credit.service.UsageCreditService;
import ai.ixnevio.core.cli.credit.service.UsageCreditServiceImpl;
import ai.ixnevio.core.cli.service.testgenerator.UnitTestGenerationService;
import ai.ixnevio.core.cli.service.yaml.YamlGenerationService;

import ch.qos.logback.core.util.StringUtil;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.StringUtils;

@Slf4j
@UtilityClass
public final class TestingServicesFacadeFactory {

    public static TestingServicesFacade createFacade() {
        UnitTestGenerationService unitTestGenerationService =
            new ai.ixnevio.core.cli.service.testgenerator.UnitTestGenerationServiceImpl();
        YamlGenerationService yamlGenerationService =
            new ai.ixnevio.core.cli.service.yaml.YamlGenerationServiceImpl();
        UsageCreditService creditService = initializeCreditService();

        // Callers must check for null, because a missing credential or a failed fetch produces no
        // facade.
        if (creditService == null){
            log.warn("CI Test generation aborted: Unable to initialise credit service");
            return null;
        }

        return new TestingServicesFacadeImpl(unitTestGenerationService, yamlGenerationService, creditService);
    }

    public static TestingServicesFacade createCodelessFacade() {
        UnitTestGenerationService unitTestGenerationService =
                new ai.ixnevio.core.cli.service.testgenerator.UnitTestGenerationServiceImpl();
        YamlGenerationService yamlGenerationService =
                new ai.ixnevio.core.cli.service.yaml.YamlGenerationServiceImpl();

        // The credit service is null here, so consumeCredits, hasCreditsAvailable and
        // sendConsumedCredits must not be called on this facade.
        return new TestingServicesFacadeImpl(unitTestGenerationService, yamlGenerationService, null);
    }

    private static UsageCreditService initializeCreditService() {
        OkHttpClient client = HttpClientManager.getInstance().getClient();

        String ixnevioAPIKey = System.getenv("IXNEVIO_CLI_API_KEY");
        String token = null;

        // The API key takes priority; the JWT is read and set on the shared HttpHeaderCreator only
        // when no key is present.
        if (StringUtil.isNullOrEmpty(ixnevioAPIKey)){
            token = System.getenv("IXNEVIO_USER_JWT_TOKEN");

            //set token
            HttpHeaderCreator.getInstance().setToken(token);
        }

        // Setup fails only when both are absent; when the key is set, token stays null and the key
        // is used alone.
        if (StringUtil.isNullOrEmpty(ixnevioAPIKey) && StringUtils.isEmpty(token)) {
            log.error("Initialization failed: IXNEVIO_CLI_API_KEY , IXNEVIO_USER_JWT_TOKEN environment variable is not set");
            return null;
        }

        // One of ixnevioAPIKey and token may be null here.
        RequestService requestService = new RequestService(client, ixnevioAPIKey, token);

        UsageCreditService creditService = new UsageCreditServiceImpl(requestService);

        // A network call made during construction; its credits value becomes the starting balance.
        UsageCreditLimit creditLimit = creditService.fetchCreditDetails();
        if (creditLimit != null) {
            creditService.initialize(creditLimit.credits());
            return creditService;
        } else {
            log.error("Unable to fetch credit details.");
            return null;
        }
    }
}

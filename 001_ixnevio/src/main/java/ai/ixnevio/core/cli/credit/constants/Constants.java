/*
 * Holds shared string keys and two service URLs for the credit client; the URLs are read from
 * ConfigManager once, when the class is first loaded.
 */
package ai.ixnevio.core.cli.credit.constants;

import ai.ixnevio.core.cli.credit.client.ConfigManager;

import lombok.experimental.UtilityClass;

@UtilityClass
public class Constants {
    /**
     * Both URL constants hold whatever ConfigManager returns at class load and never change
     * afterwards.
     */
    public static final String UPDATE_CREDIT_CONSUMED_URL = ConfigManager.getProperty(
        "UPDATE_CREDIT_CONSUMED"
    );
    /**
     * JSON field name for the consumed-credit count in the PATCH payload.
     */
    public static final String CREDITS_CONSUMED = "credits_consumed";
    public static final String LICENSE_CHECK_URL = ConfigManager.getProperty(
        "LICENSE_CHECK_URL"
    );
    public static final String START_TIME = "startTime";
    public static final String EXPIRY_TIME = "expiryTime";
    public static final String CREDITS = "credits";
    public static final String MAX_CREDITS = "maxCredits";
    public static final String LAST_UPDATED_TIME = "lastUpdatedTime";
    /**
     * Header names and the bearer prefix; the trailing space in BEARER separates it from the
     * token.
     */
    public static final String API_KEY = "X-API-KEY";
    public static final String AUTHORIZATION = "Authorization";
    public static final String BEARER = "Bearer ";
    public static final String REQUEST_ID = "requestId";
    public static final String MACHINE_ID = "machineId";
}

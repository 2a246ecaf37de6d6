/*
 * Shared JSON field names, the API key header name, and two endpoint URLs.
 */
package ai.ixnevio.unit.credit.constants;

import ai.ixnevio.unit.credit.client.ConfigManager;

public final class Constants {

    public static final String CREDITS_CONSUMED = "credits_consumed";

    public static final String START_TIME = "startTime";
    public static final String EXPIRY_TIME = "expiryTime";
    public static final String CREDITS = "credits";
    public static final String MAX_CREDITS = "maxCredits";
    public static final String LAST_UPDATED_TIME = "lastUpdatedTime";

    public static final String API_KEY = "X-API-KEY";

    private Constants() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
    /**
     * These URLs are read once, when the class is initialised. A missing key leaves the field
     * null, and if the config file fails to load, ConfigurationLoadException is thrown here.
     */
    public static final String UPDATE_CREDIT_CONSUMED_URL = ConfigManager.getProperty("UPDATE_CREDIT_CONSUMED");
    public static final String LICENSE_CHECK_URL = ConfigManager.getProperty("LICENSE_CHECK_URL");
}

package ai.ixnevio.core.enums;

/**
 * UNIT_TEST has ordinal 0, INTEGRATION_TEST has ordinal 1 and WEB_FLUX_INTEGRATION_TEST has ordinal 2.
 */
public enum TestType {
    UNIT_TEST,
    INTEGRATION_TEST,
    WEB_FLUX_INTEGRATION_TEST
}

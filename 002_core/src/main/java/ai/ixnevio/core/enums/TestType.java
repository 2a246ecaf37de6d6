package ai.ixnevio.core.enums;

/**
 * UNIT_TEST has ordinal 0 and INTEGRATION_TEST has ordinal 1.
 */
public enum TestType {
    UNIT_TEST,
    INTEGRATION_TEST
}

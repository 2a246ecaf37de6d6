/*
 * Pairs a TestLibrary with a version string and answers whether it is JUnit 5 at or above two
 * feature thresholds: 5.9 for thread mode and 5.5 for timeout. Both checks return false for a null
 * version or any other library.
 */
package ai.ixnevio.core.settings;

import ai.ixnevio.test.commons.platform.TestLibrary;

import java.lang.module.ModuleDescriptor;

public class TestLibraryVersion extends LibraryVersion {

    public static final String JUNIT5_WITH_THREADMODE_SUPPORT = "5.9";
    public static final String JUNIT5_WITH_TIMEOUT_SUPPORT = "5.5";

    public TestLibraryVersion(TestLibrary testLibrary, String version) {
        super(testLibrary, version);
    }

    public Boolean isJunit5WithThreadModeSupport() {
        if (version != null && library == TestLibrary.JUNIT5) {
            // ModuleDescriptor.Version compares segments numerically, so 5.10.0 ranks above 5.9
            // even though plain string order would not. A version that is empty or does not start
            // with a digit makes parse throw IllegalArgumentException.
            ModuleDescriptor.Version requiredVersion = ModuleDescriptor.Version.parse(JUNIT5_WITH_THREADMODE_SUPPORT);
            ModuleDescriptor.Version currentVersion = ModuleDescriptor.Version.parse(version);

            return (getLibrary() == TestLibrary.JUNIT5 && currentVersion.compareTo(requiredVersion) >= 0);
        }

        return false;
    }

    public Boolean isJunit5WithTimeoutSupport() {
        if (version != null && library == TestLibrary.JUNIT5) {
            // Example: 5.4.2 gives false; 5.5 and 5.5.1 give true.
            ModuleDescriptor.Version requiredVersion = ModuleDescriptor.Version.parse(JUNIT5_WITH_TIMEOUT_SUPPORT);
            ModuleDescriptor.Version currentVersion = ModuleDescriptor.Version.parse(version);

            return (getLibrary() == TestLibrary.JUNIT5 && currentVersion.compareTo(requiredVersion) >= 0);
        }

        return false;
    }

    @Override
    public TestLibrary getLibrary() {
        return (TestLibrary) library;
    }
}

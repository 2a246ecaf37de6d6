package ai.ixnevio.core.smt.z3;

import java.io.File;

import lombok.Getter;
import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

/**
 * Loads the z3 native libraries once and tells z3 java to skip its own library loading.
 */
@Slf4j
@UtilityClass
public class Z3LoadLibraries {
    /**
     * Volatile so that reads through isLibrariesLoaded, outside the synchronized method, see the
     * flag once it is set.
     */
    @Getter
    private static volatile boolean librariesLoaded;

    /**
     * This loads native libraries if they are not loaded yet.
     * Filenames are the absolute path of the libraries.
     * @param absolutePathLibZ3 Required. The libz3 library absolute path.
     * @param absolutePathLibZ3Java Required. The libz3java absolute path. Throw UnsatisfiedLinkError
     *        exception if could not load the library.
     * @return true if libraries are loaded, false if one could not be loaded or null input.
     */
    public static synchronized boolean loadLibraries(String absolutePathLibZ3, String absolutePathLibZ3Java) {
        // Once loaded, later calls return true without reloading. A null path leaves the flag as
        // it is.
        if (!librariesLoaded && absolutePathLibZ3 != null && absolutePathLibZ3Java != null) {
            // libz3 is loaded before libz3java. The short-circuit skips libz3java when libz3 is
            // missing.
            if (loadLib(absolutePathLibZ3) && loadLib(absolutePathLibZ3Java)) {
                librariesLoaded = true;
                // Set only after both libraries load, so Z3 Java does not attempt its own library
                // loading.
                System.setProperty("z3.skipLibraryLoad", "true");
            }
        }
        return librariesLoaded;
    }

    private static boolean loadLib(String libAbsolutePath) {
        try {
            // A missing file returns false. A file that exists but fails to link is logged and the
            // error is rethrown to the caller.
            if (!new File(libAbsolutePath).exists()) {
                return false;
            }
            System.load(libAbsolutePath);
        } catch (UnsatisfiedLinkError e) {
            log.warn("{} could not be loaded.", libAbsolutePath, e);
            throw e;
        }
        log.debug("{} was loaded successfully.", libAbsolutePath);
        return true;
    }
}

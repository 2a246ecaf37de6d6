package ai.ixnevio.core.smt.z3;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class responsible for loading the Z3 libraries.
 */
public final class Z3Loader {

    /**
     * The logger
     */
    private static final Logger logger = LoggerFactory.getLogger(Z3Loader.class);

    /**
     * Whether the libraries have been loaded
     */
    private static boolean librariesLoaded = false;

    /**
     * Load the libraries given the proposed locations
     *
     * @param z3LibraryPath     the path to the z3 library
     * @param z3JavaLibraryPath the path to the z3java library
     * @return whether the libraries were loaded
     */
    public static boolean loadLibraries(final String z3LibraryPath,
                                        final String z3JavaLibraryPath) {

        // Once loaded, later calls return true without reloading; a null path skips loading and
        // returns the current flag.
        if (!librariesLoaded && z3LibraryPath != null && z3JavaLibraryPath != null) {
            // z3 is loaded before z3java, which links against it; the short-circuit skips z3java
            // if z3 fails.
            if (loadLibrary(z3LibraryPath)
                    && loadLibrary(z3JavaLibraryPath)) {
                librariesLoaded = true;
                // Tells the Z3 Java bindings not to load the native libraries themselves, since
                // they are already in place.
                System.setProperty("z3.skipLibraryLoad", "true");
            }
        }
        return librariesLoaded;
    }

    /**
     * Load the library if the file is present in the input path
     *
     * @param libraryPath library path
     * @return true if the library has been loaded, false otherwise
     */
    private static boolean loadLibrary(String libraryPath) {
        try {
            File library = new File(libraryPath);
            // A missing file returns false without logging.
            if (!library.exists()) {
                return false;
            }
            // Needs an absolute path; a load failure surfaces as UnsatisfiedLinkError, logged
            // below and reported as false.
            System.load(libraryPath);
        } catch (UnsatisfiedLinkError ex) {
            logger.error("{} could not be loaded.", libraryPath, ex);
            return false;
        }
        logger.debug("{} was loaded successfully.", libraryPath);
        return true;
    }

    /**
     * Constructor
     */
    private Z3Loader() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Getter
     *
     * @return whether the library has been loaded
     */
    public static boolean isLibrariesLoaded() {
        return librariesLoaded;
    }
}

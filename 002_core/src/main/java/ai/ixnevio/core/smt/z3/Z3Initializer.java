package ai.ixnevio.core.smt.z3;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to load the Z3 native libraries.
 */
public final class Z3Initializer {

    /**
     * The logger
     */
    private static final Logger logger = LoggerFactory.getLogger(Z3Initializer.class);

    /**
     * Load the native libraries if necessary
     */
    public static void loadNativeLibraries() {

        // If the library has already been loaded, take no action
        if (!Z3Loader.isLibrariesLoaded()) {
            // z3java is resolved only after z3 resolves; a null z3Path makes loadLibraries skip
            // loading.
            String z3Path = resolveLibraryPath("z3");
            String z3JavaPath = null;
            if (z3Path != null) {
                z3JavaPath = resolveLibraryPath("z3java");
            }
            Z3Loader.loadLibraries(z3Path, z3JavaPath);
        }
    }

    /**
     * Resolve the native libraries depending on os
     *
     * @param libraryBaseName the library name (z3 or z3java)
     * @return the full library path, empty for an unsupported os
     */
    private static String resolveLibraryPath(String libraryBaseName) {

        logger.info("Trying to load {}", libraryBaseName);

        // Determine the location relative to the current directory
        try {
            // A missing user.dir makes endsWith throw; the catch below turns that into null.
            String currentDir = System.getProperty("user.dir");
            // Example: user.dir /work/utility becomes /work/utility/../core, giving
            // /work/utility/../core/lib/z3/linux/libz3.so on Linux.
            if (currentDir.endsWith("ixnevio-intellij-java-plugin")
                    || currentDir.endsWith("utility")) {
                currentDir += "/../core";
            } else if (!currentDir.endsWith("core")) {
                currentDir += "/core";
            }
            String libraryPath = currentDir + "/lib/z3";
            // Stays empty on an unsupported OS; that empty path is passed on and Z3Loader reports
            // the libraries as not loaded.
            String fullPath = "";
            if (SystemUtils.IS_OS_LINUX) {
                fullPath = libraryPath + "/linux/lib" + libraryBaseName + ".so";
            } else if (SystemUtils.IS_OS_MAC) {
                // Mac libraries are further split by CPU architecture.
                fullPath = libraryPath + "/mac/" + SystemUtils.OS_ARCH + "/lib" + libraryBaseName + ".dylib";
            } else if (SystemUtils.IS_OS_WINDOWS) {
                fullPath = libraryPath + "/win/lib" + libraryBaseName + ".dll";
            }
            return fullPath;
        } catch (RuntimeException ex) {
            logger.error("Error loading library {}.", libraryBaseName, ex);
            return null;
        }
    }

    /**
     * Private constructor for utility classes.
     *
     * @throws UnsupportedOperationException if an attempt is made to instantiate this class.
     */
    private Z3Initializer() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}

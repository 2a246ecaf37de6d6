/*
 * Builds the paths of the z3 and z3java native libraries for the current operating system and
 * passes them to Z3LoadLibraries; does nothing once the libraries are loaded.
 */
package ai.ixnevio.core.smt.z3;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.SystemUtils;

/**
 * Loads the z3 native libraries (libz3, libz3java) from the core module's lib directory on the local file system.
 */
@Slf4j
@UtilityClass
public class Z3LoadLibrariesFromLocalCore {

    public static void loadZ3Libraries() {
        if (!Z3LoadLibraries.isLibrariesLoaded()) {
            String absolutePathLibZ3 = getAbsolutePathForLibrary("z3");
            // z3java is looked up only when the z3 path is non-null. A null path makes
            // loadLibraries return without loading anything.
            String absolutePathLibZ3Java = absolutePathLibZ3 == null ? null :
                    getAbsolutePathForLibrary("z3java");
            Z3LoadLibraries.loadLibraries(absolutePathLibZ3, absolutePathLibZ3Java);
        }
    }

    private static String getAbsolutePathForLibrary(String name) {
        log.info("Trying to load {}", name);
        try {
            String coreDir = System.getProperty("user.dir");
            // Examples: "/w/utility" becomes "/w/utility/../core", "/w" becomes "/w/core", and
            // "/w/core" is kept as is.
            if(coreDir.endsWith("ixnevio-intellij-java-plugin")
                    || coreDir.endsWith("utility")) {
                coreDir = coreDir + "/../core";
            } else if(!coreDir.endsWith("core")) {
                coreDir = coreDir + "/core";
            }
            String libPath = coreDir + "/lib/z3";
            // On an operating system other than Linux, macOS or Windows, the path stays empty
            // rather than null.
            String libAbsolutePath = "";
            if (SystemUtils.IS_OS_LINUX) {
                libAbsolutePath = libPath + "/linux/lib" + name + ".so";
            } else if (SystemUtils.IS_OS_MAC) {
                // For example, name "z3" resolves to coreDir/lib/z3/mac/<arch>/libz3.dylib, with
                // the folder named after the reported CPU architecture.
                libAbsolutePath = libPath + "/mac/" + SystemUtils.OS_ARCH + "/lib" + name + ".dylib";
            } else if (SystemUtils.IS_OS_WINDOWS) {
                libAbsolutePath = libPath + "/win/lib" + name + ".dll";
            }
            return libAbsolutePath;
        } catch (RuntimeException e) {
            log.error("Error loading library {}.", name, e);
            return null;
        }
    }
}

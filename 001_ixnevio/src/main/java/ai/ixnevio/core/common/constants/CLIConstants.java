package ai.ixnevio.core.common.constants;

import java.io.File;

import lombok.experimental.UtilityClass;

/**
 * Constants related to command-line interface (CLI) operations.
 * These constants cover directory paths, file extensions, and system-specific properties.
 */
@UtilityClass
public class CLIConstants {

    /**
     * File separator used in the system (e.g., '/' for Unix, '\' for Windows).
     */
    public static final String FILE_SEPARATOR = File.separator;

    /**
     * Folder for input parameters.
     */
    public static final String INPUT_PARAMETERS = "InputParameters";

    /**
     * The directory structure for source files in a Java project.
     */
    public static final String SRC_MAIN_JAVA_DIRECTORY = "src" + FILE_SEPARATOR + "main" + FILE_SEPARATOR + "java";

    /**
     * Default folder name for IxnevioAI resources.
     */
    public static final String DOT_IXNEVIO = ".ixnevio";

    /**
     * The directory for resources in a '.ixnevio' directory within the project.
     */
    public static final String DOT_IXNEVIO_DIRECTORY = FILE_SEPARATOR + DOT_IXNEVIO + FILE_SEPARATOR;

    /**
     * Standard folder for test files.
     */
    public static final String TEST = "test";

    /**
     * Common dot character.
     */
    public static final String DOT = ".";

    /**
     * Common file extensions for YAML files.
     */
    public static final String YAML_EXTENSION = ".yaml";
    public static final String YML_EXTENSION = ".yml";

    /**
     * Common file extension for plain text files.
     */
    public static final String TXT_EXTENSION = ".txt";

    /**
     * Name of the JAR file for the IxnevioAI CLI.
     */
    public static final String IXNEVIO_CLI_JAR_NAME = "ixnevio-cli-0.1-SNAPSHOT.jar";

    /**
     * Directory for extracted native libraries.
     */
    public static final String EXTRACTED_LIBS = "extractedLibs";

    public static final String OS_NAME = "os.name";
    public static final String LINUX = "linux";
    public static final String MAC = "mac";
    public static final String WIN = "win";

    // Native library file names for different integrations.

    // z3 Library.
    public static final String LIB_Z3_SO = "libz3.so";
    public static final String LIB_Z3JAVA_SO = "libz3java.so";
    public static final String LIB_Z3_DYLIB = "libz3.dylib";
    public static final String LIB_Z3JAVA_DYLIB = "libz3java.dylib";
    public static final String LIB_Z3_DLL = "libz3.dll";
    public static final String LIB_Z3JAVA_DLL = "libz3java.dll";

    public static final String JAVA_VERSION = "java.version";

    public static final char CHAR_FILE_SEPARATOR = File.separatorChar;
}

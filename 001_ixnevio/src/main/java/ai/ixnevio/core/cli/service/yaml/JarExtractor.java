/*
 * Copies the two native Z3 library files for the current operating system out of a jar into an
 * extractedLibs directory and returns their absolute paths as a pair, the core library on the left
 * and the Java binding on the right. The operating system is chosen by substring match on the
 * lowercased os.name property. Each file is extracted by its own call, which reopens the jar, and
 * a file already present on disk is reused rather than copied again.
 */
package ai.ixnevio.core.cli.service.yaml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

@Slf4j
public class JarExtractor {

    /**
     * absolutePathToExtractLibs is the parent of the extractedLibs directory; it is created along
     * with any missing parents.
     */
    public Pair<String, String> extractLibraries(String jarPath, String absolutePathToExtractLibs) throws IOException {
        // Create a directory for extracted libs if it doesn't exist
        File extractDir = new File(absolutePathToExtractLibs, "extractedLibs");
        if (!extractDir.exists() && !extractDir.mkdirs()) {
            throw new IOException("Failed to create directory: " + extractDir.getAbsolutePath());
        }

        // Extract the files directly from the JAR without unzipping
        File jarFile = new File(jarPath);

        // Determine the operating system and extract the corresponding library files
        String os = System.getProperty("os.name").toLowerCase();
        String libZ3Path, libZ3JavaPath;

        // Checks run in order linux, mac, win, so the first matching substring wins; for example
        // "Windows 11" lowercases to "windows 11" and selects the .dll files.
        if (os.contains("linux")) {
            libZ3Path = extractFile(jarFile, "libz3.so", extractDir);
            libZ3JavaPath = extractFile(jarFile, "libz3java.so", extractDir);
        } else if (os.contains("mac")) {
            libZ3Path = extractFile(jarFile, "libz3.dylib", extractDir);
            libZ3JavaPath = extractFile(jarFile, "libz3java.dylib", extractDir);
        } else if (os.contains("win")) {
            libZ3Path = extractFile(jarFile, "libz3.dll", extractDir);
            libZ3JavaPath = extractFile(jarFile, "libz3java.dll", extractDir);
        } else {
            throw new IOException("Unsupported operating system: " + os);
        }

        return new ImmutablePair<>(libZ3Path, libZ3JavaPath);
    }

    private String extractFile(File jarFile, String fileName, File extractDir) throws IOException {
        // The jar is opened and closed on every call, so extracting two files opens it twice.
        try (JarFile jar = new JarFile(jarFile)) {
            JarEntry entry = jar.getJarEntry(fileName);
            // The name is looked up as an entry at the jar's root, with no directory prefix.
            if (entry == null) {
                throw new IOException("File " + fileName + " not found in " + jarFile.getName());
            }

            File outputFile = new File(extractDir, fileName);
            // Check if the file already exists
            if (outputFile.exists()) {
                return outputFile.getAbsolutePath(); // Return the path if the file exists
            }
            try (InputStream inputStream = jar.getInputStream(entry)) {
                Files.copy(inputStream, outputFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }

            return outputFile.getAbsolutePath();
        } catch (IOException e) {
            // This also catches the not-found IOException thrown above, so that case is logged
            // here before being rethrown.
            log.error("Failed to extract file {} from JAR {}", fileName, jarFile.getName(), e);
            throw e;  // Re-throw the exception after logging
        }
    }
}

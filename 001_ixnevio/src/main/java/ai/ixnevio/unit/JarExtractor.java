/*
 * Copies two platform-specific native libraries out of a JAR into an extractedLibs folder under a
 * given directory and returns their absolute paths. The file names are chosen from the os.name
 * system property, and each library is pulled out by a separate open of the JAR.
 */
package ai.ixnevio.unit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JarExtractor {

  private static final Logger log = LoggerFactory.getLogger(JarExtractor.class);

  private final String jarPath;
  private final String absolutePathToExtractLibs;

  public JarExtractor(String jarPath, String absolutePathToExtractLibs) {
    this.jarPath = jarPath;
    this.absolutePathToExtractLibs = absolutePathToExtractLibs;
  }

  public Pair<String, String> extractLibraries() throws IOException {
    // The folder is created with any missing parents; an existing folder is reused.
    File extractDir = new File(absolutePathToExtractLibs, "extractedLibs");

    if (!extractDir.exists() && !extractDir.mkdirs()) {
      throw new IOException("Failed to create directory: " + extractDir.getAbsolutePath());
    }

    File jarFile = new File(jarPath);

    String libZ3Path;
    String libZ3JavaPath;
    // Matching is by lowercase substring, checked in the order linux, mac, win; e.g. "Windows 10"
    // becomes "windows 10" and selects the .dll files.
    String os = System.getProperty("os.name").toLowerCase();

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

    // Left holds the base library path, right the library whose name adds "java".
    return new ImmutablePair<>(libZ3Path, libZ3JavaPath);
  }

  private String extractFile(File jarFile, String fileName, File extractDir) throws IOException {
    try (JarFile jar = new JarFile(jarFile)) {
      // Entries are looked up by bare file name, so the libraries must sit at the JAR root.
      JarEntry entry = jar.getJarEntry(fileName);
      if (entry == null) {
        throw new IOException("File " + fileName + " not found in " + jarFile.getName());
      }

      File outputFile = new File(extractDir, fileName);
      // A file already on disk is returned as it is, so later runs skip the copy even if its
      // content differs.
      if (outputFile.exists()) {
        return outputFile.getAbsolutePath();
      }

      try (InputStream inputStream = jar.getInputStream(entry)) {
        Files.copy(inputStream, outputFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
      return outputFile.getAbsolutePath();
    } catch (IOException e) {
      log.error("Failed to extract file " + fileName + " from JAR " + jarFile.getName(), e);
      throw e;
    }
  }
}

/*
 * Builds a URLClassLoader over a project tree. load hands the root to collectClassFiles, which
 * guards and logs failures around collect. collect recursively gathers directory URLs, plus jar or
 * class-file roots, into one shared HashSet. That set becomes the loader's search path.
 */
package ai.ixnevio.test.commons.classloader;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.objectweb.asm.ClassReader;

@Slf4j
public class DefaultClassLoader {

    public static final String JAR_EXTENSION = ".jar";
    public static final String CLASS_EXTENSION = ".class";

    public URLClassLoader load(String projectRoot, ClassLoader classLoader) {
        // A null parent falls back to the system class loader, so the returned loader can still
        // delegate to the application classpath.
        ClassLoader loader = classLoader == null ? ClassLoader.getSystemClassLoader() : classLoader;

        if (StringUtils.isBlank(projectRoot)) {
            // A blank or null root gives a loader with no URLs of its own, so every lookup goes to
            // the parent.
            return new URLClassLoader(new URL[] {}, loader);
        }

        final File projectDir = new File(projectRoot);

        final Set<URL> urls = new HashSet<>();

        collectClassFiles(projectDir, urls);

        // The URLs come from a HashSet, so duplicates are already gone and their search order is
        // unspecified.
        return new URLClassLoader(urls.toArray(new URL[] {}), loader);
    }

    private void collectClassFiles(File currentDir, Set<URL> urls) {
        // Returns quietly when the path is not a file and listFiles gives null, as it does for a
        // missing path or one that cannot be listed.
        if (!currentDir.isFile() && currentDir.listFiles() == null) {
            return;
        }

        try {
            collect(currentDir, urls);
        } catch (Exception e) {
            // Failures are logged and dropped. Each subdirectory passes through here, so an error
            // ends the scan of that subtree only.
            log.warn("unable to load : ", e);
        }
    }

    private void collect(File currentDir, final Set<URL> urls) throws IOException {

        if (currentDir.isFile()) {
            if (currentDir.getName().endsWith(JAR_EXTENSION)) {
                urls.add(currentDir.toURI().toURL());
            } else if (currentDir.getName().endsWith(CLASS_EXTENSION)) {
                // A class file is reached through the directory its package path starts from,
                // one level up from its own directory per package segment.
                File root = currentDir.getAbsoluteFile().getParentFile();
                // Example: the class com/foo/Bar in /out/com/foo has two slashes in its name, so
                // the loop climbs from /out/com/foo to /out/com and then to /out.
                String className = new ClassReader(Files.readAllBytes(currentDir.toPath())).getClassName();
                for (int i = className.indexOf('/'); i >= 0; i = className.indexOf('/', i + 1)) {
                    root = root.getParentFile();
                }
                urls.add(root.toURI().toURL());
            }
        } else if (currentDir.isDirectory()) {
            // Only subdirectories are recursed into and plain files inside a directory are not
            // examined, so the jar and class branches apply only when the root itself is a file.
            for (File file : currentDir.listFiles()) {
                if (file.isDirectory()) {
                    collectClassFiles(file, urls);
                }
            }
            // Each directory reached is added after its subdirectories.
            urls.add(currentDir.toURI().toURL());
            log.info("Adding url to path: {}", currentDir.toURI().toURL());
        }
    }
}

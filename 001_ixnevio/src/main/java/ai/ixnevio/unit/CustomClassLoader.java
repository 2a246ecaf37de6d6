package ai.ixnevio.unit;

import ai.ixnevio.core.context.ContextWrapper;
import ai.ixnevio.core.context.ExecutionContextHolder;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Installs, for the current thread, a class loader over the project's classpath that the editor
 * extension hands over (entries separated by the platform path separator): as the execution context's
 * loader, which analysis and execution use, and as the thread's context loader, whose entries the test
 * compilation adds to its class path.
 */
@Slf4j
public final class CustomClassLoader {

    private CustomClassLoader() {
    }

    /**
     * The new loader delegates to the current context's loader; blank or malformed entries are skipped.
     */
    public static URLClassLoader setCustomClassLoader(String moduleName, String classPaths) {
        List<URL> urls = new ArrayList<>();
        for (String entry : classPaths.split(File.pathSeparator)) {
            if (entry.isBlank()) {
                continue;
            }
            try {
                urls.add(new File(entry.trim()).toURI().toURL());
            } catch (MalformedURLException e) {
                log.warn("Skipping classpath entry {}: {}", entry, e.getMessage());
            }
        }
        ClassLoader parent = ExecutionContextHolder.get().getClassLoader().getClassLoader();
        URLClassLoader classLoader = new URLClassLoader(urls.toArray(new URL[0]), parent);
        ExecutionContextHolder.set(new ContextWrapper(moduleName, classLoader));
        Thread.currentThread().setContextClassLoader(classLoader);
        log.info("Class loader set for module {} with {} classpath entries", moduleName, urls.size());
        return classLoader;
    }
}

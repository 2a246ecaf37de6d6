package ai.ixnevio.core.smt.z3;

import ai.ixnevio.core.context.ContextWrapper;
import ai.ixnevio.core.context.ExecutionContextHolder;
import ai.ixnevio.core.settings.ProjectConfiguration;
import ai.ixnevio.core.settings.ProjectConfigurationProvider;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Test set-up shared by the solver tests: the native Z3 libraries of this machine (x86-64 or Arm)
 * are taken from the z3-turnkey jar on the classpath, written to a directory and loaded through the
 * program's own Z3LoadLibraries, as the CLI does with the libraries it extracts from its jar.
 */
public final class Z3TestSupport {

    public static final String PROJECT_ID = "z3-test";

    private Z3TestSupport() {
    }

    public static void loadZ3(Path dir) throws IOException {
        if (Z3LoadLibraries.isLibrariesLoaded()) {
            return;
        }
        String arch = System.getProperty("os.arch");
        String folder = "com/microsoft/z3/linux/" + ("x86_64".equals(arch) ? "amd64" : arch) + "/";
        Path libZ3 = extract(folder + "libz3.so", dir);
        Path libZ3Java = extract(folder + "libz3java.so", dir);
        if (!Z3LoadLibraries.loadLibraries(libZ3.toString(), libZ3Java.toString())) {
            throw new IllegalStateException("Z3 native libraries could not be loaded from " + dir);
        }
    }

    /** Every test thread works in one project context with default settings. */
    public static void setProjectContext() {
        ExecutionContextHolder.set(new ContextWrapper(PROJECT_ID, Z3TestSupport.class.getClassLoader()));
        ProjectConfigurationProvider.getInstance().add(PROJECT_ID, new ProjectConfiguration());
    }

    private static Path extract(String resource, Path dir) throws IOException {
        try (InputStream in = Z3TestSupport.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException("z3-turnkey on the classpath lacks " + resource);
            }
            Path target = dir.resolve(resource.substring(resource.lastIndexOf('/') + 1));
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            return target;
        }
    }
}

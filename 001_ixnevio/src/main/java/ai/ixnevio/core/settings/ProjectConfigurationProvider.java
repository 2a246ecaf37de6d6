/*
 * Shared registry of project configurations keyed by id. getInstance lazily creates one shared
 * provider under a lock. get creates and registers a default configuration the first time an id is
 * asked for.
 */
package ai.ixnevio.core.settings;

import java.util.HashMap;
import java.util.Map;

public class ProjectConfigurationProvider {

    private static ProjectConfigurationProvider instance = null;
    private static final Object mutex = new Object();

    private final Map<String, ProjectConfiguration> projectSettingsMap;

    public ProjectConfigurationProvider() {
        this.projectSettingsMap = new HashMap<>();
    }

    public static ProjectConfigurationProvider getInstance() {

        // Checking and assigning inside the lock ensures that concurrent first calls share a
        // single instance.
        synchronized(mutex) {
            if(instance == null) {
                instance = new ProjectConfigurationProvider();
            }
        }
        return instance;
    }

    public void add(String id, ProjectConfiguration projectConfiguration) {
        projectSettingsMap.put(id, projectConfiguration);
    }

    public ProjectConfiguration get(String id) {
        // An id stored with a null value returns null and is not replaced, because this checks the
        // key, not the value.
        if (projectSettingsMap.containsKey(id)) {
            return projectSettingsMap.get(id);
        } else {
            // Example: the first get("p1") stores a new default and returns it; later calls return
            // that same object, so changes made to it persist.
            ProjectConfiguration configuration = new ProjectConfiguration();
            add(id, configuration);
            return configuration;
        }
    }
}

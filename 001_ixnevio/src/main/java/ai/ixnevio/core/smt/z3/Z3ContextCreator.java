package ai.ixnevio.core.smt.z3;

import ai.ixnevio.common.exception.IxnevioException;

import com.microsoft.z3.Context;

import java.util.HashMap;
import java.util.Map;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

@UtilityClass
@Slf4j
public class Z3ContextCreator {
    /**
     * Create new context instance with a solver timeout.
     * @return new z3 context object, or null if the native library could not be linked
     */
    static Context createContext() {
        // Throws when the libraries were never loaded. A link failure during construction instead
        // returns null, so callers must check for null.
        if (!Z3LoadLibraries.isLibrariesLoaded()) {
            throw new IxnevioException("Required libraries not loaded");
        }
        Context newContext;
        try {
            newContext = new Context(createContextParams());
        } catch (UnsatisfiedLinkError e) {
            log.error("Error creating z3 context.", e);
            newContext = null;
        }
        return newContext;
    }

    private static Map<String, String> createContextParams() {
        Map<String, String> paramsMap = new HashMap<>();
        // Context parameters are string pairs. The Z3 timeout is in milliseconds, so each solver
        // call stops after 500 ms.
        paramsMap.put("timeout", "500");
        return paramsMap;
    }
}

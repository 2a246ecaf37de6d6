/*
 * Reports the number of processors currently available to the Java virtual machine.
 */
package ai.ixnevio.core.common.util;

import lombok.experimental.UtilityClass;

@UtilityClass
public class AsyncTaskUtil {
    /**
     * CPU核心数量
     */
    public int getCPUCores() {
        return Runtime.getRuntime().availableProcessors();
    }
}

/*
 * Returns the numeric id of whichever thread calls getCurrentThreadId.
 */
package ai.ixnevio.jdk

object ThreadUtils {
    fun getCurrentThreadId(): Long {
        return Thread.currentThread().id
    }
}

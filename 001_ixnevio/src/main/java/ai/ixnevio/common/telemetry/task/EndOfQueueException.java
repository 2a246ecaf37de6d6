/*
 * Signals that the reader has no new message, which ends the batch read loop.
 */
package ai.ixnevio.common.telemetry.task;

public class EndOfQueueException extends Exception {
}

/*
 * Exposes a test library's display name and its marker string.
 */
package ai.ixnevio.test.commons.platform;

public interface Library {

  String getLibrary();

  String getMarker();
}

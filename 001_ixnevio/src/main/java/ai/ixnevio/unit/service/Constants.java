/*
 * Shared strings for the diff service: the Java source root and extension used to filter and
 * convert git paths, plus the DELETE marker.
 */
package ai.ixnevio.unit.service;

import java.io.File;

import lombok.experimental.UtilityClass;

@UtilityClass
public final class Constants {
  public static final String FILE_SEPARATOR = File.separator;
  public static final String BASE_PATH = "src/main/java";
  public static final String  JAVA_EXTENSION = ".java";
  public static final String DOT = ".";
  public static final String DELETE = "DELETE";
  public static final String EMPTY_STRING = "";
}

/*
 * Contract for loading Z3 libraries, checking that load, and resetting memory.
 */
package ai.ixnevio.core.facade;

public interface Z3ContextManagerFacade {

  boolean loadLibraries(String absolutePathLibZ3, String absolutePathLibZ3Java);

  boolean isLibrariesLoaded();

  void resetMemory();

}

/*
 * Forwards Z3 native-library loading, the loaded check and memory reset straight to static methods
 * of Z3LoadLibraries and Z3ContextManager. The facade keeps no fields, so any state belongs to
 * those classes.
 */
package ai.ixnevio.core.facade;

import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.Z3LoadLibraries;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public class Z3ContextManagerFacadeImpl implements Z3ContextManagerFacade {
  @Override
  public boolean loadLibraries(String absolutePathLibZ3, String absolutePathLibZ3Java) {
    return Z3LoadLibraries.loadLibraries(absolutePathLibZ3, absolutePathLibZ3Java);
  }

  @Override
  public boolean isLibrariesLoaded() {
    return Z3LoadLibraries.isLibrariesLoaded();
  }

  @Override
  public void resetMemory() {
    Z3ContextManager.resetMemory();
  }
}

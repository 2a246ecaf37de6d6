/*
 * Implements Z3 context management by forwarding each call to the static Z3Loader or Z3Solver, so
 * load status and memory reset live in those classes, not in this instance.
 */
package ai.ixnevio.core.facade;

import ai.ixnevio.core.smt.z3.Z3Loader;
import ai.ixnevio.core.smt.z3.Z3Solver;

public class Z3ContextManagerFacadeImpl implements Z3ContextManagerFacade {

  @Override
  public boolean loadLibraries(String dependenciesFolder, String tempFolder) {
    return Z3Loader.loadLibraries(dependenciesFolder, tempFolder);
  }

  @Override
  public boolean isLibrariesLoaded() {
    return Z3Loader.isLibrariesLoaded();
  }

  @Override
  public void resetMemory() {
    Z3Solver.resetMemory();
  }

}

/*
 * Wraps one class-model build as a Callable so it can run on an executor and be cancelled while it
 * runs. The constructor creates a ClassModelFactory of its own for the given class loader and test
 * type. call() picks the creation route by whether a strategy was supplied, and cancel() forwards
 * to that same factory, so a cancellation is aimed at the factory this task owns.
 */
package ai.ixnevio.core.facade;

import ai.ixnevio.core.enums.TestType;
import ai.ixnevio.core.parser.ClassModelCreationStrategyType;
import ai.ixnevio.core.parser.ClassModelFactory;
import ai.ixnevio.core.parser.SavedTestInputParametersConstructorsInfo;
import ai.ixnevio.core.parser.asm.ClassInformation;
import ai.ixnevio.core.parser.model.ClassModel;

import java.util.List;
import java.util.concurrent.Callable;

public class ModelCreatorRunnable implements Callable<ClassModel> {

  private ClassModelFactory creator;
  private ClassModelCreationStrategyType strategyType;
  private final ClassInformation classInformation;
  private List<String> methodSignature;
  private final SavedTestInputParametersConstructorsInfo savedTestInputParametersConstructorsInfo;

  public ModelCreatorRunnable(ClassLoader classLoader, ClassModelCreationStrategyType strategyType, ClassInformation classInformation,
                              List<String> methodSignature, SavedTestInputParametersConstructorsInfo savedTestInputParametersConstructorsInfo,
                              TestType testType) {
    this.strategyType = strategyType;
    this.classInformation = classInformation;
    this.methodSignature = methodSignature;
    this.savedTestInputParametersConstructorsInfo = savedTestInputParametersConstructorsInfo;
    this.creator = new ClassModelFactory(classLoader, testType);
  }

  @Override
  public ClassModel call() throws Exception {
    // A null strategy selects the saved-inputs route, where methodSignature is not used.
    if (strategyType != null) {
      return creator.createClassModel(strategyType, classInformation, methodSignature,
          savedTestInputParametersConstructorsInfo);
    }
    return creator.createClassModelWithSavedInputs(classInformation, savedTestInputParametersConstructorsInfo);
  }

  /**
   * This can be called from another thread while call() is running; what stopping means is left to
   * the factory.
   */
  public void cancel() {
      this.creator.cancel();
  }

}

/*
 * Lazily creates one shared factory and maps a framework name to a new UnitTestPlatform on each
 * get call.
 */
package ai.ixnevio.test.commons.platform;

import ai.ixnevio.test.commons.exception.UnsupportedTestingFrameworkException;

import java.util.concurrent.atomic.AtomicReference;

public class UnitTestPlatformFactory{

  private static final AtomicReference<UnitTestPlatformFactory> INSTANCE = new AtomicReference<>();

  private UnitTestPlatformFactory(){}

  public static UnitTestPlatformFactory getInstance(){
    UnitTestPlatformFactory result = INSTANCE.get();

    if(result == null){
      final UnitTestPlatformFactory newInstance = new UnitTestPlatformFactory();
      // If two threads race, both may build an instance but only the first compareAndSet stores
      // it, and the loser returns the stored one.
      if(INSTANCE.compareAndSet(null, newInstance)){
        result = newInstance;
      }else{
        result = INSTANCE.get();
      }
    }

    return result;
  }

  public UnitTestPlatform get(String testingFramework){
    // Case-sensitive substring checks run in this order, so a name containing both JUnit5 and
    // JUnit4 gives JUnit 5. A null name throws NullPointerException, and an unmatched name throws
    // UnsupportedTestingFrameworkException.
    if(testingFramework.contains("JUnit5")){
      return new Junit5UnitTestPlatform();
    }else if(testingFramework.contains("JUnit4")){
      return new Junit4UnitTestPlatform();
    }else if(testingFramework.contains("TestNG")){
      return new TestNgUnitTestPlatform();
    }else{
      throw new UnsupportedTestingFrameworkException();
    }
  }
}

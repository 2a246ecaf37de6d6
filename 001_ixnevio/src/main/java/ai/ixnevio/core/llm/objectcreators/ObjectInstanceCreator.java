/*
 * Handles OBJECT-typed values by handing all of the construction to
 * ValueObjectConversionUtil.createInstanceFromObjectValue and returning its result unchanged.
 */
package ai.ixnevio.core.llm.objectcreators;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.expression.ValueObjectConversionUtil;

import com.google.inject.Singleton;

@Singleton
public class ObjectInstanceCreator implements InstanceObjectCreator {

  @Override
  public Object createInstanceObject(Value value) {
    return ValueObjectConversionUtil.createInstanceFromObjectValue(value);
  }

}

/*
 * Maps a class-typed value to whatever TypeUtil.getClassByValueType returns for the class name
 * found in it. A blank name or the name void returns null before that lookup runs.
 */
package ai.ixnevio.core.llm.objectcreators;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.expression.ValueObjectConversionUtil;

import com.google.inject.Singleton;

import org.apache.commons.lang3.StringUtils;

@Singleton
public class ClassInstanceCreator implements InstanceObjectCreator {

  @Override
  public Object createInstanceObject(Value value) {
    String className = ValueObjectConversionUtil.findClassName(value);
    if (StringUtils.isBlank(className) || "void".equals(className)) {
      return null;
    }
    return TypeUtil.getClassByValueType(className);
  }

}

/*
 * Abstract base for every dependency found in the method under test. It holds loop, recursion and
 * try/catch context plus a fingerprint, and subclasses supply the type name, the fingerprint text
 * and the values they carry. Lombok @Data generates getters, setters for the non-final fields,
 * equals, hashCode and toString.
 */
package ai.ixnevio.core.parser.model.dependency;

import ai.ixnevio.common.HashContent;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.model.TryCatchBlock;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * To represent any dependency inside the method under test.
 */
@Data
public abstract class Dependency {
  private boolean nestedInLoop;
  private boolean nestedInRecursion;
  private HashContent fingerprint;
  @JsonIgnore
  private String fingerprintContent;
  private final List<TryCatchBlock> tryCatchBlocksSurrounding;

  protected Dependency(boolean nestedInLoop, List<TryCatchBlock> tryCatchBlocksSurrounding) {
    this.nestedInLoop = nestedInLoop;
    this.tryCatchBlocksSurrounding = tryCatchBlocksSurrounding;
  }

  public abstract String getType();

  @JsonIgnore
  public List<Value> getAllValues() {
    // Returns a new mutable list so that overrides can append their own values to it.
    return new ArrayList<>();
  }

  @JsonIgnore
  public boolean isNestedInTryBlock() {
    // An empty surrounding list means the dependency sits in no try block.
    return !tryCatchBlocksSurrounding.isEmpty();
  }

  /**
   * NON_EMPTY leaves the list out of JSON when it is empty or null.
   */
  @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
  public List<TryCatchBlock> getTryCatchBlocksSurrounding() {
    return tryCatchBlocksSurrounding;
  }

  public abstract String buildFingerprint();
}

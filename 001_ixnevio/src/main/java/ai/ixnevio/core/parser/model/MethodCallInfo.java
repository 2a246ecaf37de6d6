/*
 * Describes one method: its name, parameters, plain and generic return types, thrown exceptions,
 * access flags and signatures. The signature and the presentable signature are built lazily from
 * the parameters' value types and generics through SignatureUtil the first time their getters run,
 * then cached in the two non-final fields. JSON output leaves out both signatures, the access
 * modifier and the parameter-type list, and drops the exception list when it is empty.
 */
package ai.ixnevio.core.parser.model;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.parser.asm.util.SignatureUtil;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
public class MethodCallInfo {

   private final String name;
   /**
    * Not final so getSignature can cache a built value here; null means it has not been built yet.
    */
   private String signature;
   private String presentableSignature;
   private final String sourceCodeSignature;
   private final List<ParameterInfo> parameters;
   private final String returnType;
   private final String genericReturnType;
   private final List<String> throwsExceptions;
   private final int accessModifier;

   public MethodCallInfo(String name, String signature, List<ParameterInfo> parameters, String returnType,
                         String genericReturnType, List<String> throwsExceptions, int accessModifier, String sourceCodeSignature) {
      this.name = name;
      this.parameters = parameters;
      this.returnType = returnType;
      this.genericReturnType = genericReturnType;
      this.throwsExceptions = throwsExceptions;
      this.signature = signature;
      this.accessModifier = accessModifier;
      this.sourceCodeSignature = sourceCodeSignature;
   }

   public MethodCallInfo(String name, List<ParameterInfo> parameters, String returnType, String genericReturnType,
                         List<String> throwsExceptions, int accessModifier) {
      // Passes null for both signature and sourceCodeSignature, so the signature is derived on
      // first getSignature call while sourceCodeSignature stays null.
      this(name, null, parameters, returnType, genericReturnType, throwsExceptions, accessModifier, null);
   }

   @JsonInclude(JsonInclude.Include.NON_EMPTY)
   public List<String> getThrowsExceptions() {
      return throwsExceptions;
   }

   @JsonIgnore
   private List<String> getArgumentTypes() {
      // Each entry combines a parameter's value type with its generic value type, in parameter
      // order; both signature builders depend on this list.
      return parameters.stream().map(p -> ClassUtil.fullTypeWithGenericsToString(p.getValue().getValueType(), p.getValue().getGenericValueType())).toList();
   }

   @JsonIgnore
   public List<String> getParameterTypes() {
      // Raw value types only, with no generic part, unlike getArgumentTypes.
      return getParameters().stream().map(p -> p.getValue().getValueType()).toList();
   }

   @JsonIgnore
   public String getPresentableSignature() {
      // Built once and cached: argument types, return type and generic return type are each passed
      // through TypeUtil.toPresentableFormat before the signature is assembled.
      if (presentableSignature == null) {
         List<String> argumentTypes = getArgumentTypes();
         presentableSignature = SignatureUtil.buildMethodSignature(name, argumentTypes.stream().map(TypeUtil::toPresentableFormat).toList(),
                 TypeUtil.toPresentableFormat(returnType), TypeUtil.toPresentableFormat(genericReturnType));
      }
      return presentableSignature;
   }

   @JsonIgnore
   public String getSignature() {
      if (signature == null) {
         // Same builder as the presentable form but with unconverted types; a signature given to
         // the constructor is returned as is and never rebuilt.
         signature = SignatureUtil.buildMethodSignature(name, getArgumentTypes(), returnType, genericReturnType);
      }
      return signature;
   }

   @JsonIgnore
   public int getAccessModifier() {
      return accessModifier;
   }

   @Override
   public String toString() {
      // Parameters are joined by commas with no spaces, e.g. two parameters give "name(p1,p2)".
      return name + "(" + parameters.stream().map(ParameterInfo::toString).collect(Collectors.joining(","))+")";
   }
}

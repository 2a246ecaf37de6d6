/*
 * Holds the protobuf file descriptor for the telemetry gRPC service definition. It is built once
 * in the static initializer from serialized descriptor data and the descriptors it depends on: the
 * Empty type and the MessageRequest file. The gRPC stub class reads it through getDescriptor to
 * look up the service and method schemas.
 */
package ai.ixnevio.common.telemetry.route;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;

public final class RouteMessageProtos {
  private RouteMessageProtos() {}
  /**
   * No extensions are declared, so this registers nothing; the ExtensionRegistry overload only
   * forwards here.
   */
  public static void registerAllExtensions(
          ExtensionRegistryLite registry) {
  }

  public static void registerAllExtensions(
          ExtensionRegistry registry) {
    registerAllExtensions(
            (ExtensionRegistryLite) registry);
  }

  public static Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  private static  Descriptors.FileDescriptor
      descriptor;
  static {
    // Class initialization fails if the protobuf runtime on the classpath is incompatible with the
    // version this class was built against.
    com.google.protobuf.RuntimeVersion.validateProtobufGencodeVersion(
      com.google.protobuf.RuntimeVersion.RuntimeDomain.PUBLIC,
      4,
      28,
      0,
      "",
      RouteMessageProtos.class.getName());
    java.lang.String[] descriptorData = {
      "\n" +
      "\034telemetry_grpc_service.proto\032\033google/protobuf/emp" +
      "ty.proto\032\025message_request.proto2Q\n" +
      "\024TelemetryGrpcService\0229\n" +
      "\014pushMessages\022\017.MessageRequest\032\026.google" +
      ".protobuf.Empty\"\000B9\n" +
      "!ai.ixnevio.common.telemetry.routeB\022RouteMessage" +
      "ProtosP\001b\006proto3"
    };
    // Parses the serialized data and links it against the dependency descriptors passed here, so
    // those classes must load first.
    descriptor =
      com.google.protobuf.Descriptors.FileDescriptor
        .internalBuildGeneratedFileFrom(descriptorData,
          new com.google.protobuf.Descriptors.FileDescriptor[] {
            com.google.protobuf.EmptyProto.getDescriptor(),
            ai.ixnevio.common.telemetry.model.MessageRequestProtos.getDescriptor(),
          });
    // Resolves feature settings for the whole file up front, so later lookups see a fixed
    // descriptor.
    descriptor.resolveAllFeaturesImmutable();
    com.google.protobuf.EmptyProto.getDescriptor();
    ai.ixnevio.common.telemetry.model.MessageRequestProtos.getDescriptor();
  }
}

/*
 * Holds a protobuf file descriptor that a static initializer builds from a serialized descriptor
 * string, and exposes it through a getter; the extension-registration hooks add nothing.
 */
package ai.ixnevio.common.telemetry.model;

public final class EventTypeProtos {
  private EventTypeProtos() {}
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  /**
   * Casts to the lite base type so the call goes to the other overload instead of recursing into
   * this one.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }

  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  private static com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    String[] descriptorData = {
      "\n\020event_type.proto* \n\tEventType\022\007\n\003LOG\020\000" +
      "\022\n\n\006METRIC\020\001B6\n!ai.ixnevio.common.telemet" +
      "ry.modelB\017EventTypeProtosP\001b\006proto3"
    };
    // Runs once at class load, before getDescriptor can return it; the empty array means it
    // depends on no other descriptors.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
        });
  }


}

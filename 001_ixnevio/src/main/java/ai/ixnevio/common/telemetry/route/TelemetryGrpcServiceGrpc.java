/*
 * Client stubs and server binding for a single unary RPC, pushMessages, which sends a
 * MessageRequest and returns Empty. The method descriptor and the service descriptor are built
 * lazily with double-checked locking on the class and cached in volatile fields. Stubs use the
 * method descriptor to start calls. bindService pairs it with a MethodHandlers instance that
 * dispatches incoming requests to an AsyncService implementation. Schema suppliers link both
 * descriptors back to RouteMessageProtos, so tools that inspect descriptors can find the proto
 * definitions.
 */
package ai.ixnevio.common.telemetry.route;

@io.grpc.stub.annotations.GrpcGenerated
public final class TelemetryGrpcServiceGrpc {

  private TelemetryGrpcServiceGrpc() {}

  /**
   * Forms the prefix of the full method name, "TelemetryGrpcService/pushMessages", so it must
   * match the service name in the proto descriptor for calls to be routed.
   */
  public static final java.lang.String SERVICE_NAME = "TelemetryGrpcService";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<ai.ixnevio.common.telemetry.model.MessageRequest,
      com.google.protobuf.Empty> getPushMessagesMethod;

  /**
   * Returns the one shared descriptor for pushMessages, created on first use.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "pushMessages",
      requestType = ai.ixnevio.common.telemetry.model.MessageRequest.class,
      responseType = com.google.protobuf.Empty.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<ai.ixnevio.common.telemetry.model.MessageRequest,
      com.google.protobuf.Empty> getPushMessagesMethod() {
    io.grpc.MethodDescriptor<ai.ixnevio.common.telemetry.model.MessageRequest, com.google.protobuf.Empty> getPushMessagesMethod;
    // Reading the volatile field into a local keeps the fast path to one volatile read. The second
    // check inside the lock stops two threads from each building a descriptor.
    if ((getPushMessagesMethod = TelemetryGrpcServiceGrpc.getPushMessagesMethod) == null) {
      synchronized (TelemetryGrpcServiceGrpc.class) {
        if ((getPushMessagesMethod = TelemetryGrpcServiceGrpc.getPushMessagesMethod) == null) {
          // The marshallers use the default instances to parse wire bytes into MessageRequest and
          // Empty. The supplier attaches the proto method schema by name.
          TelemetryGrpcServiceGrpc.getPushMessagesMethod = getPushMessagesMethod =
              io.grpc.MethodDescriptor.<ai.ixnevio.common.telemetry.model.MessageRequest, com.google.protobuf.Empty>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "pushMessages"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ai.ixnevio.common.telemetry.model.MessageRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.google.protobuf.Empty.getDefaultInstance()))
              .setSchemaDescriptor(new TelemetryGrpcServiceMethodDescriptorSupplier("pushMessages"))
              .build();
        }
      }
    }
    return getPushMessagesMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static TelemetryGrpcServiceStub newStub(io.grpc.Channel channel) {
    // Each stub type is built through a StubFactory, so AbstractStub.newStub can create it; the
    // blocking and future stubs below follow the same pattern.
    io.grpc.stub.AbstractStub.StubFactory<TelemetryGrpcServiceStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<TelemetryGrpcServiceStub>() {
        @java.lang.Override
        public TelemetryGrpcServiceStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new TelemetryGrpcServiceStub(channel, callOptions);
        }
      };
    return TelemetryGrpcServiceStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static TelemetryGrpcServiceBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    io.grpc.stub.AbstractStub.StubFactory<TelemetryGrpcServiceBlockingStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<TelemetryGrpcServiceBlockingStub>() {
        @java.lang.Override
        public TelemetryGrpcServiceBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new TelemetryGrpcServiceBlockingStub(channel, callOptions);
        }
      };
    return TelemetryGrpcServiceBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static TelemetryGrpcServiceFutureStub newFutureStub(
      io.grpc.Channel channel) {
    io.grpc.stub.AbstractStub.StubFactory<TelemetryGrpcServiceFutureStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<TelemetryGrpcServiceFutureStub>() {
        @java.lang.Override
        public TelemetryGrpcServiceFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new TelemetryGrpcServiceFutureStub(channel, callOptions);
        }
      };
    return TelemetryGrpcServiceFutureStub.newStub(factory, channel);
  }

  /**
   * This is the server-side contract. The default body answers every call with an UNIMPLEMENTED
   * status, so an implementation only needs to override the methods it supports.
   */
  public interface AsyncService {

    default void pushMessages(ai.ixnevio.common.telemetry.model.MessageRequest request,
        io.grpc.stub.StreamObserver<com.google.protobuf.Empty> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getPushMessagesMethod(), responseObserver);
    }
  }

  /**
   * Base class for the server implementation of the service TelemetryGrpcService.
   */
  public static abstract class TelemetryGrpcServiceImplBase
      implements io.grpc.BindableService, AsyncService {

    /**
     * Final, so subclasses cannot change how the service is bound; it passes this instance to the
     * static bindService as the handler.
     */
    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      return TelemetryGrpcServiceGrpc.bindService(this);
    }
  }

  /**
   * A stub to allow clients to do asynchronous rpc calls to service TelemetryGrpcService.
   */
  public static final class TelemetryGrpcServiceStub
      extends io.grpc.stub.AbstractAsyncStub<TelemetryGrpcServiceStub> {
    /**
     * Instances come only from newStub or from build, which AbstractStub calls to make a copy when
     * options such as deadlines are applied.
     */
    private TelemetryGrpcServiceStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected TelemetryGrpcServiceStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new TelemetryGrpcServiceStub(channel, callOptions);
    }

    /**
     * Returns at once; the Empty reply or the error is delivered later to responseObserver.
     */
    public void pushMessages(ai.ixnevio.common.telemetry.model.MessageRequest request,
        io.grpc.stub.StreamObserver<com.google.protobuf.Empty> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getPushMessagesMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * A stub to allow clients to do synchronous rpc calls to service TelemetryGrpcService.
   */
  public static final class TelemetryGrpcServiceBlockingStub
      extends io.grpc.stub.AbstractBlockingStub<TelemetryGrpcServiceBlockingStub> {
    private TelemetryGrpcServiceBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected TelemetryGrpcServiceBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new TelemetryGrpcServiceBlockingStub(channel, callOptions);
    }

    /**
     * Blocks the calling thread until the reply arrives; a failed call is thrown as a
     * StatusRuntimeException.
     */
    public com.google.protobuf.Empty pushMessages(ai.ixnevio.common.telemetry.model.MessageRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getPushMessagesMethod(), getCallOptions(), request);
    }
  }

  /**
   * A stub to allow clients to do ListenableFuture-style rpc calls to service TelemetryGrpcService.
   */
  public static final class TelemetryGrpcServiceFutureStub
      extends io.grpc.stub.AbstractFutureStub<TelemetryGrpcServiceFutureStub> {
    private TelemetryGrpcServiceFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected TelemetryGrpcServiceFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new TelemetryGrpcServiceFutureStub(channel, callOptions);
    }

    /**
     * The returned future completes with Empty, or fails with the call's status exception.
     */
    public com.google.common.util.concurrent.ListenableFuture<com.google.protobuf.Empty> pushMessages(
        ai.ixnevio.common.telemetry.model.MessageRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getPushMessagesMethod(), getCallOptions()), request);
    }
  }

  /**
   * This is the only method id; MethodHandlers switches on it to pick the service method.
   */
  private static final int METHODID_PUSH_MESSAGES = 0;

  /**
   * One handler class implements all four call shapes, but only the unary invoke path is used
   * here, because bindService registers it with asyncUnaryCall.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    private final AsyncService serviceImpl;
    private final int methodId;

    MethodHandlers(AsyncService serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        case METHODID_PUSH_MESSAGES:
          serviceImpl.pushMessages((ai.ixnevio.common.telemetry.model.MessageRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver);
          break;
        default:
          // Reached only if a handler was built with an id other than METHODID_PUSH_MESSAGES.
          throw new AssertionError();
      }
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // No streaming methods exist, so this overload always throws if called.
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Combines the service descriptor with one method entry. The handler casts incoming requests to
   * MessageRequest, relying on the marshaller from getPushMessagesMethod to have produced that
   * type.
   */
  public static final io.grpc.ServerServiceDefinition bindService(AsyncService service) {
    return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
        .addMethod(
          getPushMessagesMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              ai.ixnevio.common.telemetry.model.MessageRequest,
              com.google.protobuf.Empty>(
                service, METHODID_PUSH_MESSAGES)))
        .build();
  }

  /**
   * Shared base that resolves the file and service descriptors from RouteMessageProtos on each
   * call instead of caching them.
   */
  private static abstract class TelemetryGrpcServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    TelemetryGrpcServiceBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      return RouteMessageProtos.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      // Returns null if the file descriptor holds no service of this name.
      return getFileDescriptor().findServiceByName("TelemetryGrpcService");
    }
  }

  private static final class TelemetryGrpcServiceFileDescriptorSupplier
      extends TelemetryGrpcServiceBaseDescriptorSupplier {
    TelemetryGrpcServiceFileDescriptorSupplier() {}
  }

  /**
   * Adds a per-method lookup, so method schema information reaches tools that inspect descriptors.
   */
  private static final class TelemetryGrpcServiceMethodDescriptorSupplier
      extends TelemetryGrpcServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    private final java.lang.String methodName;

    TelemetryGrpcServiceMethodDescriptorSupplier(java.lang.String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      // Returns null if methodName does not match a method of the service.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * Caches the descriptor for the whole service; it is written once, under the class lock.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    // Uses the same double-checked pattern as getPushMessagesMethod. The service descriptor adds
    // that cached method descriptor, so both getters share one MethodDescriptor instance.
    if (result == null) {
      synchronized (TelemetryGrpcServiceGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new TelemetryGrpcServiceFileDescriptorSupplier())
              .addMethod(getPushMessagesMethod())
              .build();
        }
      }
    }
    return result;
  }
}

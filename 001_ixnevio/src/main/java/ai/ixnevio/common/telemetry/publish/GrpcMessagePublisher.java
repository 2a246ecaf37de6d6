/*
 * Sends batches of TelemetryData to the telemetry service over gRPC and reports whether the
 * service is healthy. Both stubs share one channel, and that channel runs its callbacks on a
 * shared executor. Publishing is asynchronous, and its outcome is only logged by a single response
 * observer.
 */
package ai.ixnevio.common.telemetry.publish;

import ai.ixnevio.common.multithreading.ExecutorServiceCreator;
import ai.ixnevio.common.telemetry.constants.TelemetryConstants;
import ai.ixnevio.common.telemetry.model.MessageRequest;
import ai.ixnevio.common.telemetry.model.TelemetryData;
import ai.ixnevio.common.telemetry.route.TelemetryGrpcServiceGrpc;

import com.google.protobuf.Empty;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Status;
import io.grpc.health.v1.HealthCheckRequest;
import io.grpc.health.v1.HealthCheckResponse;
import io.grpc.health.v1.HealthGrpc;
import io.grpc.stub.StreamObserver;

import java.util.List;
import java.util.concurrent.ExecutorService;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class GrpcMessagePublisher implements MessagePublisher {


    private final TelemetryGrpcServiceGrpc.TelemetryGrpcServiceStub asyncStub;
    private final HealthGrpc.HealthBlockingStub stub;

    public GrpcMessagePublisher(String host) {
        // Uses TLS and resolves the host as a gRPC target string.
        this(ManagedChannelBuilder.forTarget(host).useTransportSecurity());
    }

    /**
     * Takes a builder so the channel can be configured from outside. The executor is attached
     * before build.
     */
    public GrpcMessagePublisher(ManagedChannelBuilder<?> channelBuilder) {
        ExecutorService executorService = ExecutorServiceCreator.getExecutorService("Telemetry",TelemetryConstants.THREAD_COUNT_PER_EXECUTOR, 100);
        ManagedChannel channel = channelBuilder.executor(executorService).build();
        this.asyncStub = TelemetryGrpcServiceGrpc.newStub(channel);
        this.stub = HealthGrpc.newBlockingStub(channel);
    }

    @Override
    public boolean isChannelReady() {
        // This is a blocking call. If the RPC fails, the blocking stub throws
        // StatusRuntimeException to the caller.
        HealthCheckResponse res = stub.check(HealthCheckRequest.getDefaultInstance());
        return res.getStatus() == HealthCheckResponse.ServingStatus.SERVING;
    }

    /**
     * One observer is shared by every publish call. Errors are logged only, so failed batches are
     * not retried here.
     */
    private final StreamObserver<Empty> responseObserver =
            new StreamObserver<Empty>() {
                @Override
                public void onNext(Empty value) {
                }

                @Override
                public void onError(Throwable t) {
                    Status status = Status.fromThrowable(t);
                    log.warn("publishMessages Failed: {}", status, t);
                }

                @Override
                public void onCompleted() {
                    log.debug("Finished Publishing messages");
                }
            };

    @Override
    public void publishMessages(List<TelemetryData> messages) {
        // Sends the whole list in one request and returns before the server replies.
        asyncStub.pushMessages(MessageRequest.newBuilder().addAllData(messages).build(), responseObserver);
    }

}

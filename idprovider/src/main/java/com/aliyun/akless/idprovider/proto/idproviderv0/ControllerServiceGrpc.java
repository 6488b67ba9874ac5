/*
 * Declares a gRPC service with two unary calls, a health check and an exit-server request, along
 * with the client stubs and the server base class needed to call or implement it. Each call's
 * MethodDescriptor is built on first use under the class lock and cached in a volatile field. The
 * stubs, the server binding and the service descriptor all fetch descriptors through these
 * getters, so every path shares the same instances. On the server, bindService routes each method
 * to a MethodHandlers object keyed by an integer id, which hands requests back to the subclass's
 * overrides.
 */
package com.aliyun.akless.idprovider.proto.idproviderv0;

import com.aliyun.akless.idprovider.shaded.com.google.common.util.concurrent.ListenableFuture;
import com.aliyun.akless.idprovider.shaded.com.google.protobuf.Descriptors;
import com.aliyun.akless.idprovider.shaded.io.grpc.BindableService;
import com.aliyun.akless.idprovider.shaded.io.grpc.CallOptions;
import com.aliyun.akless.idprovider.shaded.io.grpc.Channel;
import com.aliyun.akless.idprovider.shaded.io.grpc.MethodDescriptor;
import com.aliyun.akless.idprovider.shaded.io.grpc.ServerServiceDefinition;
import com.aliyun.akless.idprovider.shaded.io.grpc.ServiceDescriptor;
import com.aliyun.akless.idprovider.shaded.io.grpc.protobuf.ProtoFileDescriptorSupplier;
import com.aliyun.akless.idprovider.shaded.io.grpc.protobuf.ProtoMethodDescriptorSupplier;
import com.aliyun.akless.idprovider.shaded.io.grpc.protobuf.ProtoServiceDescriptorSupplier;
import com.aliyun.akless.idprovider.shaded.io.grpc.protobuf.ProtoUtils;
import com.aliyun.akless.idprovider.shaded.io.grpc.stub.AbstractAsyncStub;
import com.aliyun.akless.idprovider.shaded.io.grpc.stub.AbstractBlockingStub;
import com.aliyun.akless.idprovider.shaded.io.grpc.stub.AbstractFutureStub;
import com.aliyun.akless.idprovider.shaded.io.grpc.stub.AbstractStub;
import com.aliyun.akless.idprovider.shaded.io.grpc.stub.ClientCalls;
import com.aliyun.akless.idprovider.shaded.io.grpc.stub.ServerCalls;
import com.aliyun.akless.idprovider.shaded.io.grpc.stub.StreamObserver;
import com.aliyun.akless.idprovider.shaded.io.grpc.stub.annotations.GrpcGenerated;
import com.aliyun.akless.idprovider.shaded.io.grpc.stub.annotations.RpcMethod;

@GrpcGenerated
public final class ControllerServiceGrpc {

  /**
   * The private constructor keeps the class from being instantiated; it holds only static members
   * and nested types.
   */
  private ControllerServiceGrpc() {}

  /**
   * The fully qualified service name. It prefixes each method's full name, for example
   * SERVICE_NAME followed by "/CheckHealth", and it also names the ServiceDescriptor, so client
   * and server must agree on it for calls to route.
   */
  public static final java.lang.String SERVICE_NAME = "com.aliyun.akless.idprovider.proto.ControllerService";

  // Static method descriptors that strictly reflect the proto.
  private static volatile MethodDescriptor<com.aliyun.akless.idprovider.proto.idproviderv0.IdproviderV0.CheckHealthRequest,
      com.aliyun.akless.idprovider.proto.idproviderv0.IdproviderV0.CheckHealthResponse> getCheckHealthMethod;

  /**
   * Returns the CheckHealth descriptor, creating it on first use with double-checked locking. A
   * lock-free read of the volatile field comes first, then a second read under the class lock, so
   * concurrent first callers build only one instance. The marshallers come from the default
   * message instances, which supply the parsers for the request and response types.
   */
  @RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "CheckHealth",
      requestType = com.aliyun.akless.idprovider.proto.idproviderv0.IdproviderV0.CheckHealthRequest.class,
      responseType = com.aliyun.akless.idprovider.proto.idproviderv0.IdproviderV0.CheckHealthResponse.class,
      methodType = MethodDescriptor.MethodType.UNARY)
  public static MethodDescriptor<com.aliyun.akless.idprovider.proto.idproviderv0.IdproviderV0.CheckHealthRequest,
      com.aliyun.akless.idprovider.proto.idproviderv0.IdproviderV0.CheckHealthResponse> getCheckHealthMethod() {
    // The local copy lets the fast path read the volatile field only once instead of twice.
    MethodDescriptor<com.aliyun.akless.idprovider.proto.idproviderv0.IdproviderV0.CheckHealthRequest, com.aliyun.akless.idprovider.proto.idproviderv0.IdproviderV0.CheckHealthResponse> getCheckHealthMethod;
    if ((getCheckHealthMethod = ControllerServiceGrpc.getCheckHealthMethod) == null) {
      synchronized (ControllerServiceGrpc.class) {
        // This re-check is needed because another thread may have finished building the descriptor
        // while this one waited for the lock.
        if ((getCheckHealthMethod = ControllerServiceGrpc.getCheckHealthMethod) == null) {
          // Assigns both the field and the local. The volatile write publishes the fully built
          // descriptor to threads that later take the lock-free path.
          ControllerServiceGrpc.getCheckHealthMethod = getCheckHealthMethod =
              MethodDescriptor.<com.aliyun.akless.idprovider.proto.idproviderv0.IdproviderV0.CheckHealthRequest, com.aliyun.akless.idprovider.proto.idproviderv0.IdproviderV0.CheckHealthResponse>newBuilder()
              .setType(MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE_NAME, "CheckHealth"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(ProtoUtils.marshaller(
                  com.aliyun.akless.idprovider.proto.idproviderv0.IdproviderV0.CheckHealthRequest.getDefaultInstance()))
              .setResponseMarshaller(ProtoUtils.marshaller(
                  com.aliyun.akless.idprovider.proto.idproviderv0.IdproviderV0.CheckHealthResponse.getDefaultInstance()))
              .setSchemaDescriptor(new ControllerServiceMethodDescriptorSupplier("CheckHealth"))
              .build();
        }
      }
    }
    // After the first successful build, every caller receives the same cached instance.
    return getCheckHealthMethod;
  }

  private static volatile MethodDescriptor<com.aliyun.akless.idprovider.proto.idproviderv0.IdproviderV0.ExitServerRequest,
      com.aliyun.akless.idprovider.proto.idproviderv0.IdproviderV0.ExitServerResponse> getExitServerMethod;

  /**
   * Uses the same lazy, double-checked pattern for ExitServer. It shares the class lock with the
   * other getter and with getServiceDescriptor, so at most one of these builds runs at a time.
   */
  @RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "ExitServer",
      requestType = com.aliyun.akless.idprovider.proto.idproviderv0.IdproviderV0.ExitServerRequest.class,
      responseType = com.aliyun.akless.idprovider.proto.idproviderv0.IdproviderV0.ExitServerResponse.class,
      methodType = MethodDescriptor.MethodType.UNARY)
  public static MethodDescriptor<com.aliyun.akless.idprovider.proto.idproviderv0.IdproviderV0.ExitServerRequest,
      com.aliyun.akless.idprovider.proto.idproviderv0.IdproviderV0.ExitServerResponse> getExitServerMethod() {
    MethodDescriptor<com.aliyun.akless.idprovider.proto.idproviderv0.IdproviderV0.ExitServerRequest, com.aliyun.akless.idprovider.proto.idproviderv0.IdproviderV0.ExitServerResponse> getExitServerMethod;
    if ((getExitServerMethod = ControllerServiceGrpc.getExitServerMethod) == null) {
      synchronized (ControllerServiceGrpc.class) {
        if ((getExitServerMethod = ControllerServiceGrpc.getExitServerMethod) == null) {
          // The volatile write makes the completed ExitServer descriptor visible to later unlocked
          // reads.
          ControllerServiceGrpc.getExitServerMethod = getExitServerMethod =
              MethodDescriptor.<com.aliyun.akless.idprovider.proto.idproviderv0.IdproviderV0.ExitServerRequest, com.aliyun.akless.idprovider.proto.idproviderv0.IdproviderV0.ExitServerResponse>newBuilder()
              .setType(MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE_NAME, "ExitServer"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(ProtoUtils.marshaller(
                  com.aliyun.akless.idprovider.proto.idproviderv0.IdproviderV0.ExitServerRequest.getDefaultInstance()))
              .setResponseMarshaller(ProtoUtils.marshaller(
                  com.aliyun.akless.idprovider.proto.idproviderv0.IdproviderV0.ExitServerResponse.getDefaultInstance()))
              .setSchemaDescriptor(new ControllerServiceMethodDescriptorSupplier("ExitServer"))
              .build();
        }
      }
    }
    return getExitServerMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static ControllerServiceStub newStub(Channel channel) {
    // The factory lets the base class construct the stub through the private constructor, starting
    // from default CallOptions. Copies made later with different options go through the stub's
    // build override instead.
    AbstractStub.StubFactory<ControllerServiceStub> factory =
      new AbstractStub.StubFactory<ControllerServiceStub>() {
        @java.lang.Override
        public ControllerServiceStub newStub(Channel channel, CallOptions callOptions) {
          return new ControllerServiceStub(channel, callOptions);
        }
      };
    return ControllerServiceStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static ControllerServiceBlockingStub newBlockingStub(
      Channel channel) {
    // Uses the same factory approach as newStub, but produces a stub whose calls block the calling
    // thread until the reply arrives.
    AbstractStub.StubFactory<ControllerServiceBlockingStub> factory =
      new AbstractStub.StubFactory<ControllerServiceBlockingStub>() {
        @java.lang.Override
        public ControllerServiceBlockingStub newStub(Channel channel, CallOptions callOptions) {
          return new ControllerServiceBlockingStub(channel, callOptions);
        }
      };
    return ControllerServiceBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static ControllerServiceFutureStub newFutureStub(
      Channel channel) {
    // Uses the same factory approach, producing a stub whose calls return a ListenableFuture right
    // away.
    AbstractStub.StubFactory<ControllerServiceFutureStub> factory =
      new AbstractStub.StubFactory<ControllerServiceFutureStub>() {
        @java.lang.Override
        public ControllerServiceFutureStub newStub(Channel channel, CallOptions callOptions) {
          return new ControllerServiceFutureStub(channel, callOptions);
        }
      };
    return ControllerServiceFutureStub.newStub(factory, channel);
  }

  /**
   * Server-side base class: subclasses override checkHealth and exitServer. Any method left
   * unoverridden replies to the client with an UNIMPLEMENTED status. bindService is final, so
   * subclasses supply handlers but cannot change which methods are registered.
   */
  public static abstract class ControllerServiceImplBase implements BindableService {

    public void checkHealth(com.aliyun.akless.idprovider.proto.idproviderv0.IdproviderV0.CheckHealthRequest request,
        StreamObserver<com.aliyun.akless.idprovider.proto.idproviderv0.IdproviderV0.CheckHealthResponse> responseObserver) {
      // This default completes the call with an UNIMPLEMENTED status that names the method, rather
      // than leaving the client waiting.
      ServerCalls.asyncUnimplementedUnaryCall(getCheckHealthMethod(), responseObserver);
    }

    public void exitServer(com.aliyun.akless.idprovider.proto.idproviderv0.IdproviderV0.ExitServerRequest request,
        StreamObserver<com.aliyun.akless.idprovider.proto.idproviderv0.IdproviderV0.ExitServerResponse> responseObserver) {
      ServerCalls.asyncUnimplementedUnaryCall(getExitServerMethod(), responseObserver);
    }

    /**
     * Builds the server definition from the shared service descriptor and registers both methods.
     * Each handler carries the id that MethodHandlers.invoke switches on, so every descriptor must
     * be paired with the id of the same method.
     */
    @java.lang.Override public final ServerServiceDefinition bindService() {
      return ServerServiceDefinition.builder(getServiceDescriptor())
          .addMethod(
            getCheckHealthMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.aliyun.akless.idprovider.proto.idproviderv0.IdproviderV0.CheckHealthRequest,
                com.aliyun.akless.idprovider.proto.idproviderv0.IdproviderV0.CheckHealthResponse>(
                  this, METHODID_CHECK_HEALTH)))
          .addMethod(
            getExitServerMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.aliyun.akless.idprovider.proto.idproviderv0.IdproviderV0.ExitServerRequest,
                com.aliyun.akless.idprovider.proto.idproviderv0.IdproviderV0.ExitServerResponse>(
                  this, METHODID_EXIT_SERVER)))
          .build();
    }
  }

  /**
   * Async stub: each call returns immediately, and the response or error arrives later through the
   * supplied StreamObserver.
   */
  public static final class ControllerServiceStub extends AbstractAsyncStub<ControllerServiceStub> {
    private ControllerServiceStub(
        Channel channel, CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * The base class calls this to create a copy with new call options, such as a deadline, on the
     * same channel.
     */
    @java.lang.Override
    protected ControllerServiceStub build(
        Channel channel, CallOptions callOptions) {
      return new ControllerServiceStub(channel, callOptions);
    }

    public void checkHealth(com.aliyun.akless.idprovider.proto.idproviderv0.IdproviderV0.CheckHealthRequest request,
        StreamObserver<com.aliyun.akless.idprovider.proto.idproviderv0.IdproviderV0.CheckHealthResponse> responseObserver) {
      // Each invocation opens a new ClientCall with this stub's current options, so options set on
      // a copy apply only to calls made through that copy.
      ClientCalls.asyncUnaryCall(
          getChannel().newCall(getCheckHealthMethod(), getCallOptions()), request, responseObserver);
    }

    public void exitServer(com.aliyun.akless.idprovider.proto.idproviderv0.IdproviderV0.ExitServerRequest request,
        StreamObserver<com.aliyun.akless.idprovider.proto.idproviderv0.IdproviderV0.ExitServerResponse> responseObserver) {
      ClientCalls.asyncUnaryCall(
          getChannel().newCall(getExitServerMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * Blocking stub: each method waits on the calling thread and returns the response. An error
   * status is thrown as a StatusRuntimeException.
   */
  public static final class ControllerServiceBlockingStub extends AbstractBlockingStub<ControllerServiceBlockingStub> {
    private ControllerServiceBlockingStub(
        Channel channel, CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Lets the base class create option-changed copies of the blocking stub.
     */
    @java.lang.Override
    protected ControllerServiceBlockingStub build(
        Channel channel, CallOptions callOptions) {
      return new ControllerServiceBlockingStub(channel, callOptions);
    }

    public com.aliyun.akless.idprovider.proto.idproviderv0.IdproviderV0.CheckHealthResponse checkHealth(com.aliyun.akless.idprovider.proto.idproviderv0.IdproviderV0.CheckHealthRequest request) {
      // The channel, descriptor and options are passed separately here, and the library opens the
      // call itself.
      return ClientCalls.blockingUnaryCall(
          getChannel(), getCheckHealthMethod(), getCallOptions(), request);
    }

    public com.aliyun.akless.idprovider.proto.idproviderv0.IdproviderV0.ExitServerResponse exitServer(com.aliyun.akless.idprovider.proto.idproviderv0.IdproviderV0.ExitServerRequest request) {
      return ClientCalls.blockingUnaryCall(
          getChannel(), getExitServerMethod(), getCallOptions(), request);
    }
  }

  /**
   * Future stub: each method returns a ListenableFuture that completes with the response or fails
   * with the call's error status.
   */
  public static final class ControllerServiceFutureStub extends AbstractFutureStub<ControllerServiceFutureStub> {
    private ControllerServiceFutureStub(
        Channel channel, CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Lets the base class create option-changed copies of the future stub.
     */
    @java.lang.Override
    protected ControllerServiceFutureStub build(
        Channel channel, CallOptions callOptions) {
      return new ControllerServiceFutureStub(channel, callOptions);
    }

    public ListenableFuture<com.aliyun.akless.idprovider.proto.idproviderv0.IdproviderV0.CheckHealthResponse> checkHealth(
        com.aliyun.akless.idprovider.proto.idproviderv0.IdproviderV0.CheckHealthRequest request) {
      return ClientCalls.futureUnaryCall(
          getChannel().newCall(getCheckHealthMethod(), getCallOptions()), request);
    }

    public ListenableFuture<com.aliyun.akless.idprovider.proto.idproviderv0.IdproviderV0.ExitServerResponse> exitServer(
        com.aliyun.akless.idprovider.proto.idproviderv0.IdproviderV0.ExitServerRequest request) {
      return ClientCalls.futureUnaryCall(
          getChannel().newCall(getExitServerMethod(), getCallOptions()), request);
    }
  }

  /**
   * Integer ids used by MethodHandlers to pick which override to run: 0 is CheckHealth and 1 is
   * ExitServer. The two ids must stay distinct.
   */
  private static final int METHODID_CHECK_HEALTH = 0;
  private static final int METHODID_EXIT_SERVER = 1;

  /**
   * Adapter that bindService registers for each method. It implements all four handler shapes, but
   * only the unary invoke is reached, because both methods are declared UNARY.
   */
  private static final class MethodHandlers<Req, Resp> implements
      ServerCalls.UnaryMethod<Req, Resp>,
      ServerCalls.ServerStreamingMethod<Req, Resp>,
      ServerCalls.ClientStreamingMethod<Req, Resp>,
      ServerCalls.BidiStreamingMethod<Req, Resp> {
    /**
     * The subclass instance that receives the dispatched calls.
     */
    private final ControllerServiceImplBase serviceImpl;
    /**
     * Selects the override; it is set once, from the constants above.
     */
    private final int methodId;

    MethodHandlers(ControllerServiceImplBase serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, StreamObserver<Resp> responseObserver) {
      // Dispatches by id. The unchecked casts hold because each handler is built next to the
      // descriptor whose request and response types match its id.
      switch (methodId) {
        case METHODID_CHECK_HEALTH:
          serviceImpl.checkHealth((com.aliyun.akless.idprovider.proto.idproviderv0.IdproviderV0.CheckHealthRequest) request,
              (StreamObserver<com.aliyun.akless.idprovider.proto.idproviderv0.IdproviderV0.CheckHealthResponse>) responseObserver);
          break;
        case METHODID_EXIT_SERVER:
          serviceImpl.exitServer((com.aliyun.akless.idprovider.proto.idproviderv0.IdproviderV0.ExitServerRequest) request,
              (StreamObserver<com.aliyun.akless.idprovider.proto.idproviderv0.IdproviderV0.ExitServerResponse>) responseObserver);
          break;
        // Reached only with an id that bindService never registers.
        default:
          throw new AssertionError();
      }
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public StreamObserver<Req> invoke(
        StreamObserver<Resp> responseObserver) {
      // Streaming entry point. No streaming methods exist, so every id falls through to the
      // AssertionError.
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Supplies protobuf reflection data: the proto file descriptor, and the ControllerService entry
   * within it, which is looked up by its short name.
   */
  private static abstract class ControllerServiceBaseDescriptorSupplier
      implements ProtoFileDescriptorSupplier, ProtoServiceDescriptorSupplier {
    ControllerServiceBaseDescriptorSupplier() {}

    @java.lang.Override
    public Descriptors.FileDescriptor getFileDescriptor() {
      return com.aliyun.akless.idprovider.proto.idproviderv0.IdproviderV0.getDescriptor();
    }

    @java.lang.Override
    public Descriptors.ServiceDescriptor getServiceDescriptor() {
      // Protobuf's findServiceByName returns null if the file holds no service with this name.
      return getFileDescriptor().findServiceByName("ControllerService");
    }
  }

  /**
   * Concrete supplier attached to the ServiceDescriptor; it adds nothing to the base behavior.
   */
  private static final class ControllerServiceFileDescriptorSupplier
      extends ControllerServiceBaseDescriptorSupplier {
    ControllerServiceFileDescriptorSupplier() {}
  }

  /**
   * Per-method supplier attached to each MethodDescriptor. It keeps the short method name,
   * "CheckHealth" or "ExitServer", used to find that method within the service.
   */
  private static final class ControllerServiceMethodDescriptorSupplier
      extends ControllerServiceBaseDescriptorSupplier
      implements ProtoMethodDescriptorSupplier {
    private final String methodName;

    ControllerServiceMethodDescriptorSupplier(String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public Descriptors.MethodDescriptor getMethodDescriptor() {
      // Resolves through the service descriptor, so it returns null if either the service or the
      // method name is absent from the proto file.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * Cached service descriptor, built lazily in the same way as the method descriptors.
   */
  private static volatile ServiceDescriptor serviceDescriptor;

  /**
   * Returns the descriptor listing both methods. bindService uses it, so the server definition and
   * this descriptor describe the same method set.
   */
  public static ServiceDescriptor getServiceDescriptor() {
    ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (ControllerServiceGrpc.class) {
        // Re-reads the field under the lock in case another thread built it first.
        result = serviceDescriptor;
        if (result == null) {
          // The method getters called here re-enter the class lock already held. Java monitors are
          // reentrant, so this cannot deadlock, and the cached method descriptors are reused
          // rather than rebuilt.
          serviceDescriptor = result = ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new ControllerServiceFileDescriptorSupplier())
              .addMethod(getCheckHealthMethod())
              .addMethod(getExitServerMethod())
              .build();
        }
      }
    }
    // Returns the shared instance; after the first build, callers skip the lock entirely.
    return result;
  }
}

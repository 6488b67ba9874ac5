/*
 * Provides the client stubs and server binding for the gRPC service
 * "idprovider.ControllerService", which has two unary calls, CheckHealth and ExitServer. Each
 * call's MethodDescriptor is built on first use under the class lock and cached in a volatile
 * field. The three stub styles, the server base class and the service descriptor all fetch
 * descriptors through these getters, so each call has one shared instance. Clients choose an async
 * callback, blocking or future stub. On the server, bindService pairs each descriptor with a
 * MethodHandlers instance whose integer id sends the request to the matching overridable method.
 */
package com.aliyun.akless.idprovider.proto.idprovider;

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
   * The private constructor blocks instantiation, because the class only holds static members and
   * nested types.
   */
  private ControllerServiceGrpc() {}

  /**
   * Full method names are built from this value, for example
   * "idprovider.ControllerService/CheckHealth". Client and server must agree on that string for a
   * call to be routed.
   */
  public static final String SERVICE_NAME = "idprovider.ControllerService";

  // Static method descriptors that strictly reflect the proto.
  private static volatile MethodDescriptor<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.CheckHealthRequest,
      com.aliyun.akless.idprovider.proto.idprovider.Idprovider.CheckHealthResponse> getCheckHealthMethod;

  @RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "CheckHealth",
      requestType = com.aliyun.akless.idprovider.proto.idprovider.Idprovider.CheckHealthRequest.class,
      responseType = com.aliyun.akless.idprovider.proto.idprovider.Idprovider.CheckHealthResponse.class,
      methodType = MethodDescriptor.MethodType.UNARY)
  public static MethodDescriptor<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.CheckHealthRequest,
      com.aliyun.akless.idprovider.proto.idprovider.Idprovider.CheckHealthResponse> getCheckHealthMethod() {
    // The local copy means the volatile field is read only once on the fast path, after the
    // descriptor exists.
    MethodDescriptor<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.CheckHealthRequest, com.aliyun.akless.idprovider.proto.idprovider.Idprovider.CheckHealthResponse> getCheckHealthMethod;
    // Double-checked locking: the outer check skips the lock once the descriptor is cached. The
    // inner check, made under the lock, ensures that two racing threads build only one descriptor.
    // The volatile field makes the fully built object visible to other threads.
    if ((getCheckHealthMethod = ControllerServiceGrpc.getCheckHealthMethod) == null) {
      synchronized (ControllerServiceGrpc.class) {
        if ((getCheckHealthMethod = ControllerServiceGrpc.getCheckHealthMethod) == null) {
          // The field and the local variable are set together. The marshallers use each message's
          // default instance as a prototype to parse and serialize bytes. The schema supplier ties
          // this descriptor back to the "CheckHealth" entry in the proto file.
          ControllerServiceGrpc.getCheckHealthMethod = getCheckHealthMethod =
              MethodDescriptor.<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.CheckHealthRequest, com.aliyun.akless.idprovider.proto.idprovider.Idprovider.CheckHealthResponse>newBuilder()
              .setType(MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE_NAME, "CheckHealth"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(ProtoUtils.marshaller(
                  com.aliyun.akless.idprovider.proto.idprovider.Idprovider.CheckHealthRequest.getDefaultInstance()))
              .setResponseMarshaller(ProtoUtils.marshaller(
                  com.aliyun.akless.idprovider.proto.idprovider.Idprovider.CheckHealthResponse.getDefaultInstance()))
              .setSchemaDescriptor(new ControllerServiceMethodDescriptorSupplier("CheckHealth"))
              .build();
        }
      }
    }
    // Returns the shared descriptor, so identity comparisons between descriptors hold across stubs
    // and the server binding.
    return getCheckHealthMethod;
  }

  private static volatile MethodDescriptor<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.ExitServerRequest,
      com.aliyun.akless.idprovider.proto.idprovider.Idprovider.ExitServerResponse> getExitServerMethod;

  @RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "ExitServer",
      requestType = com.aliyun.akless.idprovider.proto.idprovider.Idprovider.ExitServerRequest.class,
      responseType = com.aliyun.akless.idprovider.proto.idprovider.Idprovider.ExitServerResponse.class,
      methodType = MethodDescriptor.MethodType.UNARY)
  public static MethodDescriptor<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.ExitServerRequest,
      com.aliyun.akless.idprovider.proto.idprovider.Idprovider.ExitServerResponse> getExitServerMethod() {
    MethodDescriptor<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.ExitServerRequest, com.aliyun.akless.idprovider.proto.idprovider.Idprovider.ExitServerResponse> getExitServerMethod;
    // Uses the same double-checked, build-once scheme as getCheckHealthMethod, but for ExitServer
    // and with its own volatile field.
    if ((getExitServerMethod = ControllerServiceGrpc.getExitServerMethod) == null) {
      synchronized (ControllerServiceGrpc.class) {
        if ((getExitServerMethod = ControllerServiceGrpc.getExitServerMethod) == null) {
          ControllerServiceGrpc.getExitServerMethod = getExitServerMethod =
              MethodDescriptor.<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.ExitServerRequest, com.aliyun.akless.idprovider.proto.idprovider.Idprovider.ExitServerResponse>newBuilder()
              .setType(MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE_NAME, "ExitServer"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(ProtoUtils.marshaller(
                  com.aliyun.akless.idprovider.proto.idprovider.Idprovider.ExitServerRequest.getDefaultInstance()))
              .setResponseMarshaller(ProtoUtils.marshaller(
                  com.aliyun.akless.idprovider.proto.idprovider.Idprovider.ExitServerResponse.getDefaultInstance()))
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
    // The factory lets AbstractStub create new stub instances of this concrete type. A fresh one
    // is needed whenever call options are derived, such as a deadline.
    AbstractStub.StubFactory<ControllerServiceStub> factory =
      new AbstractStub.StubFactory<ControllerServiceStub>() {
        @java.lang.Override
        public ControllerServiceStub newStub(Channel channel, CallOptions callOptions) {
          return new ControllerServiceStub(channel, callOptions);
        }
      };
    // Builds the first stub from the channel with default call options.
    return ControllerServiceStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static ControllerServiceBlockingStub newBlockingStub(
      Channel channel) {
    // Does the same as newStub, but the factory yields blocking stubs, so derived copies keep the
    // blocking style.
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
    // The factory yields future stubs, so copies made with other call options stay future-based.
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
   * A server implementation subclasses this and overrides the calls it supports. Any call left
   * alone answers with an UNIMPLEMENTED status instead of failing silently.
   */
  public static abstract class ControllerServiceImplBase implements BindableService {

    public void checkHealth(com.aliyun.akless.idprovider.proto.idprovider.Idprovider.CheckHealthRequest request,
        StreamObserver<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.CheckHealthResponse> responseObserver) {
      // The default completes the observer with an UNIMPLEMENTED error that names the CheckHealth
      // method.
      ServerCalls.asyncUnimplementedUnaryCall(getCheckHealthMethod(), responseObserver);
    }

    public void exitServer(com.aliyun.akless.idprovider.proto.idprovider.Idprovider.ExitServerRequest request,
        StreamObserver<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.ExitServerResponse> responseObserver) {
      // The default for ExitServer likewise reports UNIMPLEMENTED through the observer.
      ServerCalls.asyncUnimplementedUnaryCall(getExitServerMethod(), responseObserver);
    }

    /**
     * It is final so subclasses cannot change routing. Each descriptor is paired with a handler
     * that carries a method id, and each id must match a case in MethodHandlers.invoke or dispatch
     * throws AssertionError.
     */
    @java.lang.Override public final ServerServiceDefinition bindService() {
      return ServerServiceDefinition.builder(getServiceDescriptor())
          .addMethod(
            getCheckHealthMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.aliyun.akless.idprovider.proto.idprovider.Idprovider.CheckHealthRequest,
                com.aliyun.akless.idprovider.proto.idprovider.Idprovider.CheckHealthResponse>(
                  this, METHODID_CHECK_HEALTH)))
          .addMethod(
            getExitServerMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.aliyun.akless.idprovider.proto.idprovider.Idprovider.ExitServerRequest,
                com.aliyun.akless.idprovider.proto.idprovider.Idprovider.ExitServerResponse>(
                  this, METHODID_EXIT_SERVER)))
          .build();
    }
  }

  /**
   * Calls return at once, and results or errors reach the supplied StreamObserver later.
   */
  public static final class ControllerServiceStub extends AbstractAsyncStub<ControllerServiceStub> {
    private ControllerServiceStub(
        Channel channel, CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Derived stubs are built here, leaving the original stub and its options unchanged.
     */
    @java.lang.Override
    protected ControllerServiceStub build(
        Channel channel, CallOptions callOptions) {
      return new ControllerServiceStub(channel, callOptions);
    }

    public void checkHealth(com.aliyun.akless.idprovider.proto.idprovider.Idprovider.CheckHealthRequest request,
        StreamObserver<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.CheckHealthResponse> responseObserver) {
      // Opens a new ClientCall on the channel for each invocation, so concurrent calls on one stub
      // stay independent.
      ClientCalls.asyncUnaryCall(
          getChannel().newCall(getCheckHealthMethod(), getCallOptions()), request, responseObserver);
    }

    public void exitServer(com.aliyun.akless.idprovider.proto.idprovider.Idprovider.ExitServerRequest request,
        StreamObserver<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.ExitServerResponse> responseObserver) {
      ClientCalls.asyncUnaryCall(
          getChannel().newCall(getExitServerMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * Each call holds the calling thread until the response arrives. A failed call surfaces as a
   * thrown status exception rather than a return value.
   */
  public static final class ControllerServiceBlockingStub extends AbstractBlockingStub<ControllerServiceBlockingStub> {
    private ControllerServiceBlockingStub(
        Channel channel, CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Same derivation hook as the async stub, keeping the blocking type.
     */
    @java.lang.Override
    protected ControllerServiceBlockingStub build(
        Channel channel, CallOptions callOptions) {
      return new ControllerServiceBlockingStub(channel, callOptions);
    }

    public com.aliyun.akless.idprovider.proto.idprovider.Idprovider.CheckHealthResponse checkHealth(com.aliyun.akless.idprovider.proto.idprovider.Idprovider.CheckHealthRequest request) {
      // Returns the decoded CheckHealthResponse directly. Deadlines come from the stub's call
      // options.
      return ClientCalls.blockingUnaryCall(
          getChannel(), getCheckHealthMethod(), getCallOptions(), request);
    }

    public com.aliyun.akless.idprovider.proto.idprovider.Idprovider.ExitServerResponse exitServer(com.aliyun.akless.idprovider.proto.idprovider.Idprovider.ExitServerRequest request) {
      return ClientCalls.blockingUnaryCall(
          getChannel(), getExitServerMethod(), getCallOptions(), request);
    }
  }

  /**
   * Calls return a ListenableFuture right away. The future completes with the response, or fails
   * with the call's status error.
   */
  public static final class ControllerServiceFutureStub extends AbstractFutureStub<ControllerServiceFutureStub> {
    private ControllerServiceFutureStub(
        Channel channel, CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected ControllerServiceFutureStub build(
        Channel channel, CallOptions callOptions) {
      return new ControllerServiceFutureStub(channel, callOptions);
    }

    public ListenableFuture<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.CheckHealthResponse> checkHealth(
        com.aliyun.akless.idprovider.proto.idprovider.Idprovider.CheckHealthRequest request) {
      // Each call opens a fresh ClientCall, so cancelling the returned future affects only that
      // one call.
      return ClientCalls.futureUnaryCall(
          getChannel().newCall(getCheckHealthMethod(), getCallOptions()), request);
    }

    public ListenableFuture<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.ExitServerResponse> exitServer(
        com.aliyun.akless.idprovider.proto.idprovider.Idprovider.ExitServerRequest request) {
      return ClientCalls.futureUnaryCall(
          getChannel().newCall(getExitServerMethod(), getCallOptions()), request);
    }
  }

  /**
   * The ids only need to be distinct and to match the switch cases in MethodHandlers and the
   * handlers created in bindService.
   */
  private static final int METHODID_CHECK_HEALTH = 0;
  private static final int METHODID_EXIT_SERVER = 1;

  /**
   * Implementing all four call-type interfaces lets one handler class serve any RPC shape. Here
   * only the unary form is reached, because both calls are registered with asyncUnaryCall.
   */
  private static final class MethodHandlers<Req, Resp> implements
      ServerCalls.UnaryMethod<Req, Resp>,
      ServerCalls.ServerStreamingMethod<Req, Resp>,
      ServerCalls.ClientStreamingMethod<Req, Resp>,
      ServerCalls.BidiStreamingMethod<Req, Resp> {
    /**
     * This is the user's implementation object that receives dispatched calls. bindService passes
     * in the instance it was called on.
     */
    private final ControllerServiceImplBase serviceImpl;
    private final int methodId;

    MethodHandlers(ControllerServiceImplBase serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, StreamObserver<Resp> responseObserver) {
      // The unchecked casts hold because bindService pairs METHODID_CHECK_HEALTH only with the
      // CheckHealth descriptor, whose marshaller produces CheckHealthRequest. The same pairing
      // holds for ExitServer. An unknown id reaches default and throws AssertionError.
      switch (methodId) {
        case METHODID_CHECK_HEALTH:
          serviceImpl.checkHealth((com.aliyun.akless.idprovider.proto.idprovider.Idprovider.CheckHealthRequest) request,
              (StreamObserver<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.CheckHealthResponse>) responseObserver);
          break;
        case METHODID_EXIT_SERVER:
          serviceImpl.exitServer((com.aliyun.akless.idprovider.proto.idprovider.Idprovider.ExitServerRequest) request,
              (StreamObserver<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.ExitServerResponse>) responseObserver);
          break;
        default:
          throw new AssertionError();
      }
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public StreamObserver<Req> invoke(
        StreamObserver<Resp> responseObserver) {
      // This overload serves client- and bidi-streaming calls. The service has neither, so every
      // id falls to default and throws AssertionError.
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * This holds the shared schema lookups used by both supplier kinds. The file descriptor comes
   * from Idprovider, and the service is found by its short proto name.
   */
  private static abstract class ControllerServiceBaseDescriptorSupplier
      implements ProtoFileDescriptorSupplier, ProtoServiceDescriptorSupplier {
    ControllerServiceBaseDescriptorSupplier() {}

    @java.lang.Override
    public Descriptors.FileDescriptor getFileDescriptor() {
      return com.aliyun.akless.idprovider.proto.idprovider.Idprovider.getDescriptor();
    }

    @java.lang.Override
    public Descriptors.ServiceDescriptor getServiceDescriptor() {
      // findServiceByName returns null if the file has no service of this name, so the name must
      // match the proto file.
      return getFileDescriptor().findServiceByName("ControllerService");
    }
  }

  /**
   * Attached to the service descriptor, this supplies file- and service-level schema without
   * naming a method.
   */
  private static final class ControllerServiceFileDescriptorSupplier
      extends ControllerServiceBaseDescriptorSupplier {
    ControllerServiceFileDescriptorSupplier() {}
  }

  /**
   * Attached to each method descriptor, this resolves that method's proto schema by name when
   * asked.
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
      // Returns null if methodName is not a method of ControllerService, for example on a
      // misspelled name.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * Caches the service-level descriptor, which is filled in lazily by getServiceDescriptor.
   */
  private static volatile ServiceDescriptor serviceDescriptor;

  public static ServiceDescriptor getServiceDescriptor() {
    // Reads the volatile field once into a local, then uses the same double-checked locking as the
    // method getters.
    ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (ControllerServiceGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          // Registers both method descriptors under SERVICE_NAME. gRPC's builder rejects methods
          // whose service name differs or that are added twice, so both getters must use
          // SERVICE_NAME.
          serviceDescriptor = result = ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new ControllerServiceFileDescriptorSupplier())
              .addMethod(getCheckHealthMethod())
              .addMethod(getExitServerMethod())
              .build();
        }
      }
    }
    // Returns the single cached instance, which bindService also uses for every server
    // implementation.
    return result;
  }
}

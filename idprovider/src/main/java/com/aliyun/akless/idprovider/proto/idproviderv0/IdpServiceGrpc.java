/*
 * Client and server bindings for a gRPC service with three unary calls: InitEnvConfig, GetIDToken
 * and RefreshIDToken. Each call's method descriptor is built on first use and cached in a volatile
 * static field. The three client stub kinds (async, blocking and future) and the server base class
 * all read these cached descriptors. On the server side, bindService pairs each descriptor with a
 * MethodHandlers instance that routes the request by integer id to the matching overridable
 * handler. The service descriptor groups all three method descriptors with a schema supplier that
 * resolves protobuf reflection data from IdproviderV0.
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
public final class IdpServiceGrpc {

  /**
   * Private constructor, because the class only holds static members and nested types and is never
   * instantiated.
   */
  private IdpServiceGrpc() {}

  /**
   * Every full method name is built from this prefix, e.g.
   * "com.aliyun.akless.idprovider.proto.IdpService/GetIDToken"; client and server must use the
   * same string for a call to be routed.
   */
  public static final java.lang.String SERVICE_NAME = "com.aliyun.akless.idprovider.proto.IdpService";

  // Static method descriptors that strictly reflect the proto.
  private static volatile MethodDescriptor<IdproviderV0.InitEnvConfigRequest,
      IdproviderV0.InitEnvConfigResponse> getInitEnvConfigMethod;

  /**
   * Returns the descriptor for the unary InitEnvConfig call, building it once with double-checked
   * locking on the class object and then reusing the cached instance.
   */
  @RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "InitEnvConfig",
      requestType = IdproviderV0.InitEnvConfigRequest.class,
      responseType = IdproviderV0.InitEnvConfigResponse.class,
      methodType = MethodDescriptor.MethodType.UNARY)
  public static MethodDescriptor<IdproviderV0.InitEnvConfigRequest,
      IdproviderV0.InitEnvConfigResponse> getInitEnvConfigMethod() {
    // The volatile field is read into a local so the fast path reads it only once.
    MethodDescriptor<IdproviderV0.InitEnvConfigRequest, IdproviderV0.InitEnvConfigResponse> getInitEnvConfigMethod;
    // Unsynchronized first check, so once the descriptor exists, later callers never take the
    // lock.
    if ((getInitEnvConfigMethod = IdpServiceGrpc.getInitEnvConfigMethod) == null) {
      synchronized (IdpServiceGrpc.class) {
        // Checked again under the lock because another thread may have built the descriptor while
        // this one waited; without this check, two different descriptors could be published.
        if ((getInitEnvConfigMethod = IdpServiceGrpc.getInitEnvConfigMethod) == null) {
          // The default message instances act as parsing prototypes for the marshallers, and the
          // supplier's name "InitEnvConfig" must match the proto method so that reflection lookups
          // find it.
          IdpServiceGrpc.getInitEnvConfigMethod = getInitEnvConfigMethod =
              MethodDescriptor.<IdproviderV0.InitEnvConfigRequest, IdproviderV0.InitEnvConfigResponse>newBuilder()
              .setType(MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE_NAME, "InitEnvConfig"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(ProtoUtils.marshaller(
                  IdproviderV0.InitEnvConfigRequest.getDefaultInstance()))
              .setResponseMarshaller(ProtoUtils.marshaller(
                  IdproviderV0.InitEnvConfigResponse.getDefaultInstance()))
              .setSchemaDescriptor(new IdpServiceMethodDescriptorSupplier("InitEnvConfig"))
              .build();
        }
      }
    }
    return getInitEnvConfigMethod;
  }

  /**
   * Cached GetIDToken descriptor; its response type, TokenResponse, is shared with RefreshIDToken.
   */
  private static volatile MethodDescriptor<IdproviderV0.GetIDTokenRequest,
      IdproviderV0.TokenResponse> getGetIDTokenMethod;

  /**
   * Same lazy, locked build as the InitEnvConfig getter, for the unary GetIDToken call.
   */
  @RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetIDToken",
      requestType = IdproviderV0.GetIDTokenRequest.class,
      responseType = IdproviderV0.TokenResponse.class,
      methodType = MethodDescriptor.MethodType.UNARY)
  public static MethodDescriptor<IdproviderV0.GetIDTokenRequest,
      IdproviderV0.TokenResponse> getGetIDTokenMethod() {
    MethodDescriptor<IdproviderV0.GetIDTokenRequest, IdproviderV0.TokenResponse> getGetIDTokenMethod;
    if ((getGetIDTokenMethod = IdpServiceGrpc.getGetIDTokenMethod) == null) {
      synchronized (IdpServiceGrpc.class) {
        if ((getGetIDTokenMethod = IdpServiceGrpc.getGetIDTokenMethod) == null) {
          // Assigns the shared field and the local together, so the value returned below is the
          // one just published.
          IdpServiceGrpc.getGetIDTokenMethod = getGetIDTokenMethod =
              MethodDescriptor.<IdproviderV0.GetIDTokenRequest, IdproviderV0.TokenResponse>newBuilder()
              .setType(MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE_NAME, "GetIDToken"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(ProtoUtils.marshaller(
                  IdproviderV0.GetIDTokenRequest.getDefaultInstance()))
              .setResponseMarshaller(ProtoUtils.marshaller(
                  IdproviderV0.TokenResponse.getDefaultInstance()))
              .setSchemaDescriptor(new IdpServiceMethodDescriptorSupplier("GetIDToken"))
              .build();
        }
      }
    }
    return getGetIDTokenMethod;
  }

  /**
   * Cached RefreshIDToken descriptor; it is null until the first call to its getter or to
   * getServiceDescriptor.
   */
  private static volatile MethodDescriptor<IdproviderV0.RefreshIDTokenRequest,
      IdproviderV0.TokenResponse> getRefreshIDTokenMethod;

  /**
   * Same lazy, locked build for the unary RefreshIDToken call, which takes a RefreshIDTokenRequest
   * and answers with a TokenResponse.
   */
  @RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "RefreshIDToken",
      requestType = IdproviderV0.RefreshIDTokenRequest.class,
      responseType = IdproviderV0.TokenResponse.class,
      methodType = MethodDescriptor.MethodType.UNARY)
  public static MethodDescriptor<IdproviderV0.RefreshIDTokenRequest,
      IdproviderV0.TokenResponse> getRefreshIDTokenMethod() {
    MethodDescriptor<IdproviderV0.RefreshIDTokenRequest, IdproviderV0.TokenResponse> getRefreshIDTokenMethod;
    if ((getRefreshIDTokenMethod = IdpServiceGrpc.getRefreshIDTokenMethod) == null) {
      synchronized (IdpServiceGrpc.class) {
        if ((getRefreshIDTokenMethod = IdpServiceGrpc.getRefreshIDTokenMethod) == null) {
          IdpServiceGrpc.getRefreshIDTokenMethod = getRefreshIDTokenMethod =
              MethodDescriptor.<IdproviderV0.RefreshIDTokenRequest, IdproviderV0.TokenResponse>newBuilder()
              .setType(MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE_NAME, "RefreshIDToken"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(ProtoUtils.marshaller(
                  IdproviderV0.RefreshIDTokenRequest.getDefaultInstance()))
              .setResponseMarshaller(ProtoUtils.marshaller(
                  IdproviderV0.TokenResponse.getDefaultInstance()))
              .setSchemaDescriptor(new IdpServiceMethodDescriptorSupplier("RefreshIDToken"))
              .build();
        }
      }
    }
    return getRefreshIDTokenMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static IdpServiceStub newStub(Channel channel) {
    // The stub constructors are private, so this anonymous factory is how AbstractStub.newStub
    // creates the first instance on the given channel with default call options.
    AbstractStub.StubFactory<IdpServiceStub> factory =
      new AbstractStub.StubFactory<IdpServiceStub>() {
        @java.lang.Override
        public IdpServiceStub newStub(Channel channel, CallOptions callOptions) {
          return new IdpServiceStub(channel, callOptions);
        }
      };
    return IdpServiceStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static IdpServiceBlockingStub newBlockingStub(
      Channel channel) {
    // The factory gives AbstractStub access to the private blocking stub constructor.
    AbstractStub.StubFactory<IdpServiceBlockingStub> factory =
      new AbstractStub.StubFactory<IdpServiceBlockingStub>() {
        @java.lang.Override
        public IdpServiceBlockingStub newStub(Channel channel, CallOptions callOptions) {
          return new IdpServiceBlockingStub(channel, callOptions);
        }
      };
    return IdpServiceBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static IdpServiceFutureStub newFutureStub(
      Channel channel) {
    // The factory gives AbstractStub access to the private future stub constructor.
    AbstractStub.StubFactory<IdpServiceFutureStub> factory =
      new AbstractStub.StubFactory<IdpServiceFutureStub>() {
        @java.lang.Override
        public IdpServiceFutureStub newStub(Channel channel, CallOptions callOptions) {
          return new IdpServiceFutureStub(channel, callOptions);
        }
      };
    return IdpServiceFutureStub.newStub(factory, channel);
  }

  /**
   * Base class for a server implementation. Each handler it does not override answers with an
   * UNIMPLEMENTED status through asyncUnimplementedUnaryCall, so a subclass overrides only the
   * calls it serves.
   */
  public static abstract class IdpServiceImplBase implements BindableService {

    public void initEnvConfig(IdproviderV0.InitEnvConfigRequest request,
        StreamObserver<IdproviderV0.InitEnvConfigResponse> responseObserver) {
      // Passes the method descriptor so the UNIMPLEMENTED error can name the call that was not
      // served.
      ServerCalls.asyncUnimplementedUnaryCall(getInitEnvConfigMethod(), responseObserver);
    }

    public void getIDToken(IdproviderV0.GetIDTokenRequest request,
        StreamObserver<IdproviderV0.TokenResponse> responseObserver) {
      ServerCalls.asyncUnimplementedUnaryCall(getGetIDTokenMethod(), responseObserver);
    }

    public void refreshIDToken(IdproviderV0.RefreshIDTokenRequest request,
        StreamObserver<IdproviderV0.TokenResponse> responseObserver) {
      ServerCalls.asyncUnimplementedUnaryCall(getRefreshIDTokenMethod(), responseObserver);
    }

    /**
     * Final, so subclasses cannot change the wiring. The id given to each MethodHandlers must
     * match the descriptor's request and response types, because invoke chooses the handler and
     * casts by that id alone.
     */
    @java.lang.Override public final ServerServiceDefinition bindService() {
      return ServerServiceDefinition.builder(getServiceDescriptor())
          .addMethod(
            getInitEnvConfigMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                IdproviderV0.InitEnvConfigRequest,
                IdproviderV0.InitEnvConfigResponse>(
                  this, METHODID_INIT_ENV_CONFIG)))
          .addMethod(
            getGetIDTokenMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                IdproviderV0.GetIDTokenRequest,
                IdproviderV0.TokenResponse>(
                  this, METHODID_GET_IDTOKEN)))
          .addMethod(
            getRefreshIDTokenMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                IdproviderV0.RefreshIDTokenRequest,
                IdproviderV0.TokenResponse>(
                  this, METHODID_REFRESH_IDTOKEN)))
          .build();
    }
  }

  /**
   * Async client stub: each call returns at once, and the response or error arrives later through
   * the supplied observer.
   */
  public static final class IdpServiceStub extends AbstractAsyncStub<IdpServiceStub> {
    private IdpServiceStub(
        Channel channel, CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * AbstractStub calls build to make a copy with changed call options, such as a deadline; the
     * copy keeps the same channel.
     */
    @java.lang.Override
    protected IdpServiceStub build(
        Channel channel, CallOptions callOptions) {
      return new IdpServiceStub(channel, callOptions);
    }

    public void initEnvConfig(IdproviderV0.InitEnvConfigRequest request,
        StreamObserver<IdproviderV0.InitEnvConfigResponse> responseObserver) {
      // newCall creates a new ClientCall for each invocation, carrying this stub's current call
      // options.
      ClientCalls.asyncUnaryCall(
          getChannel().newCall(getInitEnvConfigMethod(), getCallOptions()), request, responseObserver);
    }

    public void getIDToken(IdproviderV0.GetIDTokenRequest request,
        StreamObserver<IdproviderV0.TokenResponse> responseObserver) {
      ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetIDTokenMethod(), getCallOptions()), request, responseObserver);
    }

    public void refreshIDToken(IdproviderV0.RefreshIDTokenRequest request,
        StreamObserver<IdproviderV0.TokenResponse> responseObserver) {
      ClientCalls.asyncUnaryCall(
          getChannel().newCall(getRefreshIDTokenMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * Blocking client stub: each call waits on the current thread until the server replies, and a
   * failed call is thrown as a runtime status exception rather than returned.
   */
  public static final class IdpServiceBlockingStub extends AbstractBlockingStub<IdpServiceBlockingStub> {
    private IdpServiceBlockingStub(
        Channel channel, CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Rebuilds the blocking stub on the same channel when call options change.
     */
    @java.lang.Override
    protected IdpServiceBlockingStub build(
        Channel channel, CallOptions callOptions) {
      return new IdpServiceBlockingStub(channel, callOptions);
    }

    public IdproviderV0.InitEnvConfigResponse initEnvConfig(IdproviderV0.InitEnvConfigRequest request) {
      // Uses the channel and options directly; blockingUnaryCall creates and completes the call
      // inside this method.
      return ClientCalls.blockingUnaryCall(
          getChannel(), getInitEnvConfigMethod(), getCallOptions(), request);
    }

    public IdproviderV0.TokenResponse getIDToken(IdproviderV0.GetIDTokenRequest request) {
      return ClientCalls.blockingUnaryCall(
          getChannel(), getGetIDTokenMethod(), getCallOptions(), request);
    }

    public IdproviderV0.TokenResponse refreshIDToken(IdproviderV0.RefreshIDTokenRequest request) {
      return ClientCalls.blockingUnaryCall(
          getChannel(), getRefreshIDTokenMethod(), getCallOptions(), request);
    }
  }

  /**
   * Future client stub: each call returns a ListenableFuture that completes with the response or
   * fails with the call's status.
   */
  public static final class IdpServiceFutureStub extends AbstractFutureStub<IdpServiceFutureStub> {
    private IdpServiceFutureStub(
        Channel channel, CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Rebuilds the future stub on the same channel when call options change.
     */
    @java.lang.Override
    protected IdpServiceFutureStub build(
        Channel channel, CallOptions callOptions) {
      return new IdpServiceFutureStub(channel, callOptions);
    }

    public ListenableFuture<IdproviderV0.InitEnvConfigResponse> initEnvConfig(
        IdproviderV0.InitEnvConfigRequest request) {
      // A new call is created for each request, so futures from earlier requests are unaffected by
      // later calls.
      return ClientCalls.futureUnaryCall(
          getChannel().newCall(getInitEnvConfigMethod(), getCallOptions()), request);
    }

    public ListenableFuture<IdproviderV0.TokenResponse> getIDToken(
        IdproviderV0.GetIDTokenRequest request) {
      return ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetIDTokenMethod(), getCallOptions()), request);
    }

    public ListenableFuture<IdproviderV0.TokenResponse> refreshIDToken(
        IdproviderV0.RefreshIDTokenRequest request) {
      return ClientCalls.futureUnaryCall(
          getChannel().newCall(getRefreshIDTokenMethod(), getCallOptions()), request);
    }
  }

  /**
   * These ids are used only inside this class; they need to be distinct and to agree between
   * bindService and the switch in invoke.
   */
  private static final int METHODID_INIT_ENV_CONFIG = 0;
  private static final int METHODID_GET_IDTOKEN = 1;
  private static final int METHODID_REFRESH_IDTOKEN = 2;

  /**
   * Adapter that implements all four server call shapes. Only the unary invoke is reached, because
   * bindService registers each method with asyncUnaryCall.
   */
  private static final class MethodHandlers<Req, Resp> implements
      ServerCalls.UnaryMethod<Req, Resp>,
      ServerCalls.ServerStreamingMethod<Req, Resp>,
      ServerCalls.ClientStreamingMethod<Req, Resp>,
      ServerCalls.BidiStreamingMethod<Req, Resp> {
    /**
     * The handlers object that bindService was called on; every dispatched request goes to it.
     */
    private final IdpServiceImplBase serviceImpl;
    private final int methodId;

    MethodHandlers(IdpServiceImplBase serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    /**
     * Routes one unary request by methodId. The unchecked casts match because bindService built
     * each handler with the id that belongs to its descriptor's types.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        // Id 0 goes to initEnvConfig, with an InitEnvConfigResponse observer.
        case METHODID_INIT_ENV_CONFIG:
          serviceImpl.initEnvConfig((IdproviderV0.InitEnvConfigRequest) request,
              (StreamObserver<IdproviderV0.InitEnvConfigResponse>) responseObserver);
          break;
        // Ids 1 and 2 both answer with a TokenResponse; only the request type differs.
        case METHODID_GET_IDTOKEN:
          serviceImpl.getIDToken((IdproviderV0.GetIDTokenRequest) request,
              (StreamObserver<IdproviderV0.TokenResponse>) responseObserver);
          break;
        case METHODID_REFRESH_IDTOKEN:
          serviceImpl.refreshIDToken((IdproviderV0.RefreshIDTokenRequest) request,
              (StreamObserver<IdproviderV0.TokenResponse>) responseObserver);
          break;
        // An id not listed here could only come from a change to bindService that skipped this
        // switch.
        default:
          throw new AssertionError();
      }
    }

    /**
     * Streaming entry point. The service has no streaming methods, so every id reaches the default
     * case and throws.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public StreamObserver<Req> invoke(
        StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Schema supplier shared by the service-level and method-level suppliers. It reads the file
   * descriptor from IdproviderV0 and looks up the service by its short name "IdpService", without
   * the package prefix.
   */
  private static abstract class IdpServiceBaseDescriptorSupplier
      implements ProtoFileDescriptorSupplier, ProtoServiceDescriptorSupplier {
    IdpServiceBaseDescriptorSupplier() {}

    @java.lang.Override
    public Descriptors.FileDescriptor getFileDescriptor() {
      return IdproviderV0.getDescriptor();
    }

    @java.lang.Override
    public Descriptors.ServiceDescriptor getServiceDescriptor() {
      // findServiceByName returns null if the proto file holds no service of that name, and method
      // lookups below would then fail.
      return getFileDescriptor().findServiceByName("IdpService");
    }
  }

  /**
   * Service-level supplier attached in getServiceDescriptor; it adds nothing to the base class.
   */
  private static final class IdpServiceFileDescriptorSupplier
      extends IdpServiceBaseDescriptorSupplier {
    IdpServiceFileDescriptorSupplier() {}
  }

  /**
   * Method-level supplier that keeps the proto method name given when a descriptor is built.
   */
  private static final class IdpServiceMethodDescriptorSupplier
      extends IdpServiceBaseDescriptorSupplier
      implements ProtoMethodDescriptorSupplier {
    private final String methodName;

    IdpServiceMethodDescriptorSupplier(String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public Descriptors.MethodDescriptor getMethodDescriptor() {
      // The lookup runs on every call; nothing is cached here.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * Cached service descriptor, written once under the class lock.
   */
  private static volatile ServiceDescriptor serviceDescriptor;

  /**
   * Builds the service descriptor once, using the same double-checked locking. The three method
   * getters lock the same class object inside this lock, which is fine because Java monitors are
   * reentrant. bindService calls this method, so the first server binding also creates all three
   * method descriptors.
   */
  public static ServiceDescriptor getServiceDescriptor() {
    ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (IdpServiceGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          // Uses the same descriptor instances that the stubs and bindService use, so the client,
          // the server and reflection see identical method definitions.
          serviceDescriptor = result = ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new IdpServiceFileDescriptorSupplier())
              .addMethod(getInitEnvConfigMethod())
              .addMethod(getGetIDTokenMethod())
              .addMethod(getRefreshIDTokenMethod())
              .build();
        }
      }
    }
    return result;
  }
}

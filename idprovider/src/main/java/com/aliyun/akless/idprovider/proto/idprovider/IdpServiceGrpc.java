/*
 * Describes the gRPC service idprovider.IdpService, which has seven unary methods, and provides
 * both its client side and its server side. Each method has a MethodDescriptor that is built
 * lazily and then cached; it joins the full method name, the protobuf request and response
 * marshallers and a schema supplier. getServiceDescriptor gathers the seven descriptors into one
 * ServiceDescriptor. Clients get async, blocking or ListenableFuture stubs, which hand a request
 * to the channel together with the matching descriptor. On the server, IdpServiceImplBase is
 * subclassed and bound through bindService, which wraps the instance in MethodHandlers keyed by
 * the METHODID constants so that an incoming call reaches the overridden method. The eight lazily
 * set fields all use the class monitor as their lock.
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

/**
 * The public API is only the static getters, the stub factories and the nested types; the class is
 * final and has a private constructor, so it holds no instance state.
 */
@GrpcGenerated
public final class IdpServiceGrpc {

  /**
   * Prevents instantiation; callers use the static members directly.
   */
  private IdpServiceGrpc() {}

  /**
   * Fully qualified protobuf service name. It prefixes each full method name, so GetIDToken
   * becomes idprovider.IdpService/GetIDToken, and it also names the ServiceDescriptor. Client and
   * server must agree on it for calls to be routed.
   */
  public static final String SERVICE_NAME = "idprovider.IdpService";

  // Static method descriptors that strictly reflect the proto.
  private static volatile MethodDescriptor<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.InitEnvConfigRequest,
      com.aliyun.akless.idprovider.proto.idprovider.Idprovider.InitEnvConfigResponse> getInitEnvConfigMethod;

  /**
   * Returns the InitEnvConfig descriptor, creating it on first use by double-checked locking on
   * the volatile field. Several threads calling for the first time may all see null, but only the
   * one holding the class lock builds the descriptor. The others re-read the field inside the lock
   * and get that same instance, so later calls return one shared object without locking.
   */
  @RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "InitEnvConfig",
      requestType = com.aliyun.akless.idprovider.proto.idprovider.Idprovider.InitEnvConfigRequest.class,
      responseType = com.aliyun.akless.idprovider.proto.idprovider.Idprovider.InitEnvConfigResponse.class,
      methodType = MethodDescriptor.MethodType.UNARY)
  public static MethodDescriptor<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.InitEnvConfigRequest,
      com.aliyun.akless.idprovider.proto.idprovider.Idprovider.InitEnvConfigResponse> getInitEnvConfigMethod() {
    // Local copy, so that the fast path reads the volatile field once instead of twice.
    MethodDescriptor<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.InitEnvConfigRequest, com.aliyun.akless.idprovider.proto.idprovider.Idprovider.InitEnvConfigResponse> getInitEnvConfigMethod;
    // Fast path: once the field is set, it is returned without entering the lock.
    if ((getInitEnvConfigMethod = IdpServiceGrpc.getInitEnvConfigMethod) == null) {
      // The seven method getters and getServiceDescriptor share this monitor. getServiceDescriptor
      // calls these getters while holding it, and that nesting works because Java monitors are
      // reentrant.
      synchronized (IdpServiceGrpc.class) {
        // Second check inside the lock. Without it, a thread that waited here would build a second
        // descriptor and overwrite the first.
        if ((getInitEnvConfigMethod = IdpServiceGrpc.getInitEnvConfigMethod) == null) {
          // Assigns the field and the local together; the volatile write publishes the fully built
          // descriptor. The marshallers serialize the message and parse replies with the default
          // instance's parser. The supplier lets descriptor tools such as server reflection look
          // up the proto method named InitEnvConfig, so that string must match the proto
          // definition.
          IdpServiceGrpc.getInitEnvConfigMethod = getInitEnvConfigMethod =
              MethodDescriptor.<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.InitEnvConfigRequest, com.aliyun.akless.idprovider.proto.idprovider.Idprovider.InitEnvConfigResponse>newBuilder()
              .setType(MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE_NAME, "InitEnvConfig"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(ProtoUtils.marshaller(
                  com.aliyun.akless.idprovider.proto.idprovider.Idprovider.InitEnvConfigRequest.getDefaultInstance()))
              .setResponseMarshaller(ProtoUtils.marshaller(
                  com.aliyun.akless.idprovider.proto.idprovider.Idprovider.InitEnvConfigResponse.getDefaultInstance()))
              .setSchemaDescriptor(new IdpServiceMethodDescriptorSupplier("InitEnvConfig"))
              .build();
        }
      }
    }
    // Non-null on both paths: either it was read from the cache or it was just built.
    return getInitEnvConfigMethod;
  }

  /**
   * Cache for the GetIDToken descriptor. It is volatile so that a descriptor written under the
   * lock is seen fully built by threads that read it without locking.
   */
  private static volatile MethodDescriptor<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.GetIDTokenRequest,
      com.aliyun.akless.idprovider.proto.idprovider.Idprovider.TokenResponse> getGetIDTokenMethod;

  /**
   * Same lazy pattern as the InitEnvConfig getter, here for GetIDToken. Its reply type,
   * TokenResponse, is shared by five methods: GetIDToken, RefreshIDToken, GetIDTokenOnBehalf,
   * GetIDTokenOnAssumption and GetIDTokenOnAssumptionForEmp. Their request types all differ.
   */
  @RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetIDToken",
      requestType = com.aliyun.akless.idprovider.proto.idprovider.Idprovider.GetIDTokenRequest.class,
      responseType = com.aliyun.akless.idprovider.proto.idprovider.Idprovider.TokenResponse.class,
      methodType = MethodDescriptor.MethodType.UNARY)
  public static MethodDescriptor<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.GetIDTokenRequest,
      com.aliyun.akless.idprovider.proto.idprovider.Idprovider.TokenResponse> getGetIDTokenMethod() {
    MethodDescriptor<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.GetIDTokenRequest, com.aliyun.akless.idprovider.proto.idprovider.Idprovider.TokenResponse> getGetIDTokenMethod;
    // Lock-free return when the descriptor has already been published.
    if ((getGetIDTokenMethod = IdpServiceGrpc.getGetIDTokenMethod) == null) {
      synchronized (IdpServiceGrpc.class) {
        if ((getGetIDTokenMethod = IdpServiceGrpc.getGetIDTokenMethod) == null) {
          // The name given to generateFullMethodName and the one given to the schema supplier must
          // stay identical. If they drift apart, calls route by one name while reflection looks up
          // the other.
          IdpServiceGrpc.getGetIDTokenMethod = getGetIDTokenMethod =
              MethodDescriptor.<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.GetIDTokenRequest, com.aliyun.akless.idprovider.proto.idprovider.Idprovider.TokenResponse>newBuilder()
              .setType(MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE_NAME, "GetIDToken"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(ProtoUtils.marshaller(
                  com.aliyun.akless.idprovider.proto.idprovider.Idprovider.GetIDTokenRequest.getDefaultInstance()))
              .setResponseMarshaller(ProtoUtils.marshaller(
                  com.aliyun.akless.idprovider.proto.idprovider.Idprovider.TokenResponse.getDefaultInstance()))
              .setSchemaDescriptor(new IdpServiceMethodDescriptorSupplier("GetIDToken"))
              .build();
        }
      }
    }
    return getGetIDTokenMethod;
  }

  /**
   * Cache for the RefreshIDToken descriptor; it stays null until its getter first runs.
   */
  private static volatile MethodDescriptor<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.RefreshIDTokenRequest,
      com.aliyun.akless.idprovider.proto.idprovider.Idprovider.TokenResponse> getRefreshIDTokenMethod;

  /**
   * Lazily builds the RefreshIDToken descriptor, which takes a RefreshIDTokenRequest and answers
   * with TokenResponse, and returns the cached one on later calls.
   */
  @RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "RefreshIDToken",
      requestType = com.aliyun.akless.idprovider.proto.idprovider.Idprovider.RefreshIDTokenRequest.class,
      responseType = com.aliyun.akless.idprovider.proto.idprovider.Idprovider.TokenResponse.class,
      methodType = MethodDescriptor.MethodType.UNARY)
  public static MethodDescriptor<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.RefreshIDTokenRequest,
      com.aliyun.akless.idprovider.proto.idprovider.Idprovider.TokenResponse> getRefreshIDTokenMethod() {
    MethodDescriptor<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.RefreshIDTokenRequest, com.aliyun.akless.idprovider.proto.idprovider.Idprovider.TokenResponse> getRefreshIDTokenMethod;
    // If the field is already set, no lock is taken.
    if ((getRefreshIDTokenMethod = IdpServiceGrpc.getRefreshIDTokenMethod) == null) {
      synchronized (IdpServiceGrpc.class) {
        // Re-read under the lock, so a thread that lost the race returns the winner's descriptor.
        if ((getRefreshIDTokenMethod = IdpServiceGrpc.getRefreshIDTokenMethod) == null) {
          IdpServiceGrpc.getRefreshIDTokenMethod = getRefreshIDTokenMethod =
              MethodDescriptor.<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.RefreshIDTokenRequest, com.aliyun.akless.idprovider.proto.idprovider.Idprovider.TokenResponse>newBuilder()
              .setType(MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE_NAME, "RefreshIDToken"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(ProtoUtils.marshaller(
                  com.aliyun.akless.idprovider.proto.idprovider.Idprovider.RefreshIDTokenRequest.getDefaultInstance()))
              .setResponseMarshaller(ProtoUtils.marshaller(
                  com.aliyun.akless.idprovider.proto.idprovider.Idprovider.TokenResponse.getDefaultInstance()))
              .setSchemaDescriptor(new IdpServiceMethodDescriptorSupplier("RefreshIDToken"))
              .build();
        }
      }
    }
    return getRefreshIDTokenMethod;
  }

  /**
   * Cache for the GetIDTokenOnBehalf descriptor, written once under the class lock.
   */
  private static volatile MethodDescriptor<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.GetIDTokenOnBehalfRequest,
      com.aliyun.akless.idprovider.proto.idprovider.Idprovider.TokenResponse> getGetIDTokenOnBehalfMethod;

  /**
   * Lazily builds the GetIDTokenOnBehalf descriptor on the first call and returns the cached one
   * afterwards; its request type is GetIDTokenOnBehalfRequest.
   */
  @RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetIDTokenOnBehalf",
      requestType = com.aliyun.akless.idprovider.proto.idprovider.Idprovider.GetIDTokenOnBehalfRequest.class,
      responseType = com.aliyun.akless.idprovider.proto.idprovider.Idprovider.TokenResponse.class,
      methodType = MethodDescriptor.MethodType.UNARY)
  public static MethodDescriptor<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.GetIDTokenOnBehalfRequest,
      com.aliyun.akless.idprovider.proto.idprovider.Idprovider.TokenResponse> getGetIDTokenOnBehalfMethod() {
    MethodDescriptor<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.GetIDTokenOnBehalfRequest, com.aliyun.akless.idprovider.proto.idprovider.Idprovider.TokenResponse> getGetIDTokenOnBehalfMethod;
    if ((getGetIDTokenOnBehalfMethod = IdpServiceGrpc.getGetIDTokenOnBehalfMethod) == null) {
      synchronized (IdpServiceGrpc.class) {
        if ((getGetIDTokenOnBehalfMethod = IdpServiceGrpc.getGetIDTokenOnBehalfMethod) == null) {
          // setSampledToLocalTracing(true) marks calls to this method for local tracing sampling,
          // as it does for the other six methods.
          IdpServiceGrpc.getGetIDTokenOnBehalfMethod = getGetIDTokenOnBehalfMethod =
              MethodDescriptor.<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.GetIDTokenOnBehalfRequest, com.aliyun.akless.idprovider.proto.idprovider.Idprovider.TokenResponse>newBuilder()
              .setType(MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE_NAME, "GetIDTokenOnBehalf"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(ProtoUtils.marshaller(
                  com.aliyun.akless.idprovider.proto.idprovider.Idprovider.GetIDTokenOnBehalfRequest.getDefaultInstance()))
              .setResponseMarshaller(ProtoUtils.marshaller(
                  com.aliyun.akless.idprovider.proto.idprovider.Idprovider.TokenResponse.getDefaultInstance()))
              .setSchemaDescriptor(new IdpServiceMethodDescriptorSupplier("GetIDTokenOnBehalf"))
              .build();
        }
      }
    }
    return getGetIDTokenOnBehalfMethod;
  }

  /**
   * Cache for the GetIDTokenOnAssumption descriptor.
   */
  private static volatile MethodDescriptor<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.GetIDTokenOnAssumptionRequest,
      com.aliyun.akless.idprovider.proto.idprovider.Idprovider.TokenResponse> getGetIDTokenOnAssumptionMethod;

  /**
   * Lazily builds the GetIDTokenOnAssumption descriptor, which pairs GetIDTokenOnAssumptionRequest
   * with TokenResponse, using the same double-checked locking.
   */
  @RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetIDTokenOnAssumption",
      requestType = com.aliyun.akless.idprovider.proto.idprovider.Idprovider.GetIDTokenOnAssumptionRequest.class,
      responseType = com.aliyun.akless.idprovider.proto.idprovider.Idprovider.TokenResponse.class,
      methodType = MethodDescriptor.MethodType.UNARY)
  public static MethodDescriptor<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.GetIDTokenOnAssumptionRequest,
      com.aliyun.akless.idprovider.proto.idprovider.Idprovider.TokenResponse> getGetIDTokenOnAssumptionMethod() {
    MethodDescriptor<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.GetIDTokenOnAssumptionRequest, com.aliyun.akless.idprovider.proto.idprovider.Idprovider.TokenResponse> getGetIDTokenOnAssumptionMethod;
    if ((getGetIDTokenOnAssumptionMethod = IdpServiceGrpc.getGetIDTokenOnAssumptionMethod) == null) {
      synchronized (IdpServiceGrpc.class) {
        if ((getGetIDTokenOnAssumptionMethod = IdpServiceGrpc.getGetIDTokenOnAssumptionMethod) == null) {
          // The two marshallers fix the wire types. A client and a server that disagree on either
          // message would fail to decode each other's bytes.
          IdpServiceGrpc.getGetIDTokenOnAssumptionMethod = getGetIDTokenOnAssumptionMethod =
              MethodDescriptor.<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.GetIDTokenOnAssumptionRequest, com.aliyun.akless.idprovider.proto.idprovider.Idprovider.TokenResponse>newBuilder()
              .setType(MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE_NAME, "GetIDTokenOnAssumption"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(ProtoUtils.marshaller(
                  com.aliyun.akless.idprovider.proto.idprovider.Idprovider.GetIDTokenOnAssumptionRequest.getDefaultInstance()))
              .setResponseMarshaller(ProtoUtils.marshaller(
                  com.aliyun.akless.idprovider.proto.idprovider.Idprovider.TokenResponse.getDefaultInstance()))
              .setSchemaDescriptor(new IdpServiceMethodDescriptorSupplier("GetIDTokenOnAssumption"))
              .build();
        }
      }
    }
    return getGetIDTokenOnAssumptionMethod;
  }

  /**
   * Cache for the GetIDTokenOnAssumptionForEmp descriptor.
   */
  private static volatile MethodDescriptor<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.GetIDTokenOnAssumptionForEmpRequest,
      com.aliyun.akless.idprovider.proto.idprovider.Idprovider.TokenResponse> getGetIDTokenOnAssumptionForEmpMethod;

  /**
   * Lazily builds the GetIDTokenOnAssumptionForEmp descriptor from its own request type and the
   * shared TokenResponse.
   */
  @RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetIDTokenOnAssumptionForEmp",
      requestType = com.aliyun.akless.idprovider.proto.idprovider.Idprovider.GetIDTokenOnAssumptionForEmpRequest.class,
      responseType = com.aliyun.akless.idprovider.proto.idprovider.Idprovider.TokenResponse.class,
      methodType = MethodDescriptor.MethodType.UNARY)
  public static MethodDescriptor<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.GetIDTokenOnAssumptionForEmpRequest,
      com.aliyun.akless.idprovider.proto.idprovider.Idprovider.TokenResponse> getGetIDTokenOnAssumptionForEmpMethod() {
    MethodDescriptor<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.GetIDTokenOnAssumptionForEmpRequest, com.aliyun.akless.idprovider.proto.idprovider.Idprovider.TokenResponse> getGetIDTokenOnAssumptionForEmpMethod;
    if ((getGetIDTokenOnAssumptionForEmpMethod = IdpServiceGrpc.getGetIDTokenOnAssumptionForEmpMethod) == null) {
      synchronized (IdpServiceGrpc.class) {
        if ((getGetIDTokenOnAssumptionForEmpMethod = IdpServiceGrpc.getGetIDTokenOnAssumptionForEmpMethod) == null) {
          // The schema supplier receives the exact proto method name, so findMethodByName can
          // resolve it later.
          IdpServiceGrpc.getGetIDTokenOnAssumptionForEmpMethod = getGetIDTokenOnAssumptionForEmpMethod =
              MethodDescriptor.<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.GetIDTokenOnAssumptionForEmpRequest, com.aliyun.akless.idprovider.proto.idprovider.Idprovider.TokenResponse>newBuilder()
              .setType(MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE_NAME, "GetIDTokenOnAssumptionForEmp"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(ProtoUtils.marshaller(
                  com.aliyun.akless.idprovider.proto.idprovider.Idprovider.GetIDTokenOnAssumptionForEmpRequest.getDefaultInstance()))
              .setResponseMarshaller(ProtoUtils.marshaller(
                  com.aliyun.akless.idprovider.proto.idprovider.Idprovider.TokenResponse.getDefaultInstance()))
              .setSchemaDescriptor(new IdpServiceMethodDescriptorSupplier("GetIDTokenOnAssumptionForEmp"))
              .build();
        }
      }
    }
    return getGetIDTokenOnAssumptionForEmpMethod;
  }

  /**
   * Cache for the GetCerts descriptor.
   */
  private static volatile MethodDescriptor<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.GetCertsRequest,
      com.aliyun.akless.idprovider.proto.idprovider.Idprovider.CertsResponse> getGetCertsMethod;

  /**
   * Lazily builds the GetCerts descriptor. GetCerts and InitEnvConfig are the two methods whose
   * reply is not TokenResponse.
   */
  @RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetCerts",
      requestType = com.aliyun.akless.idprovider.proto.idprovider.Idprovider.GetCertsRequest.class,
      responseType = com.aliyun.akless.idprovider.proto.idprovider.Idprovider.CertsResponse.class,
      methodType = MethodDescriptor.MethodType.UNARY)
  public static MethodDescriptor<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.GetCertsRequest,
      com.aliyun.akless.idprovider.proto.idprovider.Idprovider.CertsResponse> getGetCertsMethod() {
    MethodDescriptor<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.GetCertsRequest, com.aliyun.akless.idprovider.proto.idprovider.Idprovider.CertsResponse> getGetCertsMethod;
    if ((getGetCertsMethod = IdpServiceGrpc.getGetCertsMethod) == null) {
      synchronized (IdpServiceGrpc.class) {
        if ((getGetCertsMethod = IdpServiceGrpc.getGetCertsMethod) == null) {
          // The response marshaller here parses CertsResponse.
          IdpServiceGrpc.getGetCertsMethod = getGetCertsMethod =
              MethodDescriptor.<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.GetCertsRequest, com.aliyun.akless.idprovider.proto.idprovider.Idprovider.CertsResponse>newBuilder()
              .setType(MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE_NAME, "GetCerts"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(ProtoUtils.marshaller(
                  com.aliyun.akless.idprovider.proto.idprovider.Idprovider.GetCertsRequest.getDefaultInstance()))
              .setResponseMarshaller(ProtoUtils.marshaller(
                  com.aliyun.akless.idprovider.proto.idprovider.Idprovider.CertsResponse.getDefaultInstance()))
              .setSchemaDescriptor(new IdpServiceMethodDescriptorSupplier("GetCerts"))
              .build();
        }
      }
    }
    return getGetCertsMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static IdpServiceStub newStub(Channel channel) {
    // The anonymous factory tells AbstractStub.newStub how to construct this stub type. Because it
    // is nested in this class, it can reach the stub's private constructor.
    AbstractStub.StubFactory<IdpServiceStub> factory =
      new AbstractStub.StubFactory<IdpServiceStub>() {
        // AbstractStub.newStub calls this with the channel and default CallOptions; options such
        // as a deadline are added later through the with-methods, which go through build.
        @java.lang.Override
        public IdpServiceStub newStub(Channel channel, CallOptions callOptions) {
          return new IdpServiceStub(channel, callOptions);
        }
      };
    // Returns a stub bound to the given channel. The stub does not own the channel, so the caller
    // keeps responsibility for shutting the channel down.
    return IdpServiceStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static IdpServiceBlockingStub newBlockingStub(
      Channel channel) {
    // Same factory scheme, producing the blocking stub.
    AbstractStub.StubFactory<IdpServiceBlockingStub> factory =
      new AbstractStub.StubFactory<IdpServiceBlockingStub>() {
        @java.lang.Override
        public IdpServiceBlockingStub newStub(Channel channel, CallOptions callOptions) {
          return new IdpServiceBlockingStub(channel, callOptions);
        }
      };
    // The blocking stub uses the same channel and default options; a deadline can be set with
    // withDeadline or withDeadlineAfter.
    return IdpServiceBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static IdpServiceFutureStub newFutureStub(
      Channel channel) {
    // Same factory scheme, producing the future stub.
    AbstractStub.StubFactory<IdpServiceFutureStub> factory =
      new AbstractStub.StubFactory<IdpServiceFutureStub>() {
        @java.lang.Override
        public IdpServiceFutureStub newStub(Channel channel, CallOptions callOptions) {
          return new IdpServiceFutureStub(channel, callOptions);
        }
      };
    // Returns a stub whose calls yield ListenableFutures.
    return IdpServiceFutureStub.newStub(factory, channel);
  }

  /**
   * Server base class. A subclass overrides the RPC methods it serves and registers the instance;
   * bindService maps each method to its handler. Methods that are not overridden keep the defaults
   * below, which answer the call with an UNIMPLEMENTED status instead of throwing.
   */
  public static abstract class IdpServiceImplBase implements BindableService {

    public void initEnvConfig(com.aliyun.akless.idprovider.proto.idprovider.Idprovider.InitEnvConfigRequest request,
        StreamObserver<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.InitEnvConfigResponse> responseObserver) {
      // Default reply: the client's call ends with status UNIMPLEMENTED and receives no response
      // message.
      ServerCalls.asyncUnimplementedUnaryCall(getInitEnvConfigMethod(), responseObserver);
    }

    public void getIDToken(com.aliyun.akless.idprovider.proto.idprovider.Idprovider.GetIDTokenRequest request,
        StreamObserver<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.TokenResponse> responseObserver) {
      // An override must finish the call on responseObserver, with onNext then onCompleted, or
      // with onError; otherwise the client waits until its deadline, if it set one.
      ServerCalls.asyncUnimplementedUnaryCall(getGetIDTokenMethod(), responseObserver);
    }

    public void refreshIDToken(com.aliyun.akless.idprovider.proto.idprovider.Idprovider.RefreshIDTokenRequest request,
        StreamObserver<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.TokenResponse> responseObserver) {
      ServerCalls.asyncUnimplementedUnaryCall(getRefreshIDTokenMethod(), responseObserver);
    }

    public void getIDTokenOnBehalf(com.aliyun.akless.idprovider.proto.idprovider.Idprovider.GetIDTokenOnBehalfRequest request,
        StreamObserver<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.TokenResponse> responseObserver) {
      ServerCalls.asyncUnimplementedUnaryCall(getGetIDTokenOnBehalfMethod(), responseObserver);
    }

    public void getIDTokenOnAssumption(com.aliyun.akless.idprovider.proto.idprovider.Idprovider.GetIDTokenOnAssumptionRequest request,
        StreamObserver<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.TokenResponse> responseObserver) {
      ServerCalls.asyncUnimplementedUnaryCall(getGetIDTokenOnAssumptionMethod(), responseObserver);
    }

    public void getIDTokenOnAssumptionForEmp(com.aliyun.akless.idprovider.proto.idprovider.Idprovider.GetIDTokenOnAssumptionForEmpRequest request,
        StreamObserver<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.TokenResponse> responseObserver) {
      ServerCalls.asyncUnimplementedUnaryCall(getGetIDTokenOnAssumptionForEmpMethod(), responseObserver);
    }

    public void getCerts(com.aliyun.akless.idprovider.proto.idprovider.Idprovider.GetCertsRequest request,
        StreamObserver<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.CertsResponse> responseObserver) {
      // Default for GetCerts; like the other defaults, it ends the call with UNIMPLEMENTED.
      ServerCalls.asyncUnimplementedUnaryCall(getGetCertsMethod(), responseObserver);
    }

    /**
     * Final, so subclasses cannot change the routing. It builds a ServerServiceDefinition from the
     * shared ServiceDescriptor and attaches, for each of the seven methods, a unary handler whose
     * methodId selects the override to call. The descriptor and the handlers must list the same
     * methods, because the definition builder checks the added methods against the descriptor when
     * build runs.
     */
    @java.lang.Override public final ServerServiceDefinition bindService() {
      // Example: when a GetCerts call arrives, asyncUnaryCall decodes a GetCertsRequest with the
      // descriptor's marshaller, and the MethodHandlers with id 6 then dispatches it to getCerts
      // on this instance.
      return ServerServiceDefinition.builder(getServiceDescriptor())
          .addMethod(
            getInitEnvConfigMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.aliyun.akless.idprovider.proto.idprovider.Idprovider.InitEnvConfigRequest,
                com.aliyun.akless.idprovider.proto.idprovider.Idprovider.InitEnvConfigResponse>(
                  this, METHODID_INIT_ENV_CONFIG)))
          .addMethod(
            getGetIDTokenMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.aliyun.akless.idprovider.proto.idprovider.Idprovider.GetIDTokenRequest,
                com.aliyun.akless.idprovider.proto.idprovider.Idprovider.TokenResponse>(
                  this, METHODID_GET_IDTOKEN)))
          .addMethod(
            getRefreshIDTokenMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.aliyun.akless.idprovider.proto.idprovider.Idprovider.RefreshIDTokenRequest,
                com.aliyun.akless.idprovider.proto.idprovider.Idprovider.TokenResponse>(
                  this, METHODID_REFRESH_IDTOKEN)))
          .addMethod(
            getGetIDTokenOnBehalfMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.aliyun.akless.idprovider.proto.idprovider.Idprovider.GetIDTokenOnBehalfRequest,
                com.aliyun.akless.idprovider.proto.idprovider.Idprovider.TokenResponse>(
                  this, METHODID_GET_IDTOKEN_ON_BEHALF)))
          .addMethod(
            getGetIDTokenOnAssumptionMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.aliyun.akless.idprovider.proto.idprovider.Idprovider.GetIDTokenOnAssumptionRequest,
                com.aliyun.akless.idprovider.proto.idprovider.Idprovider.TokenResponse>(
                  this, METHODID_GET_IDTOKEN_ON_ASSUMPTION)))
          .addMethod(
            getGetIDTokenOnAssumptionForEmpMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.aliyun.akless.idprovider.proto.idprovider.Idprovider.GetIDTokenOnAssumptionForEmpRequest,
                com.aliyun.akless.idprovider.proto.idprovider.Idprovider.TokenResponse>(
                  this, METHODID_GET_IDTOKEN_ON_ASSUMPTION_FOR_EMP)))
          .addMethod(
            getGetCertsMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.aliyun.akless.idprovider.proto.idprovider.Idprovider.GetCertsRequest,
                com.aliyun.akless.idprovider.proto.idprovider.Idprovider.CertsResponse>(
                  this, METHODID_GET_CERTS)))
          .build();
    }
  }

  /**
   * Async client stub: each call returns at once, and the outcome reaches the given
   * StreamObserver, either a response followed by onCompleted on success or onError on failure.
   */
  public static final class IdpServiceStub extends AbstractAsyncStub<IdpServiceStub> {
    /**
     * Private, so instances come from newStub or from build when a stub is copied.
     */
    private IdpServiceStub(
        Channel channel, CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * AbstractStub calls build to make a copy with changed options, for example through
     * withDeadline, so the copy keeps this stub type.
     */
    @java.lang.Override
    protected IdpServiceStub build(
        Channel channel, CallOptions callOptions) {
      return new IdpServiceStub(channel, callOptions);
    }

    public void initEnvConfig(com.aliyun.akless.idprovider.proto.idprovider.Idprovider.InitEnvConfigRequest request,
        StreamObserver<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.InitEnvConfigResponse> responseObserver) {
      // Creates a new ClientCall from the channel and the stub's current options, then sends the
      // single request and half-closes; the method returns without waiting for the reply.
      ClientCalls.asyncUnaryCall(
          getChannel().newCall(getInitEnvConfigMethod(), getCallOptions()), request, responseObserver);
    }

    public void getIDToken(com.aliyun.akless.idprovider.proto.idprovider.Idprovider.GetIDTokenRequest request,
        StreamObserver<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.TokenResponse> responseObserver) {
      // Same as initEnvConfig, but for GetIDToken; the observer receives a TokenResponse.
      ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetIDTokenMethod(), getCallOptions()), request, responseObserver);
    }

    public void refreshIDToken(com.aliyun.akless.idprovider.proto.idprovider.Idprovider.RefreshIDTokenRequest request,
        StreamObserver<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.TokenResponse> responseObserver) {
      ClientCalls.asyncUnaryCall(
          getChannel().newCall(getRefreshIDTokenMethod(), getCallOptions()), request, responseObserver);
    }

    public void getIDTokenOnBehalf(com.aliyun.akless.idprovider.proto.idprovider.Idprovider.GetIDTokenOnBehalfRequest request,
        StreamObserver<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.TokenResponse> responseObserver) {
      ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetIDTokenOnBehalfMethod(), getCallOptions()), request, responseObserver);
    }

    public void getIDTokenOnAssumption(com.aliyun.akless.idprovider.proto.idprovider.Idprovider.GetIDTokenOnAssumptionRequest request,
        StreamObserver<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.TokenResponse> responseObserver) {
      ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetIDTokenOnAssumptionMethod(), getCallOptions()), request, responseObserver);
    }

    public void getIDTokenOnAssumptionForEmp(com.aliyun.akless.idprovider.proto.idprovider.Idprovider.GetIDTokenOnAssumptionForEmpRequest request,
        StreamObserver<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.TokenResponse> responseObserver) {
      ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetIDTokenOnAssumptionForEmpMethod(), getCallOptions()), request, responseObserver);
    }

    public void getCerts(com.aliyun.akless.idprovider.proto.idprovider.Idprovider.GetCertsRequest request,
        StreamObserver<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.CertsResponse> responseObserver) {
      // The observer receives a CertsResponse, or an error carrying the server's status.
      ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetCertsMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * Blocking client stub: each method waits for the reply and returns it. On a non-OK status, the
   * call throws StatusRuntimeException instead of returning.
   */
  public static final class IdpServiceBlockingStub extends AbstractBlockingStub<IdpServiceBlockingStub> {
    private IdpServiceBlockingStub(
        Channel channel, CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected IdpServiceBlockingStub build(
        Channel channel, CallOptions callOptions) {
      // Copies keep the blocking behaviour with the new CallOptions.
      return new IdpServiceBlockingStub(channel, callOptions);
    }

    public com.aliyun.akless.idprovider.proto.idprovider.Idprovider.InitEnvConfigResponse initEnvConfig(com.aliyun.akless.idprovider.proto.idprovider.Idprovider.InitEnvConfigRequest request) {
      // blockingUnaryCall runs the call and blocks the calling thread until the response or an
      // error arrives; the deadline in the call options, if any, bounds the wait.
      return ClientCalls.blockingUnaryCall(
          getChannel(), getInitEnvConfigMethod(), getCallOptions(), request);
    }

    public com.aliyun.akless.idprovider.proto.idprovider.Idprovider.TokenResponse getIDToken(com.aliyun.akless.idprovider.proto.idprovider.Idprovider.GetIDTokenRequest request) {
      // Returns the TokenResponse, or throws StatusRuntimeException carrying the failing status.
      return ClientCalls.blockingUnaryCall(
          getChannel(), getGetIDTokenMethod(), getCallOptions(), request);
    }

    public com.aliyun.akless.idprovider.proto.idprovider.Idprovider.TokenResponse refreshIDToken(com.aliyun.akless.idprovider.proto.idprovider.Idprovider.RefreshIDTokenRequest request) {
      return ClientCalls.blockingUnaryCall(
          getChannel(), getRefreshIDTokenMethod(), getCallOptions(), request);
    }

    public com.aliyun.akless.idprovider.proto.idprovider.Idprovider.TokenResponse getIDTokenOnBehalf(com.aliyun.akless.idprovider.proto.idprovider.Idprovider.GetIDTokenOnBehalfRequest request) {
      return ClientCalls.blockingUnaryCall(
          getChannel(), getGetIDTokenOnBehalfMethod(), getCallOptions(), request);
    }

    public com.aliyun.akless.idprovider.proto.idprovider.Idprovider.TokenResponse getIDTokenOnAssumption(com.aliyun.akless.idprovider.proto.idprovider.Idprovider.GetIDTokenOnAssumptionRequest request) {
      return ClientCalls.blockingUnaryCall(
          getChannel(), getGetIDTokenOnAssumptionMethod(), getCallOptions(), request);
    }

    public com.aliyun.akless.idprovider.proto.idprovider.Idprovider.TokenResponse getIDTokenOnAssumptionForEmp(com.aliyun.akless.idprovider.proto.idprovider.Idprovider.GetIDTokenOnAssumptionForEmpRequest request) {
      return ClientCalls.blockingUnaryCall(
          getChannel(), getGetIDTokenOnAssumptionForEmpMethod(), getCallOptions(), request);
    }

    public com.aliyun.akless.idprovider.proto.idprovider.Idprovider.CertsResponse getCerts(com.aliyun.akless.idprovider.proto.idprovider.Idprovider.GetCertsRequest request) {
      // Blocks in the same way for GetCerts and returns its CertsResponse.
      return ClientCalls.blockingUnaryCall(
          getChannel(), getGetCertsMethod(), getCallOptions(), request);
    }
  }

  /**
   * Future client stub: each method returns a ListenableFuture that completes with the reply or
   * fails with the call's error status; cancelling the future cancels the call.
   */
  public static final class IdpServiceFutureStub extends AbstractFutureStub<IdpServiceFutureStub> {
    private IdpServiceFutureStub(
        Channel channel, CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected IdpServiceFutureStub build(
        Channel channel, CallOptions callOptions) {
      // Copies keep the future style with the new CallOptions.
      return new IdpServiceFutureStub(channel, callOptions);
    }

    public ListenableFuture<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.InitEnvConfigResponse> initEnvConfig(
        com.aliyun.akless.idprovider.proto.idprovider.Idprovider.InitEnvConfigRequest request) {
      // Starts the call right away, before the caller attaches any listener to the returned
      // future.
      return ClientCalls.futureUnaryCall(
          getChannel().newCall(getInitEnvConfigMethod(), getCallOptions()), request);
    }

    public ListenableFuture<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.TokenResponse> getIDToken(
        com.aliyun.akless.idprovider.proto.idprovider.Idprovider.GetIDTokenRequest request) {
      // The future completes with the TokenResponse for GetIDToken.
      return ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetIDTokenMethod(), getCallOptions()), request);
    }

    public ListenableFuture<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.TokenResponse> refreshIDToken(
        com.aliyun.akless.idprovider.proto.idprovider.Idprovider.RefreshIDTokenRequest request) {
      return ClientCalls.futureUnaryCall(
          getChannel().newCall(getRefreshIDTokenMethod(), getCallOptions()), request);
    }

    public ListenableFuture<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.TokenResponse> getIDTokenOnBehalf(
        com.aliyun.akless.idprovider.proto.idprovider.Idprovider.GetIDTokenOnBehalfRequest request) {
      return ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetIDTokenOnBehalfMethod(), getCallOptions()), request);
    }

    public ListenableFuture<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.TokenResponse> getIDTokenOnAssumption(
        com.aliyun.akless.idprovider.proto.idprovider.Idprovider.GetIDTokenOnAssumptionRequest request) {
      return ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetIDTokenOnAssumptionMethod(), getCallOptions()), request);
    }

    public ListenableFuture<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.TokenResponse> getIDTokenOnAssumptionForEmp(
        com.aliyun.akless.idprovider.proto.idprovider.Idprovider.GetIDTokenOnAssumptionForEmpRequest request) {
      return ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetIDTokenOnAssumptionForEmpMethod(), getCallOptions()), request);
    }

    public ListenableFuture<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.CertsResponse> getCerts(
        com.aliyun.akless.idprovider.proto.idprovider.Idprovider.GetCertsRequest request) {
      return ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetCertsMethod(), getCallOptions()), request);
    }
  }

  /**
   * Method ids shared by bindService and the invoke switch. They only need to be distinct and to
   * map to the same method in both places; for example, GET_CERTS = 6 binds getGetCertsMethod and
   * dispatches to getCerts.
   */
  private static final int METHODID_INIT_ENV_CONFIG = 0;
  private static final int METHODID_GET_IDTOKEN = 1;
  private static final int METHODID_REFRESH_IDTOKEN = 2;
  private static final int METHODID_GET_IDTOKEN_ON_BEHALF = 3;
  private static final int METHODID_GET_IDTOKEN_ON_ASSUMPTION = 4;
  private static final int METHODID_GET_IDTOKEN_ON_ASSUMPTION_FOR_EMP = 5;
  private static final int METHODID_GET_CERTS = 6;

  /**
   * Adapter that ServerCalls uses to invoke the service, with one instance per bound method
   * holding the implementation and that method's id. It also implements the three streaming
   * interfaces, but every method bound here is unary, so the streaming entry point has no cases.
   */
  private static final class MethodHandlers<Req, Resp> implements
      ServerCalls.UnaryMethod<Req, Resp>,
      ServerCalls.ServerStreamingMethod<Req, Resp>,
      ServerCalls.ClientStreamingMethod<Req, Resp>,
      ServerCalls.BidiStreamingMethod<Req, Resp> {
    /**
     * The subclass instance passed in from bindService; calls are forwarded to it.
     */
    private final IdpServiceImplBase serviceImpl;
    /**
     * Selects the branch in invoke and is fixed at binding time.
     */
    private final int methodId;

    MethodHandlers(IdpServiceImplBase serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    /**
     * Unary entry point: casts the request and observer to the method's concrete types and calls
     * the override. The casts are unchecked, but they hold because bindService pairs each id with
     * its own descriptor and that descriptor's marshallers.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, StreamObserver<Resp> responseObserver) {
      // Dispatch by id; each case forwards to exactly one service method and then breaks.
      switch (methodId) {
        case METHODID_INIT_ENV_CONFIG:
          serviceImpl.initEnvConfig((com.aliyun.akless.idprovider.proto.idprovider.Idprovider.InitEnvConfigRequest) request,
              (StreamObserver<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.InitEnvConfigResponse>) responseObserver);
          break;
        case METHODID_GET_IDTOKEN:
          serviceImpl.getIDToken((com.aliyun.akless.idprovider.proto.idprovider.Idprovider.GetIDTokenRequest) request,
              (StreamObserver<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.TokenResponse>) responseObserver);
          break;
        case METHODID_REFRESH_IDTOKEN:
          serviceImpl.refreshIDToken((com.aliyun.akless.idprovider.proto.idprovider.Idprovider.RefreshIDTokenRequest) request,
              (StreamObserver<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.TokenResponse>) responseObserver);
          break;
        case METHODID_GET_IDTOKEN_ON_BEHALF:
          serviceImpl.getIDTokenOnBehalf((com.aliyun.akless.idprovider.proto.idprovider.Idprovider.GetIDTokenOnBehalfRequest) request,
              (StreamObserver<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.TokenResponse>) responseObserver);
          break;
        case METHODID_GET_IDTOKEN_ON_ASSUMPTION:
          serviceImpl.getIDTokenOnAssumption((com.aliyun.akless.idprovider.proto.idprovider.Idprovider.GetIDTokenOnAssumptionRequest) request,
              (StreamObserver<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.TokenResponse>) responseObserver);
          break;
        case METHODID_GET_IDTOKEN_ON_ASSUMPTION_FOR_EMP:
          serviceImpl.getIDTokenOnAssumptionForEmp((com.aliyun.akless.idprovider.proto.idprovider.Idprovider.GetIDTokenOnAssumptionForEmpRequest) request,
              (StreamObserver<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.TokenResponse>) responseObserver);
          break;
        case METHODID_GET_CERTS:
          serviceImpl.getCerts((com.aliyun.akless.idprovider.proto.idprovider.Idprovider.GetCertsRequest) request,
              (StreamObserver<com.aliyun.akless.idprovider.proto.idprovider.Idprovider.CertsResponse>) responseObserver);
          break;
        // An id with no case here would mean that binding and dispatch are out of step.
        default:
          throw new AssertionError();
      }
    }

    /**
     * Streaming entry point, reached only through streaming call handlers. No streaming handlers
     * are registered here, so any id falls through to the default.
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
   * Common schema supplier: it resolves the protobuf file descriptor of Idprovider and the
   * IdpService service inside it, for tools that inspect descriptors at run time.
   */
  private static abstract class IdpServiceBaseDescriptorSupplier
      implements ProtoFileDescriptorSupplier, ProtoServiceDescriptorSupplier {
    IdpServiceBaseDescriptorSupplier() {}

    @java.lang.Override
    public Descriptors.FileDescriptor getFileDescriptor() {
      // The file descriptor held by the Idprovider message class.
      return com.aliyun.akless.idprovider.proto.idprovider.Idprovider.getDescriptor();
    }

    @java.lang.Override
    public Descriptors.ServiceDescriptor getServiceDescriptor() {
      // Looks the service up by its short name, IdpService, not by SERVICE_NAME; findServiceByName
      // returns null if the file defines no such service.
      return getFileDescriptor().findServiceByName("IdpService");
    }
  }

  /**
   * Supplier attached to the whole ServiceDescriptor; it adds nothing to the base.
   */
  private static final class IdpServiceFileDescriptorSupplier
      extends IdpServiceBaseDescriptorSupplier {
    IdpServiceFileDescriptorSupplier() {}
  }

  /**
   * Supplier attached to each MethodDescriptor; it also resolves one method by name.
   */
  private static final class IdpServiceMethodDescriptorSupplier
      extends IdpServiceBaseDescriptorSupplier
      implements ProtoMethodDescriptorSupplier {
    /**
     * The proto method name, such as GetIDToken, exactly as passed in by the descriptor getters.
     */
    private final String methodName;

    IdpServiceMethodDescriptorSupplier(String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public Descriptors.MethodDescriptor getMethodDescriptor() {
      // Returns null if the name is not a method of the service, so it must match the proto
      // spelling exactly.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * Cache for the whole-service descriptor; it is built once and shared by bindService and
   * external callers.
   */
  private static volatile ServiceDescriptor serviceDescriptor;

  /**
   * Lazy creation by double-checked locking, like the method getters and under the same class
   * lock.
   */
  public static ServiceDescriptor getServiceDescriptor() {
    // Single volatile read on the fast path.
    ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (IdpServiceGrpc.class) {
        // Re-read inside the lock, so a thread that waited returns the descriptor another thread
        // built.
        result = serviceDescriptor;
        if (result == null) {
          // Collects the seven method descriptors by calling their getters inside this lock, which
          // nests without trouble because the monitor is reentrant. The builder rejects a method
          // whose full name belongs to another service, and it also rejects a repeated name.
          serviceDescriptor = result = ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new IdpServiceFileDescriptorSupplier())
              .addMethod(getInitEnvConfigMethod())
              .addMethod(getGetIDTokenMethod())
              .addMethod(getRefreshIDTokenMethod())
              .addMethod(getGetIDTokenOnBehalfMethod())
              .addMethod(getGetIDTokenOnAssumptionMethod())
              .addMethod(getGetIDTokenOnAssumptionForEmpMethod())
              .addMethod(getGetCertsMethod())
              .build();
        }
      }
    }
    // The same instance is returned on every later call.
    return result;
  }
}

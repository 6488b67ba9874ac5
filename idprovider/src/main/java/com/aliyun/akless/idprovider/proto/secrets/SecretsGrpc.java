/*
 * Defines the client and server plumbing for the gRPC service "secrets.Secrets", which has seven
 * unary calls that exchange protobuf messages from SecretsOuterClass. A MethodDescriptor for each
 * call is built lazily and cached in a volatile static field. The client stubs, the server binding
 * and the service descriptor all fetch descriptors through the same getters, so each call has one
 * shared descriptor instance. A client picks an async, blocking or ListenableFuture stub over a
 * Channel, and every stub method opens a new call with that stub's CallOptions. A server
 * subclasses SecretsImplBase, and its bindService routes each incoming call through
 * MethodHandlers, which switches on an integer id to reach the overridden method.
 */
package com.aliyun.akless.idprovider.proto.secrets;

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
 * Static holder for the service name, the descriptors and the stub factories; the class is final
 * and its only constructor is private, so it is used only through its static members and nested
 * types.
 */
@GrpcGenerated
public final class SecretsGrpc {

  private SecretsGrpc() {}

  /**
   * Joined with a method name and a '/' to form each full method name, for example
   * "secrets.Secrets/GetCerts"; client and server must agree on this exact string or calls are
   * routed to nothing.
   */
  public static final java.lang.String SERVICE_NAME = "secrets.Secrets";

  // Static method descriptors that strictly reflect the proto.
  private static volatile MethodDescriptor<SecretsOuterClass.VersionRequest,
      SecretsOuterClass.VersionResponse> getVersionMethod;

  /**
   * The annotation repeats the full name, message types and UNARY kind that the builder below
   * sets, so the same facts can be read from the method without running it.
   */
  @RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "Version",
      requestType = SecretsOuterClass.VersionRequest.class,
      responseType = SecretsOuterClass.VersionResponse.class,
      methodType = MethodDescriptor.MethodType.UNARY)
  public static MethodDescriptor<SecretsOuterClass.VersionRequest,
      SecretsOuterClass.VersionResponse> getVersionMethod() {
    // The volatile field is read once into this local; the fast path then costs a single volatile
    // read, and the value returned is the same one that was tested for null.
    MethodDescriptor<SecretsOuterClass.VersionRequest, SecretsOuterClass.VersionResponse> getVersionMethod;
    // First test without the lock; once the descriptor exists, every later call returns here
    // without synchronizing.
    if ((getVersionMethod = SecretsGrpc.getVersionMethod) == null) {
      // All descriptor getters and getServiceDescriptor lock on the same class object, so
      // construction of any of them is serialized.
      synchronized (SecretsGrpc.class) {
        // Re-checked under the lock because another thread may have built and published the
        // descriptor while this one waited; without the second test two different descriptor
        // objects could be handed out.
        if ((getVersionMethod = SecretsGrpc.getVersionMethod) == null) {
          // The descriptor is fully built before it is stored, and the field is volatile, so a
          // thread that sees a non-null value also sees a complete object. The marshallers are
          // derived from the default message instances and turn messages into bytes and back. The
          // supplier's method name "Version" must match the proto method name exactly, because it
          // is resolved by name only when the schema is asked for.
          SecretsGrpc.getVersionMethod = getVersionMethod =
              MethodDescriptor.<SecretsOuterClass.VersionRequest, SecretsOuterClass.VersionResponse>newBuilder()
              .setType(MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE_NAME, "Version"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(ProtoUtils.marshaller(
                  SecretsOuterClass.VersionRequest.getDefaultInstance()))
              .setResponseMarshaller(ProtoUtils.marshaller(
                  SecretsOuterClass.VersionResponse.getDefaultInstance()))
              .setSchemaDescriptor(new SecretsMethodDescriptorSupplier("Version"))
              .build();
        }
      }
    }
    // Returns either the cached descriptor or the one just built; the result is never null.
    return getVersionMethod;
  }

  private static volatile MethodDescriptor<SecretsOuterClass.GetIDTokenRequest,
      SecretsOuterClass.GetIDTokenResponse> getGetIDTokenMethod;

  @RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetIDToken",
      requestType = SecretsOuterClass.GetIDTokenRequest.class,
      responseType = SecretsOuterClass.GetIDTokenResponse.class,
      methodType = MethodDescriptor.MethodType.UNARY)
  public static MethodDescriptor<SecretsOuterClass.GetIDTokenRequest,
      SecretsOuterClass.GetIDTokenResponse> getGetIDTokenMethod() {
    // Same lazily locked construction as getVersionMethod, keyed to the GetIDToken call and its
    // own field.
    MethodDescriptor<SecretsOuterClass.GetIDTokenRequest, SecretsOuterClass.GetIDTokenResponse> getGetIDTokenMethod;
    if ((getGetIDTokenMethod = SecretsGrpc.getGetIDTokenMethod) == null) {
      synchronized (SecretsGrpc.class) {
        if ((getGetIDTokenMethod = SecretsGrpc.getGetIDTokenMethod) == null) {
          // GetIDTokenResponse is the reply type here and for the OnBehalf, OnAssumption and
          // OnAssumptionForEmp calls, so those four calls decode replies with the same message
          // type.
          SecretsGrpc.getGetIDTokenMethod = getGetIDTokenMethod =
              MethodDescriptor.<SecretsOuterClass.GetIDTokenRequest, SecretsOuterClass.GetIDTokenResponse>newBuilder()
              .setType(MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE_NAME, "GetIDToken"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(ProtoUtils.marshaller(
                  SecretsOuterClass.GetIDTokenRequest.getDefaultInstance()))
              .setResponseMarshaller(ProtoUtils.marshaller(
                  SecretsOuterClass.GetIDTokenResponse.getDefaultInstance()))
              .setSchemaDescriptor(new SecretsMethodDescriptorSupplier("GetIDToken"))
              .build();
        }
      }
    }
    return getGetIDTokenMethod;
  }

  private static volatile MethodDescriptor<SecretsOuterClass.GetIDTokenOnBehalfRequest,
      SecretsOuterClass.GetIDTokenResponse> getGetIDTokenOnBehalfMethod;

  @RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetIDTokenOnBehalf",
      requestType = SecretsOuterClass.GetIDTokenOnBehalfRequest.class,
      responseType = SecretsOuterClass.GetIDTokenResponse.class,
      methodType = MethodDescriptor.MethodType.UNARY)
  public static MethodDescriptor<SecretsOuterClass.GetIDTokenOnBehalfRequest,
      SecretsOuterClass.GetIDTokenResponse> getGetIDTokenOnBehalfMethod() {
    // Same pattern; only the request type differs from GetIDToken, while the response marshaller
    // is built for GetIDTokenResponse again.
    MethodDescriptor<SecretsOuterClass.GetIDTokenOnBehalfRequest, SecretsOuterClass.GetIDTokenResponse> getGetIDTokenOnBehalfMethod;
    if ((getGetIDTokenOnBehalfMethod = SecretsGrpc.getGetIDTokenOnBehalfMethod) == null) {
      synchronized (SecretsGrpc.class) {
        if ((getGetIDTokenOnBehalfMethod = SecretsGrpc.getGetIDTokenOnBehalfMethod) == null) {
          // Each descriptor gets its own marshaller objects; two calls that share
          // GetIDTokenResponse do not share a marshaller instance.
          SecretsGrpc.getGetIDTokenOnBehalfMethod = getGetIDTokenOnBehalfMethod =
              MethodDescriptor.<SecretsOuterClass.GetIDTokenOnBehalfRequest, SecretsOuterClass.GetIDTokenResponse>newBuilder()
              .setType(MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE_NAME, "GetIDTokenOnBehalf"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(ProtoUtils.marshaller(
                  SecretsOuterClass.GetIDTokenOnBehalfRequest.getDefaultInstance()))
              .setResponseMarshaller(ProtoUtils.marshaller(
                  SecretsOuterClass.GetIDTokenResponse.getDefaultInstance()))
              .setSchemaDescriptor(new SecretsMethodDescriptorSupplier("GetIDTokenOnBehalf"))
              .build();
        }
      }
    }
    return getGetIDTokenOnBehalfMethod;
  }

  private static volatile MethodDescriptor<SecretsOuterClass.GetIDTokenOnAssumptionRequest,
      SecretsOuterClass.GetIDTokenResponse> getGetIDTokenOnAssumptionMethod;

  @RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetIDTokenOnAssumption",
      requestType = SecretsOuterClass.GetIDTokenOnAssumptionRequest.class,
      responseType = SecretsOuterClass.GetIDTokenResponse.class,
      methodType = MethodDescriptor.MethodType.UNARY)
  public static MethodDescriptor<SecretsOuterClass.GetIDTokenOnAssumptionRequest,
      SecretsOuterClass.GetIDTokenResponse> getGetIDTokenOnAssumptionMethod() {
    // Same pattern for GetIDTokenOnAssumption, cached in its own volatile field.
    MethodDescriptor<SecretsOuterClass.GetIDTokenOnAssumptionRequest, SecretsOuterClass.GetIDTokenResponse> getGetIDTokenOnAssumptionMethod;
    if ((getGetIDTokenOnAssumptionMethod = SecretsGrpc.getGetIDTokenOnAssumptionMethod) == null) {
      synchronized (SecretsGrpc.class) {
        if ((getGetIDTokenOnAssumptionMethod = SecretsGrpc.getGetIDTokenOnAssumptionMethod) == null) {
          // The string in generateFullMethodName and in the supplier must be the same,
          // "GetIDTokenOnAssumption", or the wire name and the schema lookup would point at
          // different methods.
          SecretsGrpc.getGetIDTokenOnAssumptionMethod = getGetIDTokenOnAssumptionMethod =
              MethodDescriptor.<SecretsOuterClass.GetIDTokenOnAssumptionRequest, SecretsOuterClass.GetIDTokenResponse>newBuilder()
              .setType(MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE_NAME, "GetIDTokenOnAssumption"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(ProtoUtils.marshaller(
                  SecretsOuterClass.GetIDTokenOnAssumptionRequest.getDefaultInstance()))
              .setResponseMarshaller(ProtoUtils.marshaller(
                  SecretsOuterClass.GetIDTokenResponse.getDefaultInstance()))
              .setSchemaDescriptor(new SecretsMethodDescriptorSupplier("GetIDTokenOnAssumption"))
              .build();
        }
      }
    }
    return getGetIDTokenOnAssumptionMethod;
  }

  private static volatile MethodDescriptor<SecretsOuterClass.GetIDTokenOnAssumptionForEmpRequest,
      SecretsOuterClass.GetIDTokenResponse> getGetIDTokenOnAssumptionForEmpMethod;

  @RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetIDTokenOnAssumptionForEmp",
      requestType = SecretsOuterClass.GetIDTokenOnAssumptionForEmpRequest.class,
      responseType = SecretsOuterClass.GetIDTokenResponse.class,
      methodType = MethodDescriptor.MethodType.UNARY)
  public static MethodDescriptor<SecretsOuterClass.GetIDTokenOnAssumptionForEmpRequest,
      SecretsOuterClass.GetIDTokenResponse> getGetIDTokenOnAssumptionForEmpMethod() {
    // Same pattern for GetIDTokenOnAssumptionForEmp, again answered with GetIDTokenResponse.
    MethodDescriptor<SecretsOuterClass.GetIDTokenOnAssumptionForEmpRequest, SecretsOuterClass.GetIDTokenResponse> getGetIDTokenOnAssumptionForEmpMethod;
    if ((getGetIDTokenOnAssumptionForEmpMethod = SecretsGrpc.getGetIDTokenOnAssumptionForEmpMethod) == null) {
      synchronized (SecretsGrpc.class) {
        if ((getGetIDTokenOnAssumptionForEmpMethod = SecretsGrpc.getGetIDTokenOnAssumptionForEmpMethod) == null) {
          SecretsGrpc.getGetIDTokenOnAssumptionForEmpMethod = getGetIDTokenOnAssumptionForEmpMethod =
              MethodDescriptor.<SecretsOuterClass.GetIDTokenOnAssumptionForEmpRequest, SecretsOuterClass.GetIDTokenResponse>newBuilder()
              .setType(MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE_NAME, "GetIDTokenOnAssumptionForEmp"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(ProtoUtils.marshaller(
                  SecretsOuterClass.GetIDTokenOnAssumptionForEmpRequest.getDefaultInstance()))
              .setResponseMarshaller(ProtoUtils.marshaller(
                  SecretsOuterClass.GetIDTokenResponse.getDefaultInstance()))
              .setSchemaDescriptor(new SecretsMethodDescriptorSupplier("GetIDTokenOnAssumptionForEmp"))
              .build();
        }
      }
    }
    return getGetIDTokenOnAssumptionForEmpMethod;
  }

  private static volatile MethodDescriptor<SecretsOuterClass.GetAppMetaInfoRequest,
      SecretsOuterClass.GetAppMetaInfoResponse> getGetAppMetaInfoMethod;

  @RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetAppMetaInfo",
      requestType = SecretsOuterClass.GetAppMetaInfoRequest.class,
      responseType = SecretsOuterClass.GetAppMetaInfoResponse.class,
      methodType = MethodDescriptor.MethodType.UNARY)
  public static MethodDescriptor<SecretsOuterClass.GetAppMetaInfoRequest,
      SecretsOuterClass.GetAppMetaInfoResponse> getGetAppMetaInfoMethod() {
    // Same pattern for GetAppMetaInfo, which has its own request and response message types.
    MethodDescriptor<SecretsOuterClass.GetAppMetaInfoRequest, SecretsOuterClass.GetAppMetaInfoResponse> getGetAppMetaInfoMethod;
    if ((getGetAppMetaInfoMethod = SecretsGrpc.getGetAppMetaInfoMethod) == null) {
      synchronized (SecretsGrpc.class) {
        if ((getGetAppMetaInfoMethod = SecretsGrpc.getGetAppMetaInfoMethod) == null) {
          SecretsGrpc.getGetAppMetaInfoMethod = getGetAppMetaInfoMethod =
              MethodDescriptor.<SecretsOuterClass.GetAppMetaInfoRequest, SecretsOuterClass.GetAppMetaInfoResponse>newBuilder()
              .setType(MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE_NAME, "GetAppMetaInfo"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(ProtoUtils.marshaller(
                  SecretsOuterClass.GetAppMetaInfoRequest.getDefaultInstance()))
              .setResponseMarshaller(ProtoUtils.marshaller(
                  SecretsOuterClass.GetAppMetaInfoResponse.getDefaultInstance()))
              .setSchemaDescriptor(new SecretsMethodDescriptorSupplier("GetAppMetaInfo"))
              .build();
        }
      }
    }
    return getGetAppMetaInfoMethod;
  }

  private static volatile MethodDescriptor<SecretsOuterClass.GetCertsRequest,
      SecretsOuterClass.GetCertsResponse> getGetCertsMethod;

  @RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetCerts",
      requestType = SecretsOuterClass.GetCertsRequest.class,
      responseType = SecretsOuterClass.GetCertsResponse.class,
      methodType = MethodDescriptor.MethodType.UNARY)
  public static MethodDescriptor<SecretsOuterClass.GetCertsRequest,
      SecretsOuterClass.GetCertsResponse> getGetCertsMethod() {
    // Same pattern for GetCerts, the last of the seven calls and the last one added to the service
    // descriptor.
    MethodDescriptor<SecretsOuterClass.GetCertsRequest, SecretsOuterClass.GetCertsResponse> getGetCertsMethod;
    if ((getGetCertsMethod = SecretsGrpc.getGetCertsMethod) == null) {
      synchronized (SecretsGrpc.class) {
        if ((getGetCertsMethod = SecretsGrpc.getGetCertsMethod) == null) {
          SecretsGrpc.getGetCertsMethod = getGetCertsMethod =
              MethodDescriptor.<SecretsOuterClass.GetCertsRequest, SecretsOuterClass.GetCertsResponse>newBuilder()
              .setType(MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE_NAME, "GetCerts"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(ProtoUtils.marshaller(
                  SecretsOuterClass.GetCertsRequest.getDefaultInstance()))
              .setResponseMarshaller(ProtoUtils.marshaller(
                  SecretsOuterClass.GetCertsResponse.getDefaultInstance()))
              .setSchemaDescriptor(new SecretsMethodDescriptorSupplier("GetCerts"))
              .build();
        }
      }
    }
    return getGetCertsMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static SecretsStub newStub(Channel channel) {
    // The anonymous factory tells AbstractStub how to build a SecretsStub from a channel and
    // options; AbstractStub.newStub supplies default call options, and later option changes go
    // through the stub's build method instead.
    AbstractStub.StubFactory<SecretsStub> factory =
      new AbstractStub.StubFactory<SecretsStub>() {
        @java.lang.Override
        public SecretsStub newStub(Channel channel, CallOptions callOptions) {
          return new SecretsStub(channel, callOptions);
        }
      };
    // Only the channel is fixed here; deadlines, credentials and similar settings are attached
    // later to copies of the stub and leave this one unchanged.
    return SecretsStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports all types of calls on the service
   */
  public static SecretsBlockingStub newBlockingStub(
      Channel channel) {
    // Same factory arrangement as newStub, producing a stub whose calls block the calling thread
    // until the reply or an error arrives.
    AbstractStub.StubFactory<SecretsBlockingStub> factory =
      new AbstractStub.StubFactory<SecretsBlockingStub>() {
        @java.lang.Override
        public SecretsBlockingStub newStub(Channel channel, CallOptions callOptions) {
          return new SecretsBlockingStub(channel, callOptions);
        }
      };
    return SecretsBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static SecretsFutureStub newFutureStub(
      Channel channel) {
    // Same factory arrangement, producing a stub whose calls return a ListenableFuture at once.
    AbstractStub.StubFactory<SecretsFutureStub> factory =
      new AbstractStub.StubFactory<SecretsFutureStub>() {
        @java.lang.Override
        public SecretsFutureStub newStub(Channel channel, CallOptions callOptions) {
          return new SecretsFutureStub(channel, callOptions);
        }
      };
    return SecretsFutureStub.newStub(factory, channel);
  }

  /**
   * Server-side base class: each default method replies to the caller with gRPC status
   * UNIMPLEMENTED, so a subclass overrides only the calls it serves and every other call fails
   * cleanly instead of hanging.
   */
  public static abstract class SecretsImplBase implements BindableService {

    public void version(SecretsOuterClass.VersionRequest request,
        StreamObserver<SecretsOuterClass.VersionResponse> responseObserver) {
      // The descriptor is passed so that the error reports which full method name is not
      // implemented.
      ServerCalls.asyncUnimplementedUnaryCall(getVersionMethod(), responseObserver);
    }

    public void getIDToken(SecretsOuterClass.GetIDTokenRequest request,
        StreamObserver<SecretsOuterClass.GetIDTokenResponse> responseObserver) {
      ServerCalls.asyncUnimplementedUnaryCall(getGetIDTokenMethod(), responseObserver);
    }

    public void getIDTokenOnBehalf(SecretsOuterClass.GetIDTokenOnBehalfRequest request,
        StreamObserver<SecretsOuterClass.GetIDTokenResponse> responseObserver) {
      ServerCalls.asyncUnimplementedUnaryCall(getGetIDTokenOnBehalfMethod(), responseObserver);
    }

    public void getIDTokenOnAssumption(SecretsOuterClass.GetIDTokenOnAssumptionRequest request,
        StreamObserver<SecretsOuterClass.GetIDTokenResponse> responseObserver) {
      ServerCalls.asyncUnimplementedUnaryCall(getGetIDTokenOnAssumptionMethod(), responseObserver);
    }

    public void getIDTokenOnAssumptionForEmp(SecretsOuterClass.GetIDTokenOnAssumptionForEmpRequest request,
        StreamObserver<SecretsOuterClass.GetIDTokenResponse> responseObserver) {
      ServerCalls.asyncUnimplementedUnaryCall(getGetIDTokenOnAssumptionForEmpMethod(), responseObserver);
    }

    public void getAppMetaInfo(SecretsOuterClass.GetAppMetaInfoRequest request,
        StreamObserver<SecretsOuterClass.GetAppMetaInfoResponse> responseObserver) {
      ServerCalls.asyncUnimplementedUnaryCall(getGetAppMetaInfoMethod(), responseObserver);
    }

    public void getCerts(SecretsOuterClass.GetCertsRequest request,
        StreamObserver<SecretsOuterClass.GetCertsResponse> responseObserver) {
      ServerCalls.asyncUnimplementedUnaryCall(getGetCertsMethod(), responseObserver);
    }

    /**
     * Declared final so every subclass is bound the same way. Each call's descriptor is paired
     * with a MethodHandlers that holds this instance and the id of that call. The descriptor and
     * the id in each pair must name the same call; a mismatch would hand a request to the wrong
     * method and fail on the unchecked casts inside MethodHandlers. The service descriptor passed
     * to the builder lists these same seven descriptors.
     */
    @java.lang.Override public final ServerServiceDefinition bindService() {
      return ServerServiceDefinition.builder(getServiceDescriptor())
          .addMethod(
            getVersionMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                SecretsOuterClass.VersionRequest,
                SecretsOuterClass.VersionResponse>(
                  this, METHODID_VERSION)))
          .addMethod(
            getGetIDTokenMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                SecretsOuterClass.GetIDTokenRequest,
                SecretsOuterClass.GetIDTokenResponse>(
                  this, METHODID_GET_IDTOKEN)))
          .addMethod(
            getGetIDTokenOnBehalfMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                SecretsOuterClass.GetIDTokenOnBehalfRequest,
                SecretsOuterClass.GetIDTokenResponse>(
                  this, METHODID_GET_IDTOKEN_ON_BEHALF)))
          .addMethod(
            getGetIDTokenOnAssumptionMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                SecretsOuterClass.GetIDTokenOnAssumptionRequest,
                SecretsOuterClass.GetIDTokenResponse>(
                  this, METHODID_GET_IDTOKEN_ON_ASSUMPTION)))
          .addMethod(
            getGetIDTokenOnAssumptionForEmpMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                SecretsOuterClass.GetIDTokenOnAssumptionForEmpRequest,
                SecretsOuterClass.GetIDTokenResponse>(
                  this, METHODID_GET_IDTOKEN_ON_ASSUMPTION_FOR_EMP)))
          .addMethod(
            getGetAppMetaInfoMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                SecretsOuterClass.GetAppMetaInfoRequest,
                SecretsOuterClass.GetAppMetaInfoResponse>(
                  this, METHODID_GET_APP_META_INFO)))
          .addMethod(
            getGetCertsMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                SecretsOuterClass.GetCertsRequest,
                SecretsOuterClass.GetCertsResponse>(
                  this, METHODID_GET_CERTS)))
          .build();
    }
  }

  /**
   * Async client stub: each method starts a call and returns at once, and the reply or the failure
   * is delivered later to the given StreamObserver.
   */
  public static final class SecretsStub extends AbstractAsyncStub<SecretsStub> {
    private SecretsStub(
        Channel channel, CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Called by AbstractStub when a with... method needs a copy carrying new CallOptions over the
     * same channel; the original stub keeps its old options.
     */
    @java.lang.Override
    protected SecretsStub build(
        Channel channel, CallOptions callOptions) {
      return new SecretsStub(channel, callOptions);
    }

    public void version(SecretsOuterClass.VersionRequest request,
        StreamObserver<SecretsOuterClass.VersionResponse> responseObserver) {
      // A fresh ClientCall is created on every invocation with this stub's current options, so
      // calls never share call state.
      ClientCalls.asyncUnaryCall(
          getChannel().newCall(getVersionMethod(), getCallOptions()), request, responseObserver);
    }

    public void getIDToken(SecretsOuterClass.GetIDTokenRequest request,
        StreamObserver<SecretsOuterClass.GetIDTokenResponse> responseObserver) {
      ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetIDTokenMethod(), getCallOptions()), request, responseObserver);
    }

    public void getIDTokenOnBehalf(SecretsOuterClass.GetIDTokenOnBehalfRequest request,
        StreamObserver<SecretsOuterClass.GetIDTokenResponse> responseObserver) {
      ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetIDTokenOnBehalfMethod(), getCallOptions()), request, responseObserver);
    }

    public void getIDTokenOnAssumption(SecretsOuterClass.GetIDTokenOnAssumptionRequest request,
        StreamObserver<SecretsOuterClass.GetIDTokenResponse> responseObserver) {
      ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetIDTokenOnAssumptionMethod(), getCallOptions()), request, responseObserver);
    }

    public void getIDTokenOnAssumptionForEmp(SecretsOuterClass.GetIDTokenOnAssumptionForEmpRequest request,
        StreamObserver<SecretsOuterClass.GetIDTokenResponse> responseObserver) {
      ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetIDTokenOnAssumptionForEmpMethod(), getCallOptions()), request, responseObserver);
    }

    public void getAppMetaInfo(SecretsOuterClass.GetAppMetaInfoRequest request,
        StreamObserver<SecretsOuterClass.GetAppMetaInfoResponse> responseObserver) {
      ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetAppMetaInfoMethod(), getCallOptions()), request, responseObserver);
    }

    public void getCerts(SecretsOuterClass.GetCertsRequest request,
        StreamObserver<SecretsOuterClass.GetCertsResponse> responseObserver) {
      ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetCertsMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * Blocking client stub: each method waits on the calling thread and returns the decoded reply; a
   * failed call surfaces as a StatusRuntimeException instead of a return value.
   */
  public static final class SecretsBlockingStub extends AbstractBlockingStub<SecretsBlockingStub> {
    private SecretsBlockingStub(
        Channel channel, CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected SecretsBlockingStub build(
        Channel channel, CallOptions callOptions) {
      return new SecretsBlockingStub(channel, callOptions);
    }

    public SecretsOuterClass.VersionResponse version(SecretsOuterClass.VersionRequest request) {
      // blockingUnaryCall receives the channel itself, not a prepared call, and creates the call
      // internally with the given descriptor and options.
      return ClientCalls.blockingUnaryCall(
          getChannel(), getVersionMethod(), getCallOptions(), request);
    }

    public SecretsOuterClass.GetIDTokenResponse getIDToken(SecretsOuterClass.GetIDTokenRequest request) {
      return ClientCalls.blockingUnaryCall(
          getChannel(), getGetIDTokenMethod(), getCallOptions(), request);
    }

    public SecretsOuterClass.GetIDTokenResponse getIDTokenOnBehalf(SecretsOuterClass.GetIDTokenOnBehalfRequest request) {
      return ClientCalls.blockingUnaryCall(
          getChannel(), getGetIDTokenOnBehalfMethod(), getCallOptions(), request);
    }

    public SecretsOuterClass.GetIDTokenResponse getIDTokenOnAssumption(SecretsOuterClass.GetIDTokenOnAssumptionRequest request) {
      return ClientCalls.blockingUnaryCall(
          getChannel(), getGetIDTokenOnAssumptionMethod(), getCallOptions(), request);
    }

    public SecretsOuterClass.GetIDTokenResponse getIDTokenOnAssumptionForEmp(SecretsOuterClass.GetIDTokenOnAssumptionForEmpRequest request) {
      return ClientCalls.blockingUnaryCall(
          getChannel(), getGetIDTokenOnAssumptionForEmpMethod(), getCallOptions(), request);
    }

    public SecretsOuterClass.GetAppMetaInfoResponse getAppMetaInfo(SecretsOuterClass.GetAppMetaInfoRequest request) {
      return ClientCalls.blockingUnaryCall(
          getChannel(), getGetAppMetaInfoMethod(), getCallOptions(), request);
    }

    public SecretsOuterClass.GetCertsResponse getCerts(SecretsOuterClass.GetCertsRequest request) {
      return ClientCalls.blockingUnaryCall(
          getChannel(), getGetCertsMethod(), getCallOptions(), request);
    }
  }

  /**
   * Future client stub: each method returns a ListenableFuture that completes with the reply, or
   * fails with the call's error status.
   */
  public static final class SecretsFutureStub extends AbstractFutureStub<SecretsFutureStub> {
    private SecretsFutureStub(
        Channel channel, CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected SecretsFutureStub build(
        Channel channel, CallOptions callOptions) {
      return new SecretsFutureStub(channel, callOptions);
    }

    public ListenableFuture<SecretsOuterClass.VersionResponse> version(
        SecretsOuterClass.VersionRequest request) {
      // The call is started as soon as the future is created; cancelling the future cancels the
      // call.
      return ClientCalls.futureUnaryCall(
          getChannel().newCall(getVersionMethod(), getCallOptions()), request);
    }

    public ListenableFuture<SecretsOuterClass.GetIDTokenResponse> getIDToken(
        SecretsOuterClass.GetIDTokenRequest request) {
      return ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetIDTokenMethod(), getCallOptions()), request);
    }

    public ListenableFuture<SecretsOuterClass.GetIDTokenResponse> getIDTokenOnBehalf(
        SecretsOuterClass.GetIDTokenOnBehalfRequest request) {
      return ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetIDTokenOnBehalfMethod(), getCallOptions()), request);
    }

    public ListenableFuture<SecretsOuterClass.GetIDTokenResponse> getIDTokenOnAssumption(
        SecretsOuterClass.GetIDTokenOnAssumptionRequest request) {
      return ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetIDTokenOnAssumptionMethod(), getCallOptions()), request);
    }

    public ListenableFuture<SecretsOuterClass.GetIDTokenResponse> getIDTokenOnAssumptionForEmp(
        SecretsOuterClass.GetIDTokenOnAssumptionForEmpRequest request) {
      return ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetIDTokenOnAssumptionForEmpMethod(), getCallOptions()), request);
    }

    public ListenableFuture<SecretsOuterClass.GetAppMetaInfoResponse> getAppMetaInfo(
        SecretsOuterClass.GetAppMetaInfoRequest request) {
      return ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetAppMetaInfoMethod(), getCallOptions()), request);
    }

    public ListenableFuture<SecretsOuterClass.GetCertsResponse> getCerts(
        SecretsOuterClass.GetCertsRequest request) {
      return ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetCertsMethod(), getCallOptions()), request);
    }
  }

  /**
   * Ids 0 to 6, one per call, used only to pick the branch in MethodHandlers.invoke; each must be
   * unique and match the case list there.
   */
  private static final int METHODID_VERSION = 0;
  private static final int METHODID_GET_IDTOKEN = 1;
  private static final int METHODID_GET_IDTOKEN_ON_BEHALF = 2;
  private static final int METHODID_GET_IDTOKEN_ON_ASSUMPTION = 3;
  private static final int METHODID_GET_IDTOKEN_ON_ASSUMPTION_FOR_EMP = 4;
  private static final int METHODID_GET_APP_META_INFO = 5;
  private static final int METHODID_GET_CERTS = 6;

  /**
   * One adapter class that implements all four server handler interfaces, so a single type can be
   * handed to any ServerCalls factory; here only the unary form has real branches.
   */
  private static final class MethodHandlers<Req, Resp> implements
      ServerCalls.UnaryMethod<Req, Resp>,
      ServerCalls.ServerStreamingMethod<Req, Resp>,
      ServerCalls.ClientStreamingMethod<Req, Resp>,
      ServerCalls.BidiStreamingMethod<Req, Resp> {
    /**
     * The service whose overridden methods receive the decoded requests; shared by all seven
     * handlers created in one bindService call.
     */
    private final SecretsImplBase serviceImpl;
    /**
     * Selects which service method invoke calls; fixed when the handler is constructed.
     */
    private final int methodId;

    MethodHandlers(SecretsImplBase serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    /**
     * The casts are unchecked and rely on bindService having paired this id with the descriptor of
     * the same call; the default branch throws AssertionError for an id outside 0 to 6.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        case METHODID_VERSION:
          serviceImpl.version((SecretsOuterClass.VersionRequest) request,
              (StreamObserver<SecretsOuterClass.VersionResponse>) responseObserver);
          break;
        case METHODID_GET_IDTOKEN:
          serviceImpl.getIDToken((SecretsOuterClass.GetIDTokenRequest) request,
              (StreamObserver<SecretsOuterClass.GetIDTokenResponse>) responseObserver);
          break;
        case METHODID_GET_IDTOKEN_ON_BEHALF:
          serviceImpl.getIDTokenOnBehalf((SecretsOuterClass.GetIDTokenOnBehalfRequest) request,
              (StreamObserver<SecretsOuterClass.GetIDTokenResponse>) responseObserver);
          break;
        case METHODID_GET_IDTOKEN_ON_ASSUMPTION:
          serviceImpl.getIDTokenOnAssumption((SecretsOuterClass.GetIDTokenOnAssumptionRequest) request,
              (StreamObserver<SecretsOuterClass.GetIDTokenResponse>) responseObserver);
          break;
        case METHODID_GET_IDTOKEN_ON_ASSUMPTION_FOR_EMP:
          serviceImpl.getIDTokenOnAssumptionForEmp((SecretsOuterClass.GetIDTokenOnAssumptionForEmpRequest) request,
              (StreamObserver<SecretsOuterClass.GetIDTokenResponse>) responseObserver);
          break;
        case METHODID_GET_APP_META_INFO:
          serviceImpl.getAppMetaInfo((SecretsOuterClass.GetAppMetaInfoRequest) request,
              (StreamObserver<SecretsOuterClass.GetAppMetaInfoResponse>) responseObserver);
          break;
        case METHODID_GET_CERTS:
          serviceImpl.getCerts((SecretsOuterClass.GetCertsRequest) request,
              (StreamObserver<SecretsOuterClass.GetCertsResponse>) responseObserver);
          break;
        default:
          throw new AssertionError();
      }
    }

    /**
     * The streaming form has no cases because all seven calls are unary, so reaching it always
     * throws AssertionError.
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
   * Shared schema lookup: it returns the proto file descriptor from SecretsOuterClass and finds
   * the service by its short name "Secrets", not by SERVICE_NAME, which carries the package
   * prefix.
   */
  private static abstract class SecretsBaseDescriptorSupplier
      implements ProtoFileDescriptorSupplier, ProtoServiceDescriptorSupplier {
    SecretsBaseDescriptorSupplier() {}

    @java.lang.Override
    public Descriptors.FileDescriptor getFileDescriptor() {
      return SecretsOuterClass.getDescriptor();
    }

    @java.lang.Override
    public Descriptors.ServiceDescriptor getServiceDescriptor() {
      // A fresh lookup on every call; findServiceByName returns null if the file has no service of
      // that name.
      return getFileDescriptor().findServiceByName("Secrets");
    }
  }

  /**
   * Attached to the ServiceDescriptor as its schema; it adds nothing to the base lookups.
   */
  private static final class SecretsFileDescriptorSupplier
      extends SecretsBaseDescriptorSupplier {
    SecretsFileDescriptorSupplier() {}
  }

  /**
   * Attached to each MethodDescriptor; it adds lookup of one method by the name given at
   * construction.
   */
  private static final class SecretsMethodDescriptorSupplier
      extends SecretsBaseDescriptorSupplier
      implements ProtoMethodDescriptorSupplier {
    /**
     * The short proto method name, such as "GetCerts", not the full name with the service prefix.
     */
    private final String methodName;

    SecretsMethodDescriptorSupplier(String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public Descriptors.MethodDescriptor getMethodDescriptor() {
      // Resolved through the service lookup each time it is called, with no caching; a name that
      // is not in the service yields null.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * Cached service descriptor, published with the same double-checked locking as the method
   * descriptor fields.
   */
  private static volatile ServiceDescriptor serviceDescriptor;

  /**
   * Builds the descriptor that lists all seven calls. While it holds the class lock it calls the
   * seven method getters, which lock the same class object; Java monitors are reentrant, so this
   * nested locking does not deadlock. The descriptors it adds are the same cached instances used
   * by the stubs and by bindService.
   */
  public static ServiceDescriptor getServiceDescriptor() {
    ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (SecretsGrpc.class) {
        // Re-read under the lock so a descriptor built by another thread while this one waited is
        // reused rather than built a second time.
        result = serviceDescriptor;
        if (result == null) {
          serviceDescriptor = result = ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new SecretsFileDescriptorSupplier())
              .addMethod(getVersionMethod())
              .addMethod(getGetIDTokenMethod())
              .addMethod(getGetIDTokenOnBehalfMethod())
              .addMethod(getGetIDTokenOnAssumptionMethod())
              .addMethod(getGetIDTokenOnAssumptionForEmpMethod())
              .addMethod(getGetAppMetaInfoMethod())
              .addMethod(getGetCertsMethod())
              .build();
        }
      }
    }
    // Returns the local copy, which is non-null on both the fast path and the path that built it.
    return result;
  }
}

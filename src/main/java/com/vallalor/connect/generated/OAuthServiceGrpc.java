/*
 * Defines the gRPC bindings for an OAuth service with five unary calls: initial authorization,
 * access token refresh, required-attribute lookup, access token validation and cancellation. Each
 * call has a lazily built, cached MethodDescriptor that gives the call's full name, its request
 * and response protobuf types, and their marshallers. The client stubs, the server base class and
 * the service descriptor read descriptors only through these getters, so every part shares one
 * instance per call. Clients choose an async, blocking or future stub over a Channel, and each
 * stub method opens a call on that channel with the stub's CallOptions. On the server, a subclass
 * of the base class overrides handlers, and bindService routes each incoming call by an integer id
 * through MethodHandlers to the matching override.
 */
package com.vallalor.connect.generated;

import static io.grpc.MethodDescriptor.generateFullMethodName;
import static io.grpc.stub.ClientCalls.asyncUnaryCall;
import static io.grpc.stub.ClientCalls.blockingUnaryCall;
import static io.grpc.stub.ClientCalls.futureUnaryCall;
import static io.grpc.stub.ServerCalls.asyncUnaryCall;
import static io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall;

public final class OAuthServiceGrpc {

  /**
   * Private so that no one can create an instance; the class is only a holder for static
   * descriptors, stub factories and nested types.
   */
  private OAuthServiceGrpc() {}

  /**
   * This must match the proto package plus the service name.
   */
  public static final String SERVICE_NAME = "tableau.connect.oauthservice.OAuthService";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<OAuthServiceProto.OAuthTokenRequest,
          OAuthServiceProto.OAuthAttrsResponse> getInitialAuthorizationMethod;

  /**
   * The annotation records the same name, types and call kind as the descriptor built below, so a
   * change to one must also be made to the other, or the two will describe different calls.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "InitialAuthorization",
      requestType = OAuthServiceProto.OAuthTokenRequest.class,
      responseType = OAuthServiceProto.OAuthAttrsResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<OAuthServiceProto.OAuthTokenRequest,
      OAuthServiceProto.OAuthAttrsResponse> getInitialAuthorizationMethod() {
    // The volatile field is read into a local once, so the fast path costs a single volatile read
    // and the value returned cannot change between the null check and the return.
    io.grpc.MethodDescriptor<OAuthServiceProto.OAuthTokenRequest, OAuthServiceProto.OAuthAttrsResponse> getInitialAuthorizationMethod;
    if ((getInitialAuthorizationMethod = OAuthServiceGrpc.getInitialAuthorizationMethod) == null) {
      // Double-checked locking: the second check under the class lock stops two threads that both
      // saw null from building two different descriptors, and the volatile field makes the fully
      // built descriptor visible to threads that skip the lock.
      synchronized (OAuthServiceGrpc.class) {
        if ((getInitialAuthorizationMethod = OAuthServiceGrpc.getInitialAuthorizationMethod) == null) {
          // The chained assignment publishes the descriptor to the shared field and keeps it in
          // the local, so the return needs no second field read. The full name comes out as the
          // service name, a slash, then InitialAuthorization. Each marshaller serializes with
          // protobuf and parses with the parser of the default instance it is given.
          OAuthServiceGrpc.getInitialAuthorizationMethod = getInitialAuthorizationMethod =
              io.grpc.MethodDescriptor.<OAuthServiceProto.OAuthTokenRequest, OAuthServiceProto.OAuthAttrsResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  SERVICE_NAME, "InitialAuthorization"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  OAuthServiceProto.OAuthTokenRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  OAuthServiceProto.OAuthAttrsResponse.getDefaultInstance()))
              .setSchemaDescriptor(new OAuthServiceMethodDescriptorSupplier("InitialAuthorization"))
              .build();
        }
      }
    }
    return getInitialAuthorizationMethod;
  }

  /**
   * Cache for the RefreshAccessToken descriptor; it stays null until the first call to its getter
   * and is then shared by the stubs, bindService and getServiceDescriptor.
   */
  private static volatile io.grpc.MethodDescriptor<OAuthServiceProto.RefreshTokenRequest,
          OAuthServiceProto.OAuthAttrsResponse> getRefreshAccessTokenMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "RefreshAccessToken",
      requestType = OAuthServiceProto.RefreshTokenRequest.class,
      responseType = OAuthServiceProto.OAuthAttrsResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<OAuthServiceProto.RefreshTokenRequest,
      OAuthServiceProto.OAuthAttrsResponse> getRefreshAccessTokenMethod() {
    // Same double-checked pattern as the InitialAuthorization getter. Only the name and the
    // request type RefreshTokenRequest differ, and the response type OAuthAttrsResponse is the
    // same, so both calls give their callers the same kind of result.
    io.grpc.MethodDescriptor<OAuthServiceProto.RefreshTokenRequest, OAuthServiceProto.OAuthAttrsResponse> getRefreshAccessTokenMethod;
    if ((getRefreshAccessTokenMethod = OAuthServiceGrpc.getRefreshAccessTokenMethod) == null) {
      synchronized (OAuthServiceGrpc.class) {
        if ((getRefreshAccessTokenMethod = OAuthServiceGrpc.getRefreshAccessTokenMethod) == null) {
          OAuthServiceGrpc.getRefreshAccessTokenMethod = getRefreshAccessTokenMethod =
              io.grpc.MethodDescriptor.<OAuthServiceProto.RefreshTokenRequest, OAuthServiceProto.OAuthAttrsResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  SERVICE_NAME, "RefreshAccessToken"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  OAuthServiceProto.RefreshTokenRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  OAuthServiceProto.OAuthAttrsResponse.getDefaultInstance()))
              .setSchemaDescriptor(new OAuthServiceMethodDescriptorSupplier("RefreshAccessToken"))
              .build();
        }
      }
    }
    return getRefreshAccessTokenMethod;
  }

  /**
   * Cache for the GetRequiredAttributes descriptor; its getter is the only writer, and it writes
   * once, under the class lock.
   */
  private static volatile io.grpc.MethodDescriptor<OAuthServiceProto.GetRequiredAttributesRequest,
          OAuthServiceProto.RequiredAttributesResponse> getGetRequiredAttributesMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetRequiredAttributes",
      requestType = OAuthServiceProto.GetRequiredAttributesRequest.class,
      responseType = OAuthServiceProto.RequiredAttributesResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<OAuthServiceProto.GetRequiredAttributesRequest,
      OAuthServiceProto.RequiredAttributesResponse> getGetRequiredAttributesMethod() {
    // Builds the descriptor for GetRequiredAttributesRequest to RequiredAttributesResponse by the
    // same lazy, locked path; the getter name doubles the word Get because the call itself is
    // named GetRequiredAttributes.
    io.grpc.MethodDescriptor<OAuthServiceProto.GetRequiredAttributesRequest, OAuthServiceProto.RequiredAttributesResponse> getGetRequiredAttributesMethod;
    if ((getGetRequiredAttributesMethod = OAuthServiceGrpc.getGetRequiredAttributesMethod) == null) {
      synchronized (OAuthServiceGrpc.class) {
        if ((getGetRequiredAttributesMethod = OAuthServiceGrpc.getGetRequiredAttributesMethod) == null) {
          OAuthServiceGrpc.getGetRequiredAttributesMethod = getGetRequiredAttributesMethod =
              io.grpc.MethodDescriptor.<OAuthServiceProto.GetRequiredAttributesRequest, OAuthServiceProto.RequiredAttributesResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  SERVICE_NAME, "GetRequiredAttributes"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  OAuthServiceProto.GetRequiredAttributesRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  OAuthServiceProto.RequiredAttributesResponse.getDefaultInstance()))
              .setSchemaDescriptor(new OAuthServiceMethodDescriptorSupplier("GetRequiredAttributes"))
              .build();
        }
      }
    }
    return getGetRequiredAttributesMethod;
  }

  /**
   * Cache for the ValidateAccessToken descriptor, which takes a TokenRequest and answers with a
   * ValidateAccessTokenResponse.
   */
  private static volatile io.grpc.MethodDescriptor<OAuthServiceProto.TokenRequest,
          OAuthServiceProto.ValidateAccessTokenResponse> getValidateAccessTokenMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "ValidateAccessToken",
      requestType = OAuthServiceProto.TokenRequest.class,
      responseType = OAuthServiceProto.ValidateAccessTokenResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<OAuthServiceProto.TokenRequest,
      OAuthServiceProto.ValidateAccessTokenResponse> getValidateAccessTokenMethod() {
    // Same lazy build as the other getters; the name passed to the schema supplier must equal the
    // one passed to generateFullMethodName, or reflection would look up a different method.
    io.grpc.MethodDescriptor<OAuthServiceProto.TokenRequest, OAuthServiceProto.ValidateAccessTokenResponse> getValidateAccessTokenMethod;
    if ((getValidateAccessTokenMethod = OAuthServiceGrpc.getValidateAccessTokenMethod) == null) {
      synchronized (OAuthServiceGrpc.class) {
        if ((getValidateAccessTokenMethod = OAuthServiceGrpc.getValidateAccessTokenMethod) == null) {
          OAuthServiceGrpc.getValidateAccessTokenMethod = getValidateAccessTokenMethod =
              io.grpc.MethodDescriptor.<OAuthServiceProto.TokenRequest, OAuthServiceProto.ValidateAccessTokenResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  SERVICE_NAME, "ValidateAccessToken"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  OAuthServiceProto.TokenRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  OAuthServiceProto.ValidateAccessTokenResponse.getDefaultInstance()))
              .setSchemaDescriptor(new OAuthServiceMethodDescriptorSupplier("ValidateAccessToken"))
              .build();
        }
      }
    }
    return getValidateAccessTokenMethod;
  }

  /**
   * Cache for the CancelAuthentication descriptor, the one call whose request and response share a
   * single message type.
   */
  private static volatile io.grpc.MethodDescriptor<OAuthServiceProto.EmptyMessage,
          OAuthServiceProto.EmptyMessage> getCancelAuthenticationMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "CancelAuthentication",
      requestType = OAuthServiceProto.EmptyMessage.class,
      responseType = OAuthServiceProto.EmptyMessage.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<OAuthServiceProto.EmptyMessage,
      OAuthServiceProto.EmptyMessage> getCancelAuthenticationMethod() {
    // Both marshallers are made from the same EmptyMessage default instance, so the request and
    // the reply use the same wire type; otherwise the build matches the other four getters.
    io.grpc.MethodDescriptor<OAuthServiceProto.EmptyMessage, OAuthServiceProto.EmptyMessage> getCancelAuthenticationMethod;
    if ((getCancelAuthenticationMethod = OAuthServiceGrpc.getCancelAuthenticationMethod) == null) {
      synchronized (OAuthServiceGrpc.class) {
        if ((getCancelAuthenticationMethod = OAuthServiceGrpc.getCancelAuthenticationMethod) == null) {
          OAuthServiceGrpc.getCancelAuthenticationMethod = getCancelAuthenticationMethod =
              io.grpc.MethodDescriptor.<OAuthServiceProto.EmptyMessage, OAuthServiceProto.EmptyMessage>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  SERVICE_NAME, "CancelAuthentication"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  OAuthServiceProto.EmptyMessage.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  OAuthServiceProto.EmptyMessage.getDefaultInstance()))
              .setSchemaDescriptor(new OAuthServiceMethodDescriptorSupplier("CancelAuthentication"))
              .build();
        }
      }
    }
    return getCancelAuthenticationMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static OAuthServiceStub newStub(io.grpc.Channel channel) {
    // The one-argument constructor starts the stub with default CallOptions; calls such as
    // withDeadline return configured copies through build.
    return new OAuthServiceStub(channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static OAuthServiceBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    // Every method of this service is unary, so each blocking call here waits for exactly one
    // response.
    return new OAuthServiceBlockingStub(channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static OAuthServiceFutureStub newFutureStub(
      io.grpc.Channel channel) {
    // Suits callers that want to chain or combine results without holding a thread for each call.
    return new OAuthServiceFutureStub(channel);
  }

  /**
   * Server base: any handler that is not overridden answers with an UNIMPLEMENTED status rather
   * than throwing, so a subclass may implement only the calls it supports.
   */
  public static abstract class OAuthServiceImplBase implements io.grpc.BindableService {

    public void initialAuthorization(OAuthServiceProto.OAuthTokenRequest request,
        io.grpc.stub.StreamObserver<OAuthServiceProto.OAuthAttrsResponse> responseObserver) {
      asyncUnimplementedUnaryCall(getInitialAuthorizationMethod(), responseObserver);
    }

    public void refreshAccessToken(OAuthServiceProto.RefreshTokenRequest request,
        io.grpc.stub.StreamObserver<OAuthServiceProto.OAuthAttrsResponse> responseObserver) {
      asyncUnimplementedUnaryCall(getRefreshAccessTokenMethod(), responseObserver);
    }

    public void getRequiredAttributes(OAuthServiceProto.GetRequiredAttributesRequest request,
        io.grpc.stub.StreamObserver<OAuthServiceProto.RequiredAttributesResponse> responseObserver) {
      asyncUnimplementedUnaryCall(getGetRequiredAttributesMethod(), responseObserver);
    }

    public void validateAccessToken(OAuthServiceProto.TokenRequest request,
        io.grpc.stub.StreamObserver<OAuthServiceProto.ValidateAccessTokenResponse> responseObserver) {
      asyncUnimplementedUnaryCall(getValidateAccessTokenMethod(), responseObserver);
    }

    public void cancelAuthentication(OAuthServiceProto.EmptyMessage request,
        io.grpc.stub.StreamObserver<OAuthServiceProto.EmptyMessage> responseObserver) {
      // Even the default for cancellation sends an error status, so a server that needs cancelling
      // to succeed must override this method.
      asyncUnimplementedUnaryCall(getCancelAuthenticationMethod(), responseObserver);
    }

    /**
     * Final so that every subclass registers the same five methods. Each MethodHandlers gets this
     * instance and an id that its invoke switch maps back to a handler, so the id must match the
     * descriptor beside it. For example, getRefreshAccessTokenMethod is paired with id 1, which
     * invoke routes to refreshAccessToken.
     */
    @Override public final io.grpc.ServerServiceDefinition bindService() {
      // Building from getServiceDescriptor ties this definition to the shared descriptor set; the
      // builder's build step checks that the methods added and the methods of that service
      // descriptor match one to one.
      return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
          .addMethod(
            getInitialAuthorizationMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                OAuthServiceProto.OAuthTokenRequest,
                OAuthServiceProto.OAuthAttrsResponse>(
                  this, METHODID_INITIAL_AUTHORIZATION)))
          .addMethod(
            getRefreshAccessTokenMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                OAuthServiceProto.RefreshTokenRequest,
                OAuthServiceProto.OAuthAttrsResponse>(
                  this, METHODID_REFRESH_ACCESS_TOKEN)))
          .addMethod(
            getGetRequiredAttributesMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                OAuthServiceProto.GetRequiredAttributesRequest,
                OAuthServiceProto.RequiredAttributesResponse>(
                  this, METHODID_GET_REQUIRED_ATTRIBUTES)))
          .addMethod(
            getValidateAccessTokenMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                OAuthServiceProto.TokenRequest,
                OAuthServiceProto.ValidateAccessTokenResponse>(
                  this, METHODID_VALIDATE_ACCESS_TOKEN)))
          .addMethod(
            getCancelAuthenticationMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                OAuthServiceProto.EmptyMessage,
                OAuthServiceProto.EmptyMessage>(
                  this, METHODID_CANCEL_AUTHENTICATION)))
          .build();
    }
  }

  /**
   * Callback-style client: each method returns at once, and the response or the error arrives
   * later on the StreamObserver that was given.
   */
  public static final class OAuthServiceStub extends io.grpc.stub.AbstractStub<OAuthServiceStub> {
    private OAuthServiceStub(io.grpc.Channel channel) {
      super(channel);
    }

    /**
     * Used only by build, so copies made through AbstractStub keep the same channel and carry the
     * new options.
     */
    private OAuthServiceStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * AbstractStub calls this from its with... methods to make a new stub that has the changed
     * CallOptions; the existing stub is never changed.
     */
    @Override
    protected OAuthServiceStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new OAuthServiceStub(channel, callOptions);
    }

    public void initialAuthorization(OAuthServiceProto.OAuthTokenRequest request,
        io.grpc.stub.StreamObserver<OAuthServiceProto.OAuthAttrsResponse> responseObserver) {
      // A new ClientCall is made for each invocation with this stub's current options, so a
      // deadline or other option set on this stub copy applies to every call it makes.
      asyncUnaryCall(
          getChannel().newCall(getInitialAuthorizationMethod(), getCallOptions()), request, responseObserver);
    }

    public void refreshAccessToken(OAuthServiceProto.RefreshTokenRequest request,
        io.grpc.stub.StreamObserver<OAuthServiceProto.OAuthAttrsResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(getRefreshAccessTokenMethod(), getCallOptions()), request, responseObserver);
    }

    public void getRequiredAttributes(OAuthServiceProto.GetRequiredAttributesRequest request,
        io.grpc.stub.StreamObserver<OAuthServiceProto.RequiredAttributesResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(getGetRequiredAttributesMethod(), getCallOptions()), request, responseObserver);
    }

    public void validateAccessToken(OAuthServiceProto.TokenRequest request,
        io.grpc.stub.StreamObserver<OAuthServiceProto.ValidateAccessTokenResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(getValidateAccessTokenMethod(), getCallOptions()), request, responseObserver);
    }

    public void cancelAuthentication(OAuthServiceProto.EmptyMessage request,
        io.grpc.stub.StreamObserver<OAuthServiceProto.EmptyMessage> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(getCancelAuthenticationMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * Each method blocks the calling thread until the server answers; a non-OK status is raised as a
   * StatusRuntimeException instead of being returned.
   */
  public static final class OAuthServiceBlockingStub extends io.grpc.stub.AbstractStub<OAuthServiceBlockingStub> {
    private OAuthServiceBlockingStub(io.grpc.Channel channel) {
      super(channel);
    }

    private OAuthServiceBlockingStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @Override
    protected OAuthServiceBlockingStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new OAuthServiceBlockingStub(channel, callOptions);
    }

    /**
     * The channel, descriptor and options are passed separately, and blockingUnaryCall creates the
     * call itself and waits on it.
     */
    public OAuthServiceProto.OAuthAttrsResponse initialAuthorization(OAuthServiceProto.OAuthTokenRequest request) {
      return blockingUnaryCall(
          getChannel(), getInitialAuthorizationMethod(), getCallOptions(), request);
    }

    public OAuthServiceProto.OAuthAttrsResponse refreshAccessToken(OAuthServiceProto.RefreshTokenRequest request) {
      return blockingUnaryCall(
          getChannel(), getRefreshAccessTokenMethod(), getCallOptions(), request);
    }

    public OAuthServiceProto.RequiredAttributesResponse getRequiredAttributes(OAuthServiceProto.GetRequiredAttributesRequest request) {
      return blockingUnaryCall(
          getChannel(), getGetRequiredAttributesMethod(), getCallOptions(), request);
    }

    public OAuthServiceProto.ValidateAccessTokenResponse validateAccessToken(OAuthServiceProto.TokenRequest request) {
      return blockingUnaryCall(
          getChannel(), getValidateAccessTokenMethod(), getCallOptions(), request);
    }

    /**
     * The reply is an EmptyMessage, so a caller learns the outcome from whether the call returns
     * or throws.
     */
    public OAuthServiceProto.EmptyMessage cancelAuthentication(OAuthServiceProto.EmptyMessage request) {
      return blockingUnaryCall(
          getChannel(), getCancelAuthenticationMethod(), getCallOptions(), request);
    }
  }

  /**
   * Each method returns a ListenableFuture that completes with the response, or fails with an
   * exception carrying the call's status.
   */
  public static final class OAuthServiceFutureStub extends io.grpc.stub.AbstractStub<OAuthServiceFutureStub> {
    private OAuthServiceFutureStub(io.grpc.Channel channel) {
      super(channel);
    }

    private OAuthServiceFutureStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @Override
    protected OAuthServiceFutureStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new OAuthServiceFutureStub(channel, callOptions);
    }

    public com.google.common.util.concurrent.ListenableFuture<OAuthServiceProto.OAuthAttrsResponse> initialAuthorization(
        OAuthServiceProto.OAuthTokenRequest request) {
      // The call starts at once; cancelling the returned future also cancels the underlying call.
      return futureUnaryCall(
          getChannel().newCall(getInitialAuthorizationMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<OAuthServiceProto.OAuthAttrsResponse> refreshAccessToken(
        OAuthServiceProto.RefreshTokenRequest request) {
      return futureUnaryCall(
          getChannel().newCall(getRefreshAccessTokenMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<OAuthServiceProto.RequiredAttributesResponse> getRequiredAttributes(
        OAuthServiceProto.GetRequiredAttributesRequest request) {
      return futureUnaryCall(
          getChannel().newCall(getGetRequiredAttributesMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<OAuthServiceProto.ValidateAccessTokenResponse> validateAccessToken(
        OAuthServiceProto.TokenRequest request) {
      return futureUnaryCall(
          getChannel().newCall(getValidateAccessTokenMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<OAuthServiceProto.EmptyMessage> cancelAuthentication(
        OAuthServiceProto.EmptyMessage request) {
      return futureUnaryCall(
          getChannel().newCall(getCancelAuthenticationMethod(), getCallOptions()), request);
    }
  }

  /**
   * These ids link the entries in bindService to the switch in MethodHandlers.invoke; they only
   * need to be distinct and to agree in both places.
   */
  private static final int METHODID_INITIAL_AUTHORIZATION = 0;
  private static final int METHODID_REFRESH_ACCESS_TOKEN = 1;
  private static final int METHODID_GET_REQUIRED_ATTRIBUTES = 2;
  private static final int METHODID_VALIDATE_ACCESS_TOKEN = 3;
  private static final int METHODID_CANCEL_AUTHENTICATION = 4;

  /**
   * Implements all four server-call interfaces so that one class can serve any call kind, but
   * every method of this service is unary, so only the unary invoke is reached.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    /**
     * The server object whose override receives each call; it is fixed per handler, and
     * bindService sets it to the instance being bound.
     */
    private final OAuthServiceImplBase serviceImpl;
    private final int methodId;

    MethodHandlers(OAuthServiceImplBase serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    /**
     * The unchecked casts hold only because bindService pairs each id with the descriptor whose
     * marshallers produce exactly these request and response types.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        case METHODID_INITIAL_AUTHORIZATION:
          serviceImpl.initialAuthorization((OAuthServiceProto.OAuthTokenRequest) request,
              (io.grpc.stub.StreamObserver<OAuthServiceProto.OAuthAttrsResponse>) responseObserver);
          break;
        case METHODID_REFRESH_ACCESS_TOKEN:
          serviceImpl.refreshAccessToken((OAuthServiceProto.RefreshTokenRequest) request,
              (io.grpc.stub.StreamObserver<OAuthServiceProto.OAuthAttrsResponse>) responseObserver);
          break;
        case METHODID_GET_REQUIRED_ATTRIBUTES:
          serviceImpl.getRequiredAttributes((OAuthServiceProto.GetRequiredAttributesRequest) request,
              (io.grpc.stub.StreamObserver<OAuthServiceProto.RequiredAttributesResponse>) responseObserver);
          break;
        case METHODID_VALIDATE_ACCESS_TOKEN:
          serviceImpl.validateAccessToken((OAuthServiceProto.TokenRequest) request,
              (io.grpc.stub.StreamObserver<OAuthServiceProto.ValidateAccessTokenResponse>) responseObserver);
          break;
        case METHODID_CANCEL_AUTHENTICATION:
          serviceImpl.cancelAuthentication((OAuthServiceProto.EmptyMessage) request,
              (io.grpc.stub.StreamObserver<OAuthServiceProto.EmptyMessage>) responseObserver);
          break;
        // Reached only with an id that bindService never passes, so hitting it means the ids and
        // the switch have drifted apart.
        default:
          throw new AssertionError();
      }
    }

    /**
     * Streaming entry point: no method of this service streams, so the switch has no cases and any
     * call here throws.
     */
    @Override
    @SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Both suppliers resolve protobuf descriptors lazily, at the moment reflection asks for them,
   * from the file descriptor that OAuthServiceProto exposes.
   */
  private static abstract class OAuthServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    OAuthServiceBaseDescriptorSupplier() {}

    @Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      return OAuthServiceProto.getDescriptor();
    }

    @Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      // Looks the service up by its short name within that file, so this string must match the
      // service name declared in the proto file.
      return getFileDescriptor().findServiceByName("OAuthService");
    }
  }

  /**
   * Attached to the whole service descriptor; it adds nothing to the base and exists to give
   * service-level and method-level schema suppliers separate types.
   */
  private static final class OAuthServiceFileDescriptorSupplier
      extends OAuthServiceBaseDescriptorSupplier {
    OAuthServiceFileDescriptorSupplier() {}
  }

  /**
   * Attached to each method descriptor. Its methodName must be the same string given to
   * generateFullMethodName for that method.
   */
  private static final class OAuthServiceMethodDescriptorSupplier
      extends OAuthServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    private final String methodName;

    OAuthServiceMethodDescriptorSupplier(String methodName) {
      this.methodName = methodName;
    }

    @Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      // Looks the method up by name within the service that the base class resolves, so a
      // mismatched name gives the wrong method descriptor or none.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * Shared descriptor for the whole service, built on first use and read by bindService through
   * getServiceDescriptor.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  /**
   * Uses the same double-checked pattern as the method getters, with the volatile field copied
   * into result both before and inside the lock.
   */
  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      // Each method getter is called while this lock is held; this is allowed because Java
      // monitors are reentrant and those getters lock the same class object, so a thread never
      // waits on itself.
      synchronized (OAuthServiceGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          // Lists all five descriptors. A new call needs a line here, a getter, a METHODID
          // constant, an addMethod in bindService and a case in MethodHandlers.invoke.
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new OAuthServiceFileDescriptorSupplier())
              .addMethod(getInitialAuthorizationMethod())
              .addMethod(getRefreshAccessTokenMethod())
              .addMethod(getGetRequiredAttributesMethod())
              .addMethod(getValidateAccessTokenMethod())
              .addMethod(getCancelAuthenticationMethod())
              .build();
        }
      }
    }
    return result;
  }
}

/*
 * Exposes the OAuth operations over gRPC. Each RPC is delegated to one shared OAuthServiceImpl,
 * and its results are turned into protobuf responses or its exceptions into gRPC statuses. Initial
 * authorization and refresh return token maps, getRequiredAttributes returns attribute names,
 * validation returns a flag, and cancellation reports only success or failure. TimeoutException
 * maps to CANCELLED, a missing login to FAILED_PRECONDITION, and most other caught failures to
 * INTERNAL.
 */
package com.vallalor.grpc;

import com.vallalor.connect.generated.OAuthServiceGrpc;
import com.vallalor.connect.generated.OAuthServiceProto.GetRequiredAttributesRequest;
import com.vallalor.connect.generated.OAuthServiceProto.OAuthAttrsResponse;
import com.vallalor.connect.generated.OAuthServiceProto.OAuthTokenRequest;
import com.vallalor.connect.generated.OAuthServiceProto.RefreshTokenRequest;
import com.vallalor.connect.generated.OAuthServiceProto.RequiredAttributesResponse;
import com.vallalor.connect.generated.OAuthServiceProto.TokenRequest;
import com.vallalor.connect.generated.OAuthServiceProto.ValidateAccessTokenResponse;
import com.vallalor.oauthservices.OAuthServiceImpl;
import com.vallalor.utils.OAuthAttrsFormatter;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLHandshakeException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OAuthLibraryGrpcService extends OAuthServiceGrpc.OAuthServiceImplBase {


    /**
     * A single instance is used by every RPC on this service, so cancelAuthentication acts on the
     * same object that initialAuthorization calls.
     */
    private final OAuthServiceImpl m_oauthService = new OAuthServiceImpl();
    private static final Logger LOGGER = LogManager.getLogger(OAuthLibraryGrpcService.class);

    @Override
    public void initialAuthorization(OAuthTokenRequest request, StreamObserver<OAuthAttrsResponse> responseObserver) {
        LOGGER.info("Calling into initialAuthorization call");

        try {
            Map<String, String> oauthAttrs = m_oauthService.initialAuthorizationImpl(
                    request.getRequiredConnectionAttrsMap(),
                    request.getRequestedTokenKeysetList()
            );

            LOGGER.info("Tokens returned from grpc call: " + OAuthAttrsFormatter.getSecuritySerializedOAuthAttrs(oauthAttrs).toString());

            OAuthAttrsResponse.Builder responseBuilder = OAuthAttrsResponse.newBuilder();
            for (String token : oauthAttrs.keySet()) {
                LOGGER.info("attempting to place token: " + token);
                // Entries with null values are skipped because protobuf map builders throw
                // NullPointerException when given a null value.
                if (oauthAttrs.get(token) != null) {
                    responseBuilder.putOauthTokens(token, oauthAttrs.get(token));
                }
            }

            LOGGER.info("attempting to build the response.");
            OAuthAttrsResponse response = responseBuilder.build();
            LOGGER.info("response: " + OAuthAttrsFormatter.getSecuritySerializedOAuthAttrs(response.getOauthTokensMap()).toString());
            responseObserver.onNext(response);

            responseObserver.onCompleted();
        } catch (TimeoutException e) {
            Status status = Status.CANCELLED.withDescription(e.getMessage());
            responseObserver.onError(status.asException());
        } catch (SSLHandshakeException e) {
            LOGGER.error("Received an SSLHandshakeException during initial auth: ", e);
            // augmentDescription appends the exception message on a new line after the fixed
            // SSLHandshakeException label.
            Status status = Status.INTERNAL.withDescription("SSLHandshakeException").augmentDescription(e.getMessage());
            responseObserver.onError(status.asException());
        } catch (Exception e) {
            Status status = Status.INTERNAL.withDescription(e.getMessage());
            responseObserver.onError(status.asException());
        }
    }

    @Override
    public void cancelAuthentication(com.vallalor.connect.generated.OAuthServiceProto.EmptyMessage request, io.grpc.stub.StreamObserver<com.vallalor.connect.generated.OAuthServiceProto.EmptyMessage> responseObserver) {
        LOGGER.info("Received request to cancel the current authentication login.");
        try {
            // cancelLoginRequest is expected to end by throwing; IllegalStateException means no
            // login was pending and becomes FAILED_PRECONDITION.
            this.m_oauthService.cancelLoginRequest();
        } catch (CancellationException ex) {
            // A successful cancellation is signalled by this exception
            responseObserver.onNext(com.vallalor.connect.generated.OAuthServiceProto.EmptyMessage.getDefaultInstance());
            responseObserver.onCompleted();
            return;
        } catch (IllegalStateException ex) {
            Status status = Status.FAILED_PRECONDITION.withDescription("No authentication request to cancel");
            responseObserver.onError(status.asException());
            return;
        }
        // Reached only when cancelLoginRequest returns normally, which this handler treats as a
        // failed cancellation.
        Status status = Status.INTERNAL.withDescription("Request was not cancelled correctly.");
        responseObserver.onError(status.asException());

    }

    @Override
    public void getRequiredAttributes(GetRequiredAttributesRequest request, StreamObserver<RequiredAttributesResponse> responseObserver) {
        LOGGER.info("Calling into getRequiredAttributes.");
        String dbClass = request.getDbClass();
        LOGGER.info("Trying to get the required Attributes needed for dbClass: " + dbClass);
        //Requires you to include a request type.
        if(request.getType() == GetRequiredAttributesRequest.RequestType.UNRECOGNIZED){
            // Proto3 returns UNRECOGNIZED for a numeric type that is not defined in the enum; such
            // requests end with FAILED_PRECONDITION and no response.
            Status status = Status.FAILED_PRECONDITION.withDescription("Did not include a valid request type.");
            responseObserver.onError(status.asException());
        } else {
            // The list starts empty, so any defined type other than AUTHORIZATION_CODE or
            // REFRESH_TOKEN gets a successful response with no attributes.
            List<String> requiredAttributes = new ArrayList<>();
            if (request.getType() == GetRequiredAttributesRequest.RequestType.AUTHORIZATION_CODE) {
                LOGGER.debug("Attempting to get the required attrs for a authorization code request.");
                requiredAttributes = m_oauthService.getRequiredAttributesForAuthorizationCode(dbClass);
            } else if (request.getType() == GetRequiredAttributesRequest.RequestType.REFRESH_TOKEN) {
                LOGGER.debug("Attempting to get the required attrs for the refresh token exchange.");
                requiredAttributes = m_oauthService.getRequiredAttributesForRefreshToken(dbClass);
            }
            RequiredAttributesResponse response = RequiredAttributesResponse.newBuilder().addAllRequiredAttrs(requiredAttributes).build();
            responseObserver.onNext(response);
            responseObserver.onCompleted();
        }
    }

    @Override
    public void refreshAccessToken(RefreshTokenRequest request, StreamObserver<OAuthAttrsResponse> responseObserver) {
        try {
            LOGGER.info("Calling into OAuthLibraryGrpcService.refreshToken");
            Map<String, String> oauthAttrs = m_oauthService.refreshToken(
                    request.getProvidedAttributesMap(),
                    new ArrayList<>()
            );
            // A null map is taken to mean an unknown client id and is sent as the raw
            // IllegalArgumentException rather than as a Status.
            if (oauthAttrs == null) {
                responseObserver.onError(new IllegalArgumentException("Client id requested did not exist."));
                return;
            }

            OAuthAttrsResponse response = OAuthAttrsResponse.newBuilder().putAllOauthTokens(oauthAttrs).build();

            responseObserver.onNext(response);
            responseObserver.onCompleted();
        } catch (IllegalArgumentException | IOException e) {
            Status status = Status.INTERNAL.withDescription(e.getMessage());
            responseObserver.onError(status.asException());
        }
    }

    @Override
    public void validateAccessToken(TokenRequest request, StreamObserver<ValidateAccessTokenResponse> responseObserver) {
        try {
            // A false result is still sent as a successful response; only an IOException from the
            // service ends the call with INTERNAL.
            boolean isValid = m_oauthService.validateAccessToken(request.getProvidedAtributesMap());
            LOGGER.info("Is the connection valid? " + isValid);
            ValidateAccessTokenResponse response = ValidateAccessTokenResponse.newBuilder()
                    .setIsValid(isValid)
                    .build();

            responseObserver.onNext(response);
            responseObserver.onCompleted();
        }catch(IOException e){
            Status status = Status.INTERNAL.withDescription(e.getMessage());
            responseObserver.onError(status.asException());
        }
    }
}

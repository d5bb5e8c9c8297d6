/*
 * Gates every gRPC call on a shared secret. When the auth-required system property reads true, a
 * call whose auth header does not equal the configured password is closed as UNAUTHENTICATED
 * before it reaches its handler. Otherwise the call passes on unchanged under the current context.
 * Both settings are re-read from system properties on each call, so changing them takes effect
 * without a restart.
 */
package com.vallalor.grpc;

import com.google.common.annotations.VisibleForTesting;
import com.vallalor.core.SystemPropertyHelpers;
import com.vallalor.utils.OAuthServerConstants;

import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.Grpc;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;

import java.net.SocketAddress;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuthGrpcServerInterceptor implements ServerInterceptor {
    private static final Logger LOGGER = LoggerFactory.getLogger(OAuthGrpcServerInterceptor.class);

    /**
     * Request header that carries the shared secret; it is marshalled as ASCII, so it is compared
     * to the password as a plain string.
     */
    @VisibleForTesting
    public static final Metadata.Key<String> HEADER_AUTH = Metadata.Key.of("tableau-oauth-server-auth", Metadata.ASCII_STRING_MARSHALLER);

    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(
            ServerCall<ReqT, RespT> call, Metadata headers,
            ServerCallHandler<ReqT, RespT> next) {
        if (requiresAuth() && !authenticated(headers)) {
            SocketAddress sourceAddress = call.getAttributes().get(Grpc.TRANSPORT_ATTR_REMOTE_ADDR);
            String sourceAddressString = (sourceAddress == null) ? "unknown" : sourceAddress.toString();
            LOGGER.warn("Failed authentication from {}.", sourceAddressString);
            // Empty trailers are sent and the handler in next is never invoked; the no-op listener
            // returned below ignores any messages the client still sends.
            call.close(Status.UNAUTHENTICATED.withDescription("Missing service credentials."), new Metadata());
            return new ServerCall.Listener<ReqT>() {
            };
        }

        Context context = Context.current();
        return Contexts.interceptCall(context, call, headers, next);
    }

    private boolean requiresAuth() {
        String requiresAuth = SystemPropertyHelpers.getSystemPropertyWithAlias(
                OAuthServerConstants.TABLEAU_AUTH_REQUIRED_PROP,
                OAuthServerConstants.OAUTHSERVER_AUTH_REQUIRED_PROP
        );
        // Boolean.valueOf is true only for "true" in any letter case, so an unset property (null)
        // or any other text leaves authentication off.
        return Boolean.valueOf(requiresAuth);
    }

    private boolean authenticated(Metadata headers) {
        String password = Optional.ofNullable(
                SystemPropertyHelpers.getSystemPropertyWithAlias(
                        OAuthServerConstants.TABLEAU_PASSWORD_PROP,
                        OAuthServerConstants.OAUTHSERVER_PASSWORD
                )
        ).orElse("");
        String auth = Optional.ofNullable(headers.get(OAuthGrpcServerInterceptor.HEADER_AUTH)).orElse("");
        // With no password set, no call is authenticated: a missing header would match the empty one.
        return !password.isEmpty() && auth.equals(password);
    }
}

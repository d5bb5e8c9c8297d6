/*
 * Starts a gRPC server on a port the system chooses, serving the OAuth service behind the auth
 * interceptor. It then writes the chosen port to the file named by a system property and prints a
 * startup line. start must run first; until then m_server is null, so shutdown does nothing and
 * awaitTermination only logs an error.
 */
package com.vallalor.grpc;

import com.vallalor.core.SystemPropertyHelpers;
import com.vallalor.utils.OAuthServerConstants;

import io.grpc.Server;
import io.grpc.ServerBuilder;
import io.grpc.ServerInterceptors;
import io.grpc.ServerServiceDefinition;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OAuthLibraryGrpcServer {
    protected Server m_server;
    private OAuthLibraryGrpcService m_oauthService = new OAuthLibraryGrpcService();
    private static final Logger LOGGER = LogManager.getLogger(OAuthLibraryGrpcServer.class);

    public void start() throws IOException {
        LOGGER.debug("Setting up the OAuthLibraryGrpcService");
        // Wrapping the service definition makes every method of the OAuth service pass through
        // OAuthGrpcServerInterceptor first.
        ServerServiceDefinition oauthIntercepted = ServerInterceptors.intercept(m_oauthService, new OAuthGrpcServerInterceptor());
        // Port 0 lets the system pick a free port
        m_server = ServerBuilder.forPort(0)
                .addService(oauthIntercepted)
                .build();
        LOGGER.debug("Successfully set up the OAuthLibraryGrpcService. Attemtping to start the server.");
        m_server.start();

        // The port is read after start, because the actual port behind forPort(0) is only bound
        // once the server is running.
        int port = m_server.getPort();
        String msg = String.format("OAuthProviderService started, listening on %d.", port);
        // If the tableauTestReadPort property is set to any value, the printed and logged message
        // leaves out the port number; the port file still receives it.
        if (System.getProperty("tableauTestReadPort") != null) {
            msg = "OAuthProviderService started, listening on ";
        }
        String portFilePath = SystemPropertyHelpers.getSystemPropertyWithAlias(
                OAuthServerConstants.TABLEAU_PORT_FILE_PROP,
                OAuthServerConstants.OAUTHSERVER_PORT_FILE_PROP
        );
        // A missing or empty path makes start throw IllegalStateException, so no port file is
        // written and no startup message is printed.
        if (portFilePath == null || portFilePath.isEmpty()) {
            String errorMsg = "The system property: tableau.port.file must be set to a non-empty value.";
            LOGGER.error(errorMsg);
            throw new IllegalStateException(errorMsg);
        }
        LOGGER.debug("Port file path: " + portFilePath);
        writePortToFile(portFilePath, port);
        System.out.println(msg);

        LOGGER.info(msg);
    }

    private void writePortToFile(String portFilePath, int port) throws FileNotFoundException {
        LOGGER.trace("Attempting to write the port to the port file: " + portFilePath);
        File portFile = new File(portFilePath);
        // A PrintStream on a File creates the file or truncates an existing one, and the port is
        // written as a single decimal line, for example 50051 followed by a line break.
        PrintStream output = new PrintStream(portFile);
        output.println(port);
        output.close();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        OAuthLibraryGrpcServer server = new OAuthLibraryGrpcServer();
        server.start();
        server.awaitTermination();
    }

    public void shutdown() {
        // shutdown stops the server from taking new calls but does not wait; awaitTermination
        // blocks until the server has fully terminated.
        if (m_server != null) m_server.shutdown();
    }

    public void awaitTermination() throws InterruptedException {
        if (m_server != null) {
            m_server.awaitTermination();
        } else {
            LOGGER.error("The server is null, nothing to try and await termination on");
        }
    }
}

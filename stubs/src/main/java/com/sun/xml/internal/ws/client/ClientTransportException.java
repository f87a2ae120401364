// Stand-in for the web-services runtime's ClientTransportException (not in the JDK 17): a request
// that could not reach its server.
package com.sun.xml.internal.ws.client;

/**
 * Unlike the JAX-WS class, which extends WebServiceException, this stub extends RuntimeException
 * directly.
 */
public class ClientTransportException extends RuntimeException {
    public ClientTransportException(String message) {
        super(message);
    }

    public ClientTransportException(String message, Throwable cause) {
        super(message, cause);
    }
}

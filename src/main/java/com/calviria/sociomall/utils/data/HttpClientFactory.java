/*
 * Builds an Apache HttpClient over its own PoolingClientConnectionManager with the default scheme
 * registry. The pool is capped at 20 connections in total and 10 per route. Connect, socket-read
 * and pool-wait timeouts are set in the client's params. The singleton holds no state; each
 * produceThreadSafeClient call creates a separate pool.
 */
package com.calviria.sociomall.utils.data;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.impl.conn.SchemeRegistryFactory;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Produces pooled, thread-safe HTTP clients with connect, read and pool-wait timeouts. Every call
 * returns a new client, so a caller may shut down its own connection manager.
 */
public final class HttpClientFactory {

    /**
     * Milliseconds: 20 s to open a connection and 30 s of silence allowed while reading.
     */
    private static final int CONNECTION_TIMEOUT = 20 * 1000;
    private static final int SOCKET_TIMEOUT = 30 * 1000;
    /**
     * How long a request waits for a free pooled connection before a
     * ConnectionPoolTimeoutException (an InterruptedIOException) is thrown.
     */
    private static final long POOL_TIMEOUT = 10 * 1000;
    private static final int MAX_TOTAL_CONNECTIONS = 20;
    private static final int MAX_CONNECTIONS_PER_ROUTE = 10;

    private static final HttpClientFactory INSTANCE = new HttpClientFactory();

    private HttpClientFactory() {}

    public static HttpClientFactory getInstance() {
        return INSTANCE;
    }

    public HttpClient produceThreadSafeClient() {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
        // The literal is the connection-manager timeout key of the params API, which the client
        // uses when it asks the pool for a connection.
        params.setLongParameter("http.conn-manager.timeout", POOL_TIMEOUT);

        PoolingClientConnectionManager manager =
                new PoolingClientConnectionManager(SchemeRegistryFactory.createDefault());
        manager.setMaxTotal(MAX_TOTAL_CONNECTIONS);
        // With at most 10 connections per host, an eleventh concurrent request to the same host
        // waits up to POOL_TIMEOUT.
        manager.setDefaultMaxPerRoute(MAX_CONNECTIONS_PER_ROUTE);

        return new DefaultHttpClient(manager, params);
    }
}

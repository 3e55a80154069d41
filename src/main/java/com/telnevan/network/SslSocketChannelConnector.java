/*
 * Adds TLS to SocketChannelConnector by wrapping each accepted or dialed channel in an
 * SslSocketChannel before the base onConnect builds the connection. Accepted channels get a
 * server-mode SSLEngine; dialed ones get a client-mode engine for the remote address. Each engine
 * comes from a fresh SSLContext whose key managers are loaded from the configured key store file.
 * Its trust managers are trustManagerList or, when that is null, a
 * SslSocketConnector.DefaultTrustManager. The selector works on the plain channel, so registration
 * and unregistration unwrap the SslSocketChannel to its adaptee channel.
 */
package com.telnevan.network;

import com.telnevan.ICoderFactory;
import com.telnevan.IScheduler;
import com.telnevan.event.IEventFactory;
import com.telnevan.io.SslSocketChannel;
import com.telnevan.model.HZHPeer;
import com.telnevan.util.PathUtil;
import com.telnevan.util.StringUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;

public class SslSocketChannelConnector extends SocketChannelConnector {

    /**
     * Holds the engine from the latest getClientEngine call; each call overwrites it.
     */
    protected SSLEngine clientEngine;

    /**
     * Holds the engine from the latest getServerEngine call; each call overwrites it.
     */
    protected SSLEngine serverEngine;

    /**
     * Key store settings for the server role. They are read on every getServerEngine call, and
     * until a file is set no key managers are loaded.
     */
    private String serverKeyStoreFile = "";
    private String serverKeyStorePassword = "";
    private String serverKeyPassword = "";
    /**
     * Key store settings for the client role, read on every getClientEngine call in the same way.
     */
    private String clientKeyStoreFile = "";
    private String clientKeyStorePassword = "";
    private String clientKeyPassword = "";

    /**
     * When null, each new context trusts through a SslSocketConnector.DefaultTrustManager instead.
     */
    private TrustManager[] trustManagerList;
    
    public SslSocketChannelConnector(int port, HZHPeer local, ICoderFactory factory, IScheduler scheduler, IEventFactory eventFactory) {
        super(port, local, factory, scheduler, eventFactory);
    }
    
    public SslSocketChannelConnector(int port, HZHPeer local, ICoderFactory factory, IScheduler scheduler, IEventFactory eventFactory, int bufferSize) {
        super(port, local, factory, scheduler, eventFactory, bufferSize);
    }

    @Override
    protected void onConnect(SocketChannel channel, boolean accepted, String token) {
        try {
            // accepted picks the engine role, and the client engine is built for the channel's
            // remote address. If engine creation or wrapping throws, the error is only logged and
            // the base onConnect is not called.
            super.onConnect(new SslSocketChannel(channel, accepted ? getServerEngine() : getClientEngine((InetSocketAddress) channel.getRemoteAddress())), accepted, token);
        } catch (Exception e) {
            logger.error("failed to create SslSocketChannel", e);
        }
    }

    @Override
    protected void registerConnection(SocketChannelConnection conn) {
        try {
            SocketChannel channel = conn.getChannel();
            // The selector needs the plain SocketChannel, so the adaptee is registered while conn
            // stays the listener for its events.
            if (channel instanceof SslSocketChannel) {
                channel = ((SslSocketChannel) channel).getAdapteeChannel();
            }
            getSelectorPolicy().register(channel, conn, SelectionKey.OP_READ);
        } catch (IOException e) {
            logger.error("failed to register socketchannel", e);
        }
    }

    @Override
    protected void unregisterConnection(SocketChannelConnection conn) {
        SocketChannel channel = conn.getChannel();
        // Unwraps the same way as registerConnection, so the channel that was registered is the
        // one removed.
        if (channel instanceof SslSocketChannel) {
            channel = ((SslSocketChannel) channel).getAdapteeChannel();
        }
        getSelectorPolicy().unregister(channel);
    }

    // An SSLEngine serves one connection, so each call makes a new one.
    protected SSLEngine getServerEngine() throws KeyManagementException, NoSuchAlgorithmException {
        // Every call reloads the server key store and builds a new SSLContext, so changes made
        // through the setters apply to later accepts.
        SSLContext context = SSLContext.getInstance("SSL");

        KeyManager[] kms = getKeyManagersFromFile(serverKeyStoreFile, serverKeyStorePassword, serverKeyPassword);
        context.init(kms, trustManagerList == null ? new TrustManager[] { new SslSocketConnector.DefaultTrustManager() } : trustManagerList,
                new SecureRandom());

        serverEngine = context.createSSLEngine();
        // Server mode makes this side wait for the client's hello in the handshake.
        serverEngine.setUseClientMode(false);
        return serverEngine;
    }

    // The engine is made for the host the channel was connected to, and its handshake checks that
    // the server's certificate names that host.
    synchronized protected SSLEngine getClientEngine(InetSocketAddress remote) throws KeyManagementException, NoSuchAlgorithmException {
        // Synchronized, so concurrent dials do not interleave their writes to clientEngine.
        SSLContext context = SSLContext.getInstance("SSL");
        
        KeyManager[] kms = getKeyManagersFromFile(clientKeyStoreFile, clientKeyStorePassword, clientKeyPassword);
        context.init(kms, trustManagerList == null ? new TrustManager[] { new SslSocketConnector.DefaultTrustManager() } : trustManagerList,
                new SecureRandom());

        // getHostString gives the name or literal address the channel was opened with, without a
        // reverse lookup, and the HTTPS identification below checks the certificate against that
        // string.
        clientEngine = context.createSSLEngine(remote.getHostString(), remote.getPort());
        clientEngine.setUseClientMode(true);
        SSLParameters parameters = clientEngine.getSSLParameters();
        parameters.setEndpointIdentificationAlgorithm("HTTPS");
        clientEngine.setSSLParameters(parameters);
        return clientEngine;
    }

    protected KeyManager[] getKeyManagersFromFile(String keyStoreFile, String keyStorePassword, String keyPassword) {
        // Returns null when no file is configured or when loading fails (the failure is logged).
        // The caller passes that null to SSLContext.init, which then looks up the default key
        // manager factory.
        if (StringUtils.isEmpty(keyStoreFile))
            return null;
        // The path goes through PathUtil.resolve before it is opened.
        keyStoreFile = PathUtil.resolve(keyStoreFile);
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

            // try-with-resources closes the file even when load throws.
            try (FileInputStream in = new FileInputStream(keyStoreFile)) {
                keyStore.load(in, keyStorePassword.toCharArray());
            }

            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // keyPassword unlocks the private keys, while keyStorePassword above is used to load
            // the store.
            kmf.init(keyStore, keyPassword.toCharArray());

            return kmf.getKeyManagers();
        } catch (Exception e) {
            logger.error("reading key store file failed", e);
            return null;
        }
    }

    // =======================
    public String getServerKeyStoreFile() {
        return serverKeyStoreFile;
    }

    public void setServerKeyStoreFile(String serverKeyStoreFile) {
        this.serverKeyStoreFile = serverKeyStoreFile;
    }

    public String getServerKeyStorePassword() {
        return serverKeyStorePassword;
    }

    public void setServerKeyStorePassword(String serverKeyStorePassword) {
        this.serverKeyStorePassword = serverKeyStorePassword;
    }

    public String getServerKeyPassword() {
        return serverKeyPassword;
    }

    public void setServerKeyPassword(String serverKeyPassword) {
        this.serverKeyPassword = serverKeyPassword;
    }

    public String getClientKeyStoreFile() {
        return clientKeyStoreFile;
    }

    public void setClientKeyStoreFile(String clientKeyStoreFile) {
        this.clientKeyStoreFile = clientKeyStoreFile;
    }

    public String getClientKeyStorePassword() {
        return clientKeyStorePassword;
    }

    public void setClientKeyStorePassword(String clientKeyStorePassword) {
        this.clientKeyStorePassword = clientKeyStorePassword;
    }

    public String getClientKeyPassword() {
        return clientKeyPassword;
    }

    public void setClientKeyPassword(String clientKeyPassword) {
        this.clientKeyPassword = clientKeyPassword;
    }

    public TrustManager[] getTrustManagerList() {
        return trustManagerList;
    }

    /**
     * Takes effect at the next engine creation; setting null brings back the default trust
     * manager.
     */
    public void setTrustManagerList(TrustManager[] trustManagerList) {
        this.trustManagerList = trustManagerList;
    }
}

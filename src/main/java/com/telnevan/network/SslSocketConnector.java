/*
 * Opens TLS 1.2 server sockets and outgoing client connections for the Connector base class. Key
 * material can be loaded from key store files, and certificate checks go to the platform default
 * trust manager unless a custom trust manager list is set. doStart builds the server socket once
 * through createSslServer. doConnect builds and caches a client SSLContext on first use, opens a
 * socket, turns on HTTPS-style host name checking and hands the socket to onConnect. Both paths
 * load keys through getKeyManagersFromFile, so server settings must be set before start and client
 * settings before the first connect to take effect.
 */
package com.telnevan.network;

import com.telnevan.ICoderFactory;
import com.telnevan.IScheduler;
import com.telnevan.event.IEventFactory;
import com.telnevan.model.HZHPeer;
import com.telnevan.util.PathUtil;
import com.telnevan.util.StringUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

public class SslSocketConnector extends Connector {
	
	//ServerSocket's parameters
	private String serverKeyStoreFile = "";
	/**
	 * With the default empty file name, getKeyManagersFromFile returns null and the server context
	 * is initialised without key managers loaded from a file.
	 */
	private String serverKeyStorePassword = "";
	private String serverKeyPassword = "";

	//Trust Manager
	private TrustManager[] trustManagerList;

	
	//client's parameters
	private String clientKeyStoreFile = "";
	/**
	 * Same rule as the server fields: an empty file name means no client key store is loaded, so
	 * no file-based client certificate is offered.
	 */
	private String clientKeyStorePassword = "";
	private String clientKeyPassword = "";


	/**
	 * Delegates every check to the first X509ExtendedTrustManager from the platform default
	 * TrustManagerFactory, passing on the socket or engine so that the host check set on it runs.
	 * The factory is built anew on each call, so nothing is cached here.
	 */
	protected static class DefaultTrustManager extends X509ExtendedTrustManager{
		/**
		 * Initialising the factory with a null KeyStore makes it use the platform's default trust
		 * store. The first X509ExtendedTrustManager it yields is returned. Factory errors, or no
		 * such manager, become a CertificateException, which each check method passes on and which
		 * fails the handshake.
		 */
		private static X509ExtendedTrustManager platformTrustManager() throws CertificateException {
			try {
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init((KeyStore) null);
				for (TrustManager tm : tmf.getTrustManagers()) {
					if (tm instanceof X509ExtendedTrustManager) {
						return (X509ExtendedTrustManager) tm;
					}
				}
			} catch (GeneralSecurityException e) {
				throw new CertificateException(e);
			}
			throw new CertificateException("no default X509ExtendedTrustManager available");
		}

        //由平台默认的信任管理器验证客户端证书是否合法
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			platformTrustManager().checkClientTrusted(chain, authType);
		}
		//由平台默认的信任管理器验证服务端证书是否合法
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			platformTrustManager().checkServerTrusted(chain, authType);
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
			platformTrustManager().checkClientTrusted(chain, authType, socket);
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
			platformTrustManager().checkServerTrusted(chain, authType, socket);
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
			platformTrustManager().checkClientTrusted(chain, authType, engine);
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
			platformTrustManager().checkServerTrusted(chain, authType, engine);
		}
		
		/**
		 * A failure to build the platform manager is turned into an empty issuer list, because
		 * this method cannot throw a checked exception.
		 */
		public X509Certificate[] getAcceptedIssuers() {
			try {
				return platformTrustManager().getAcceptedIssuers();
			} catch (CertificateException e) {
				return new X509Certificate[0];
			}
		}
	}
	
	
	public SslSocketConnector(int port, HZHPeer peer, ICoderFactory codec,
			IScheduler scheduler, IEventFactory eventFactory) {
		super(port, peer, codec, scheduler, eventFactory);
	}

	public SslSocketConnector(int port, HZHPeer peer, ICoderFactory codec,
			IScheduler scheduler, IEventFactory eventFactory, int bufferSize) {
		super(port, peer, codec, scheduler, eventFactory, bufferSize);
	}

	@Override
	protected boolean doStart() throws IOException {
		// The server is created only while the field is null, so a second call returns false and
		// keeps the existing socket. Any creation error is logged and rethrown as IOException.
		if (server == null) {
			try {
				server = createSslServer();
				return true;
			} catch (Exception e) {
				logger.error("creating ssl socket server failed",e);
				throw new IOException("creating ssl socket serverfailed",e);
			}
		}
		return false;
	}

	/**
	 * Built on the first doConnect and reused for every later connection, so changes to the client
	 * key store or trust list after that first call are ignored.
	 */
	SSLContext clientContext;
	@Override
	protected void doConnect(String remoteHost, int remotePort, String token) throws IOException {
		try {
			if (clientContext == null) {
				clientContext = SSLContext.getInstance("TLSv1.2");

				KeyManager[] clientKeyManager = getKeyManagersFromFile(
						clientKeyStoreFile, clientKeyStorePassword,
						clientKeyPassword);

				// A null trustManagerList falls back to a single DefaultTrustManager. A custom
				// list replaces it entirely.
				clientContext.init(clientKeyManager, 
						trustManagerList == null? new TrustManager[] { new DefaultTrustManager() } : trustManagerList,
						new SecureRandom());
			} 
	
			// The socket is connected here, but the TLS handshake only starts on first I/O or
			// startHandshake. That is why the parameters below can still be changed before the
			// socket is passed on.
			SSLSocket socket = (SSLSocket) clientContext.getSocketFactory().createSocket(remoteHost,remotePort);
			// The handshake then checks that the server's certificate names remoteHost.
			SSLParameters parameters = socket.getSSLParameters();
			parameters.setEndpointIdentificationAlgorithm("HTTPS");
			socket.setSSLParameters(parameters);
			// Failures anywhere above, including socket connect and context setup, are logged and
			// wrapped into one IOException.
			onConnect(socket, false, token);
		} catch (Exception e) {
			logger.error("connecting to a ssl socket server failed",e);
			throw new IOException("connecting to ssl socket server failed",e);
		}
	}
	
	/**
	 * Returns null for an empty path. Otherwise the path is resolved through PathUtil and opened
	 * as a key store of the platform default type. keyStorePassword unlocks the file and
	 * keyPasswordOfStore unlocks the private keys in it. Any failure, including a null password
	 * reaching toCharArray, is logged and yields null instead of an exception.
	 */
	protected KeyManager[] getKeyManagersFromFile(String keyStoreFile, String keyStorePassword, String keyPasswordOfStore) {
		if (StringUtils.isEmpty(keyStoreFile)) 
			return null;
		
		String resolvedKeyStoreFile = PathUtil.resolve(keyStoreFile);
		// 密钥库 
		KeyStore keyStore;
		try {
			keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// try-with-resources closes the file stream whether or not load succeeds.
			try (FileInputStream in = new FileInputStream(resolvedKeyStoreFile)) {
				keyStore.load(in, keyStorePassword.toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); 		
			kmf.init(keyStore,keyPasswordOfStore.toCharArray());
			return kmf.getKeyManagers();
		} catch (Exception e) {
			logger.error("reading key store file failed",e);
		}
		
		return null;
	}
		
	/**
	 * A new context is built on each call, reading the server key store settings and the trust
	 * list as they are at that moment.
	 */
	protected ServerSocket createSslServer() throws Exception {
		SSLContext serverContext = SSLContext.getInstance("TLSv1.2");
		//客户端添加客户端信任证书（无要求）
		//服务端添加服务端信任证书
		//键信息存储库
		KeyManager[] serverKeyManager = getKeyManagersFromFile(serverKeyStoreFile,serverKeyStorePassword,serverKeyPassword); 
		
		serverContext.init(serverKeyManager, 
				trustManagerList == null? new TrustManager[]{new DefaultTrustManager()} : trustManagerList,
				new SecureRandom());//证书验证、随机数
		// Binds to the port from the base class. Bind errors propagate to doStart, which wraps
		// them.
		return serverContext.getServerSocketFactory().createServerSocket(port);
	}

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


	public TrustManager[] getTrustManagerList() {
		return trustManagerList;
	}

	/**
	 * The array is stored as given and used by both the server and client contexts. The client
	 * side reads it only when its context is first built.
	 */
	public void setTrustManagerList(TrustManager[] trustManagerList) {
		this.trustManagerList = trustManagerList;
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

	
}

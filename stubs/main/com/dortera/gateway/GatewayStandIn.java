package com.dortera.gateway;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.telnevan.BuiltInTypesCoderFactory;
import com.telnevan.IConnector;
import com.telnevan.IDGenerator;
import com.telnevan.IScheduler;
import com.telnevan.Scheduler;
import com.telnevan.event.EventFactory;
import com.telnevan.event.IEventFactory;
import com.telnevan.model.HZHError;
import com.telnevan.model.HZHEvent;
import com.telnevan.model.HZHMap;
import com.telnevan.model.HZHPeer;
import com.telnevan.model.HZHRequest;
import com.telnevan.model.HZHResponse;
import com.telnevan.model.HZHString;
import com.telnevan.model.utils.HZHUtils;
import com.telnevan.network.ConnectorBase;
import com.telnevan.network.PeerConnection;
import com.telnevan.network.SocketChannelConnector;
import com.telnevan.network.SslSocketConnector;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the gateway server that FlutterTransoPlugin.connect reaches on port 5991 (plain)
 * and 5994 (TLS), which can't be had here. It is built from this project's own connectors
 * (SocketChannelConnector, SslSocketConnector) with protocol v11 on, and its peer id starts with
 * "GT". It answers the request events the plugin sends (echo, chat, pushReport, queryAuthority;
 * 404 for anything else) and takes operator commands on standard input:
 * {@code push JSON} sends a push event (33554440) with that map to every client, and
 * {@code permission USER VALUE} sets what queryAuthority answers for USER.
 * Its TLS key material is made with the JDK's keytool at first start into gateway-keys/ (not
 * committed); a client trusts it with -Djavax.net.ssl.trustStore=gateway-keys/truststore.jks.
 */
public class GatewayStandIn implements IConnector.IListener {
	public static final String KEY_DIR = "gateway-keys";
	public static final String PASSWORD = "fluttertranso";
	static final int PUSH_EVENT = 33554440;
	/** Whole numbers come as Long, others as Double. */
	private static final Gson JSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

	private final HZHPeer peer = new HZHPeer();
	private final IScheduler scheduler = new Scheduler();
	private final IEventFactory eventFactory = new EventFactory(new IDGenerator());
	private final List<ConnectorBase> connectors = new ArrayList<ConnectorBase>();
	private final Map<String, Long> permissions = new ConcurrentHashMap<String, Long>();
	private final AtomicLong pushIds = new AtomicLong(System.currentTimeMillis());

	public GatewayStandIn(int port, int sslPort, File keyDir) throws IOException {
		peer.setId("GT-standin");
		SocketChannelConnector plain = new SocketChannelConnector(port, peer, new BuiltInTypesCoderFactory(), scheduler, eventFactory);
		SslSocketConnector ssl = new SslSocketConnector(sslPort, peer, new BuiltInTypesCoderFactory(), scheduler, eventFactory);
		ssl.setServerKeyStoreFile(makeKeys(keyDir).getAbsolutePath());
		ssl.setServerKeyStorePassword(PASSWORD);
		ssl.setServerKeyPassword(PASSWORD);
		for (ConnectorBase connector : Arrays.asList(plain, ssl)) {
			connector.setListener(this);
			connector.start(-1);
			connectors.add(connector);
		}
	}

	public static void main(String[] args) throws IOException {
		GatewayStandIn gateway = new GatewayStandIn(5991, 5994, new File(KEY_DIR));
		System.out.println("gateway stand-in " + gateway.peer.getId() + " on 5991 (plain) and 5994 (TLS); clients trust "
				+ new File(KEY_DIR, "truststore.jks").getAbsolutePath());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null)
			gateway.command(line.trim());
	}

	/**
	 * One operator command: {@code push JSON} or {@code permission USER VALUE}.
	 */
	public void command(String line) {
		try {
			String[] words = line.split("\\s+", 3);
			if (words[0].equals("push") && words.length > 1) {
				HZHMap data = HZHMap.fromMap(JSON.fromJson(line.substring(4).trim(), Map.class));
				int count = 0;
				for (ConnectorBase connector : connectors) {
					for (String id : connector.getPeers()) {
						connector.writeEvent(id, eventFactory.create(PUSH_EVENT, peer.getId(), data, id));
						count++;
					}
				}
				System.out.println("push " + HZHUtils.toJsonString(data) + " -> " + count + " client(s)");
			} else if (words[0].equals("permission") && words.length == 3) {
				permissions.put(words[1], Long.parseLong(words[2]));
				System.out.println("permission " + words[1] + " = " + words[2]);
			} else if (line.length() > 0) {
				System.out.println("commands: push JSON | permission USER VALUE");
			}
		} catch (Exception e) {
			System.out.println("command failed: " + e);
		}
	}

	protected HZHResponse answer(HZHRequest request) {
		HZHMap data = request.getData() instanceof HZHMap ? (HZHMap) request.getData() : new HZHMap();
		switch (String.valueOf(request.getType())) {
		case "echo":
			return HZHResponse.create(200, request.getData());
		case "chat":
			return HZHResponse.create(200, new HZHMap().put("currentTime", System.currentTimeMillis()).put("pushId", pushIds.incrementAndGet()));
		case "pushReport": // the request's line shows the reported pushIds
			return HZHResponse.create(200, null);
		case "queryAuthority":
			Long permission = permissions.get(data.getString("user_id", ""));
			if (permission == null)
				return HZHResponse.create(404, new HZHString("no permission set for user " + data.getString("user_id")));
			return HZHResponse.create(200, new HZHMap().put("result", permission.longValue()));
		default:
			return HZHResponse.create(404, new HZHString("unknown request: " + request.getType()));
		}
	}

	@Override
	public void onEvent(HZHEvent event, PeerConnection connection) {
		if ((event.getType() & 0xFF000000) != 0x03000000 || !(event.getData() instanceof HZHRequest))
			return;
		HZHRequest request = (HZHRequest) event.getData();
		HZHResponse response = answer(request);
		response.setRequestId(request.getId());
		System.out.println("request " + request.getType() + " " + HZHUtils.toJsonString(request.getData()) + " from "
				+ connection.getRemotePeer().getId() + " -> " + response.getCode() + " " + HZHUtils.toJsonString(response.getData()));
		try {
			// the answer's type is the request's with the high byte 0x04
			connection.pushEvent(eventFactory.create((event.getType() & 0x00FFFFFF) | 0x04000000, peer.getId(), response,
					connection.getRemotePeer().getId()));
		} catch (IOException e) {
			System.out.println("answer failed: " + e);
		}
	}

	@Override
	public void onConnected(PeerConnection connection) {
		System.out.println("connected " + connection.getRemotePeer().getId() + " from " + connection.getRemoteAddress());
	}

	@Override
	public void onDisconnected(PeerConnection connection, HZHError error) {
		System.out.println("disconnected " + connection.getRemotePeer().getId() + ", reason " + error.getCode());
	}

	@Override
	public void onStart(IConnector connector) {
		System.out.println("listening on " + connector.getLocalPort() + " (" + connector.getClass().getSimpleName() + ")");
	}

	@Override
	public void onStop(IConnector connector) {
	}

	public void stop() throws IOException {
		for (ConnectorBase connector : connectors) {
			connector.stop();
			connector.dispose();
		}
		scheduler.dispose();
	}

	/**
	 * Makes dir/gateway.p12 (the key pair) and dir/truststore.jks (its certificate, for clients)
	 * with keytool when they are missing, and returns the key store.
	 */
	public static File makeKeys(File dir) throws IOException {
		File keyStore = new File(dir, "gateway.p12"), certificate = new File(dir, "gateway.cer"), trustStore = new File(dir, "truststore.jks");
		if (trustStore.exists())
			return keyStore;
		dir.mkdirs();
		keytool("-genkeypair", "-alias", "gateway", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
				"-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", PASSWORD);
		keytool("-exportcert", "-alias", "gateway", "-keystore", keyStore.getPath(), "-storepass", PASSWORD, "-file", certificate.getPath());
		keytool("-importcert", "-noprompt", "-alias", "gateway", "-file", certificate.getPath(), "-storetype", "JKS", "-keystore",
				trustStore.getPath(), "-storepass", PASSWORD);
		return keyStore;
	}

	private static void keytool(String... args) throws IOException {
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool");
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		try {
			if (process.waitFor() != 0)
				throw new IOException("keytool failed: " + command);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}
}

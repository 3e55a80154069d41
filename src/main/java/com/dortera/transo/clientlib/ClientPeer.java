package com.dortera.transo.clientlib;

import com.telnevan.BuiltInTypesCoderFactory;
import com.telnevan.Chain;
import com.telnevan.IChain;
import com.telnevan.ICoderFactory;
import com.telnevan.IDGenerator;
import com.telnevan.IDisposable;
import com.telnevan.IEventHandler;
import com.telnevan.IEventHub;
import com.telnevan.IIDGenerator;
import com.telnevan.IScheduler;
import com.telnevan.Scheduler;
import com.telnevan.event.EventFactory;
import com.telnevan.event.EventTypes;
import com.telnevan.event.HZHEventHandler;
import com.telnevan.event.IEventFactory;
import com.telnevan.event.SimpleEventBus;
import com.telnevan.model.HZHEvent;
import com.telnevan.model.HZHMap;
import com.telnevan.model.HZHPeer;
import com.telnevan.model.HZHRequest;
import com.telnevan.model.HZHResponse;
import com.telnevan.network.ConnectorBase;
import com.telnevan.network.SocketChannelConnector;
import com.telnevan.network.SslSocketConnector;
import com.telnevan.util.StringUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ClientPeer
 * 
 * this class is used for connecting any hzh peer and sending requests.
 * 
 */
public class ClientPeer implements IDisposable {

	protected static Logger logger = LoggerFactory.getLogger(ClientPeer.class);

	/**
	 * IListener
	 * 
	 * 
	 */
	public interface IListener {
		/**
		 * when connector connected to the gateway.
		 * 
		 * @param clientPeer
		 */
		void onConnected(ClientPeer clientPeer);

		/**
		 * when connector disconnected to the gateway.
		 * 
		 * @param clientPeer
		 */
		void onDisconnected(ClientPeer clientPeer);

		/**
		 * when you get a response.
		 * 
		 * @param response
		 * @param clientPeer
		 */
		void onResponse(Response response, ClientPeer clientPeer);

		/**
		 * when you get any event that is not handled by the client peer itself.
		 * 
		 * @param event
		 * @param clientPeer
		 */
		void onEvent(HZHEvent event, ClientPeer clientPeer);

		/**
		 * when you get a response but can not find correct request.
		 * 
		 * @param event
		 * @param clientPeer
		 */
		void onCancelledResponse(HZHEvent event, ClientPeer clientPeer);

		/**
		 * Called when reconnect's connect attempt throws; the request queue is left as it is.
		 */
		void onConnectFailed(ClientPeer clientPeer);
	}

	protected HZHPeer peer;

	protected String gatewayId;
	private String gateway;
	private int port;

	protected ConnectorBase connector;

	// requestId chain, used for storing sending orders.
	protected IChain<Long> requestIds = new Chain<Long>();
	// ids of requests that have not been sent yet.
	protected IChain<Long> sendingQueue = new Chain<Long>();

	// request that still has not received response.
	protected Map<Long, Request> requestMap = new HashMap<Long, Request>();

	/**
	 * A scheduler created by init is disposed in dispose; one supplied through setScheduler is
	 * only used, never disposed.
	 */
	private IScheduler scheduler;
	// IDGenerator, it is used for generating requestId.
	protected IIDGenerator idGenerator = new IDGenerator();

	// depends on the time,checking if there is any timeout request.
	protected long timeoutCheckingTaskTicket = -1;
	// timeout duration for request,default value is 30 seconds.
	protected int timeout = 30 * 1000;

	protected IListener listener;

	/**
	 * 1 * 1024 * 1024 = 1,048,576 bytes. It is read only when init builds the connector, and the
	 * constructor already does that, so later changes do not reach the existing connector.
	 */
	protected int bufferSize = 1 * 1024 * 1024;

	protected boolean connected = false;

	protected boolean isSecureMode = false;

	protected ICoderFactory coderFactory;

	private IEventHub eventHub;

	private String clientToken;

	private IEventFactory eventFactory;

	/**
	 * This is the token the gateway last confirmed. It is cleared on each successful connect call,
	 * so the next request announces its token again.
	 */
	private String uploadedToken;

	private boolean autoUploadToken = true;

	private boolean schedulerReleaseNeeded = false;


	public ClientPeer(HZHPeer peer, String gateway, int port, ICoderFactory coderFactory, boolean secureMode) {
		this.peer = peer;
		this.gateway = gateway;
		this.port = port;
		this.coderFactory = coderFactory;
		this.setSecureMode(secureMode);
		init();
	}

	public ClientPeer(HZHPeer peer, String gateway, int port) {
		this(peer, gateway, port, new BuiltInTypesCoderFactory(), false);
	}

	public ConnectorBase getConnector() {
		return connector;
	}

	/**
	 * Each part is created only when missing, so repeated calls are harmless. After dispose the
	 * connector, scheduler and hub are rebuilt here.
	 */
	protected void init() {
		if (getScheduler() == null) {
			this.setScheduler(new Scheduler());
			this.schedulerReleaseNeeded = true;
		}

		if (this.getEventFactory() == null)
			this.setEventFactory(new EventFactory(new IDGenerator()));

		if (this.getEventHub() == null)
			this.setEventHub(new SimpleEventBus(2));

		if (connector == null) {
			if (this.isSecureMode)
				connector = new SslSocketConnector(-1, getPeer(), coderFactory, this.getScheduler(), this.getEventFactory(), this.getBufferSize());
			else
				connector = new SocketChannelConnector(-1, getPeer(), coderFactory, this.getScheduler(), this.getEventFactory(), this.getBufferSize());

			// "-1" registers the handler for any event type
			Map<String, IEventHandler<?>> map = new HashMap<String, IEventHandler<?>>();
			map.put("-1", eventHandler);
			connector.setListener(new EventTranslator(this.getEventHub(), this.getEventFactory(), map));
		}
	}

	/**
	 * connect to gateway peer, immediately or after the given delay in
	 * milliseconds. it must be connected at first,or else you can do nothing.
	 */
	public void connect(long delay) {
		init();
		
		// Drops an earlier delayed connect so only the latest call stays scheduled.
		if (this.recheduleTaskTicket >= 0)
			this.getScheduler().cancel(this.recheduleTaskTicket);
		
		// Even with no delay this only publishes an event; the connect itself runs when the hub
		// delivers type 153 to eventHandler.
		if (delay <= 0)
			reconnectTask.run();
		else
			recheduleTaskTicket = this.getScheduler().scheduleOnce(reconnectTask, delay);
	}

	public void connect() {
		connect(-1);
	}
	

	protected Runnable reconnectTask = new Runnable() {

		@Override
		public void run() {
			// reconnect request event
			HZHEvent e = new HZHEvent();
			e.setType(153);
			getEventHub().publishEvent(e);
		}
	};
	
	/**
	 * Connection state, the token and request sending are all changed from this handler, driven by
	 * events on the hub.
	 */
	protected HZHEventHandler eventHandler = new HZHEventHandler() {

		@Override
		public boolean onEvent(HZHEvent event) {
			switch (event.getType()) {
			case EventTypes.EVENT_TRANSFER: // transfer event
				logger.debug("transfer event received");
				// The inner event is republished, so it comes back through this same handler.
				getEventHub().publishEvent((HZHEvent) event.getData());
				break;
			case EventTypes.OPEN_EVENT: // peer connected
				connected = true;
				HZHPeer gateway = (HZHPeer) event.getData();
				gatewayId = gateway.getId();

				if (listener != null)
					listener.onConnected(ClientPeer.this);

				// Requests queued while disconnected are flushed as soon as the gateway is known.
				publishSendRequest();

				break;
			case EventTypes.CLOSE_EVENT: // peer disconnected
				connected = false;
				gatewayId = null;

				if (listener != null)
					listener.onDisconnected(ClientPeer.this);
				break;
			case 153: // reconnect
				reconnect();
				break;
			case 152: // send queued requests
				doSendReuqest();
				break;
			case 151: // write wrapped event
				writeEvent((HZHEvent) event.getData());
				break;
			case EventTypes.UPLOAD_CHANNEL_TOKEN_RESP: // token uploaded
				uploadedToken = event.getToken();
				break;
			default:
				// A response that matches no pending request, because it timed out or was
				// cancelled, goes to onCancelledResponse with the whole event.
				if (event.getData() instanceof HZHResponse) {
					boolean ok = onResponse((HZHResponse) event.getData());
					if ((!ok) && listener != null)
						listener.onCancelledResponse(event, ClientPeer.this);
				} else {

					if (listener != null)
						listener.onEvent(event, ClientPeer.this);
				}
				break;

			}

			return false;
		}
	};

	protected void reconnect() {
		// Connects only when no gateway is known or the connector no longer holds it, so a live
		// connection is not opened twice.
		if (connector != null && (gatewayId == null || !connector.hasPeer(gatewayId)))
			try {
				connector.connect(gateway, port, this.clientToken);
				this.uploadedToken = null;
			} catch (Exception e) {
				logger.error("connect to gateway failed," + "gateway:" + gateway + ",port:" + port, e);
				if (listener != null)
					listener.onConnectFailed(this);
				e.printStackTrace();
			}

	}

	protected long recheduleTaskTicket = -1;

	protected boolean sending = false;

	/**
	 * periodically checks pending requests for timeout.
	 */
	protected Runnable timeoutCheckingTask = new Runnable() {

		@Override
		public void run() {
			long current = (new Date()).getTime();
			IChain.IEnumeration<Long> enu = requestIds.getEnumeration();
			while (enu.hasMoreElements()) {
				Long id = enu.nextElement();
				Request request = requestMap.get(id);
				if (request == null)
					continue;
				// The age counts from when the request was created, not from when it was sent.
				// With the 30000 ms default and a check every 3 s, a timeout is reported 30 to
				// about 33 s after creation.
				if (current - request.getCreated().getTime() >= timeout)
					onTimeout(request);
			}

			// Stops the periodic check once nothing is pending.
			resetTimeoutTask();
		}
	};

	/**
	 * cancel a pending request.
	 * 
	 * @param reqId
	 * @return true if the request was still pending
	 */
	public boolean cancel(long reqId) {
		// An id left in sendingQueue is skipped by doSendReuqest, since its map entry is gone.
		requestIds.remove(reqId);
		return requestMap.remove(reqId) != null;
	}

	public IListener getListener() {
		return listener;
	}

	public void setListener(IListener listener) {
		this.listener = listener;
	}

	/**
	 * queues a request and triggers sending; returns the request id.
	 */
	public long sendRequest(int eventType, String subType, HZHMap data) {
		long reqId = idGenerator.generate(eventType);
		Request request = new Request(eventType, subType, data, reqId);

		// An id must be in all three structures: the queue to be sent, requestIds to be checked
		// for timeout, and the map to be matched.
		sendingQueue.add(reqId);
		requestIds.add(reqId);
		requestMap.put(request.getRequestId(), request);

		publishSendRequest();

		return reqId;
	}

	/**
	 * Same as sendRequest but does not trigger sending. Several requests can be queued this way
	 * and flushed with one submitRequest.
	 */
	public long enqueueRequest(int eventType, String subType, HZHMap data) {
		long reqId = idGenerator.generate(eventType);
		Request request = new Request(eventType, subType, data, reqId);

		sendingQueue.add(reqId);
		requestIds.add(reqId);
		requestMap.put(request.getRequestId(), request);

		return reqId;
	}

	public void submitRequest() {
		publishSendRequest();
	}

	/**
	 * The event is wrapped as type 151, so the write happens when eventHandler receives it, as
	 * requests do.
	 */
	public void sendEvent(HZHEvent e) {
		HZHEvent ewrapper = new HZHEvent();
		ewrapper.setType(151);
		ewrapper.setData(e);

		this.getEventHub().publishEvent(ewrapper);
	}

	protected void publishSendRequest() {
		HZHEvent e = new HZHEvent();
		e.setType(152);
		getEventHub().publishEvent(e);
	}

	/**
	 * Sends in queue order and stops at the first failed write. That request and the ones behind
	 * it stay queued for the next pass.
	 */
	protected void doSendReuqest() {
		synchronized (this) {
			// only one sending pass at a time, and only while a gateway is known.
			resetTimeoutTask();
			// A null gatewayId means no connection; the queue waits for the peer-connected event.
			if (sending || gatewayId == null) {
				return;
			}
			sending = true;
		}

		logger.debug("starting sending requests");

		IChain.IEnumeration<Long> enumeration = sendingQueue.getEnumeration();
		while (enumeration.hasMoreElements()) {
			Long requestId = enumeration.nextElement();
			Request request = requestMap.get(requestId);
			if (request == null)
				continue;

			if (!send(request))
				break;

			// A request leaves the queue only after a successful write.
			sendingQueue.remove(requestId);
		}

		sending = false;
	}

	protected boolean send(Request request) {
		if (!isConnected()) {
			logger.warn("send request failed,does not connect to any gateway yet," + peer);
			return false;
		}

		HZHRequest r = new HZHRequest();
		r.setData(request.getData());
		r.setId(request.getRequestId());
		r.setType(request.getSubType());

		HZHEvent e = this.getEventFactory().create(request.getEventType(), null, r);

		HZHMap data = request.getData();
		if (data != null) {
			// These control keys move from the payload onto the event. They are removed from a
			// copy, so a request left queued after a failed write still has them on the retry.
			data = new HZHMap(data);
			r.setData(data);
			if (data.containsKey("_token")) {
				e.setToken(data.getString("_token", null));
				data.remove("_token");
			}

			if (data.containsKey("_dest")) {
				e.setDest(data.getString("_dest", null));
				data.remove("_dest");
			}
		}

		// auto upload event token
		if (this.autoUploadToken) {
			// A token equal to the one the gateway last confirmed is dropped from the event. Any
			// other value is announced through a separate upload event queued on the hub.
			if (StringUtils.hasText(e.getToken()) && e.getToken().equals(this.uploadedToken))
				e.setToken(null);
			else
				this.pushUploadTokenEvent(e.getToken());
		}

		return writeEvent(e);
	}

	private void pushUploadTokenEvent(String token) {
		HZHEvent e = eventFactory.create(EventTypes.UPLOAD_CHANNEL_TOKEN, null, null);
		e.setToken(token);
		this.sendEvent(e);
	}

	/**
	 * Returns false on any exception instead of throwing, so the sending loop stops and keeps the
	 * request queued.
	 */
	protected boolean writeEvent(HZHEvent e) {
		try {
			this.connector.writeEvent(this.gatewayId, e);
			return true;
		} catch (Exception e1) {
			logger.error("sending event failed", e1);
			return false;
		}
	}

	/**
	 * Keeps one periodic check scheduled while requests are pending and none when the map is
	 * empty; a ticket of -1 means none.
	 */
	protected void resetTimeoutTask() {
		if (requestMap.size() == 0 && timeoutCheckingTaskTicket >= 0) {
			this.getScheduler().cancel(timeoutCheckingTaskTicket);
			timeoutCheckingTaskTicket = -1;
		} else if (requestMap.size() > 0 && timeoutCheckingTaskTicket < 0) {
			// The first check runs after 3 s, then every 3 s.
			timeoutCheckingTaskTicket = this.getScheduler().schedule(timeoutCheckingTask, 3 * 1000, 3 * 1000, -1);
		}
	}

	/**
	 * getter and setter of timeout.
	 */
	public int getTimeout() {
		return timeout;
	}

	/**
	 * The value is in milliseconds. It is compared against creation time on each check, so it also
	 * applies to requests already pending.
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * on request timeout.
	 * 
	 * @param request
	 */
	protected void onTimeout(Request request) {
		logger.debug("request timeout:" + request.getRequestId());
		long reqId = request.getRequestId();
		// The request is removed everywhere, so it is never sent later. A response arriving
		// afterwards goes to onCancelledResponse.
		requestMap.remove(reqId);
		requestIds.remove(reqId);
		sendingQueue.remove(reqId);

		invokeResponseHandler(Response.timeout(request));
	}

	/**
	 * check and deal with response from server.
	 * 
	 * @param response
	 * @return
	 */
	protected boolean onResponse(HZHResponse response) {
		long id = response.getRequestId();
		Request request = requestMap.get(id);

		if (request == null) {
			logger.warn("received a response,but the request is already removed,it's probably timed out or cancelled manually.");
			return false;
		}

		requestMap.remove(id);
		requestIds.remove(id);

		invokeResponseHandler(Response.success(response, request));

		// Cancels the periodic check once the last pending request is answered.
		resetTimeoutTask();

		return true;
	}

	/**
	 * invoking onResponse methods if listener has been set.
	 * 
	 * @param response
	 */
	protected void invokeResponseHandler(Response response) {
		if (listener != null)
			listener.onResponse(response, this);
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	public boolean isConnected() {
		return connected;
	}

	public HZHPeer getPeer() {
		return this.peer;
	}

	public boolean isSecureMode() {
		return isSecureMode;
	}

	public void setSecureMode(boolean isSecureMode) {
		this.isSecureMode = isSecureMode;
	}

	@Override
	public void dispose() {
		if (this.connector != null)
			this.connector.dispose();
		
		if (this.getEventHub() != null)
			this.getEventHub().dispose();
		// A null hub makes init create a fresh one on the next connect.
		this.setEventHub(null);

		if (scheduler != null) {
			scheduler.cancel(timeoutCheckingTaskTicket);
			scheduler.cancel(recheduleTaskTicket);
			if (this.schedulerReleaseNeeded)
				scheduler.dispose();
		}
		// The tickets belong to this scheduler; init builds a new one on the next connect.
		timeoutCheckingTaskTicket = -1;
		recheduleTaskTicket = -1;
		scheduler = null;
		this.connector = null;
	}

	public IScheduler getScheduler() {
		return scheduler;
	}

	/**
	 * The connector keeps the scheduler it was built with in the constructor. A scheduler set
	 * later only drives the timeout check and delayed connects.
	 */
	public void setScheduler(IScheduler scheduler) {
		this.scheduler = scheduler;
		this.schedulerReleaseNeeded = false;
	}

	public IEventFactory getEventFactory() {
		return eventFactory;
	}

	public void setEventFactory(IEventFactory eventFactory) {
		this.eventFactory = eventFactory;
	}

	/**
	 * Takes effect on the next connect attempt.
	 */
	public void setGateway(String gateway, int port) {
		this.gateway = gateway;
		this.port = port;
	}

	public IEventHub getEventHub() {
		return eventHub;
	}

	public void setEventHub(IEventHub eventHub) {
		this.eventHub = eventHub;
	}

	public String getClientToken() {
		return clientToken;
	}

	/**
	 * Passed to the connector on every connect attempt.
	 */
	public void setClientToken(String clientToken) {
		this.clientToken = clientToken;
	}

	public boolean isAutoUploadToken() {
		return autoUploadToken;
	}

	public void setAutoUploadToken(boolean autoUploadToken) {
		this.autoUploadToken = autoUploadToken;
	}

}

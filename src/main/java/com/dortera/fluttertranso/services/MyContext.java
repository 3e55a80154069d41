/*
 * A single shared client context that owns one ClientPeer connection, tracks its connection
 * status, matches responses to callbacks by request id and passes events and status changes on to
 * chains of handlers. connect builds a peer and installs the listener. That listener sets the
 * status, syncs the server clock on connect and feeds responses back through callbackMap.
 * sendRequest only queues work once the status is CONNECTED; otherwise it answers the callback
 * with 508 at once. The promise form of send parks each PromiseResponseHandler in a list until it
 * settles. dispose fails those pending handlers, closes the client and resets every field to its
 * initial state.
 */
package com.dortera.fluttertranso.services;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.telnevan.BuiltInTypesCoderFactory;
import com.telnevan.IConnector;
import com.telnevan.IDisposable;
import com.telnevan.model.HZHEvent;
import com.telnevan.model.HZHMap;
import com.telnevan.model.HZHPeer;
import com.telnevan.model.HZHResponse;
import com.telnevan.model.HZHString;
import com.telnevan.model.utils.HZHUtils;
import com.telnevan.task.IFuture;
import com.telnevan.task.IPromise;
import com.telnevan.task.TaskUtils;
import com.dortera.fluttertranso.ChainHandler;
import com.dortera.fluttertranso.ICallback;
import com.dortera.fluttertranso.IHandler;
import com.dortera.fluttertranso.IRequester;
import com.dortera.fluttertranso.RequestEvent;
import com.dortera.fluttertranso.TransoException;
import com.dortera.fluttertranso.cache.HZHCacheProxy;
import com.dortera.fluttertranso.cache.ICache;
import com.dortera.fluttertranso.chat.IChatManger;
import com.dortera.fluttertranso.util.Utils;
import com.dortera.transo.clientlib.ClientPeer;
import com.dortera.transo.clientlib.Response;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyContext implements IRequester, IDisposable {

    /**
     * Status codes kept in status; status starts at 0, which is none of these, and dispose returns
     * it to 0.
     */
    public static final int CONNECTED = 1;
    public static final int CONNECTFAILED = 2;
    public static final int CONNECTING = 3;
    public static final int DISCONNECTED = 4;

	static String TAG = "MyContext";

    /**
     * Returns null when the cache cannot be opened; the IOException is only logged, so callers
     * must cope with a null cache.
     */
    public static ICache<String, HZHMap> createCache(Context context, String cachename){
        ICache<String, HZHMap> result = null;
        try {
            result = new HZHCacheProxy<>(context, cachename);
        } catch (IOException e) {
            Log.e(TAG, "failed to create cache,cache name:" + cachename, e);
        }
        return result;
    }
	
	public int getStatus() {
		return status;
	}

	/**
	 * Unless force is set, a call made while CONNECTED or CONNECTING does nothing; otherwise any
	 * old client is replaced. The outcome arrives later through listener as onConnected or
	 * onConnectFailed.
	 */
	public void connect(String host,
			int port,
			String id,
			int connectTimeoutInSeconds,
			HZHMap extraData,
			boolean isSSL ,
			boolean force)
	{
		Log.d(TAG, "connect,force:" + force + ",status:" + this.status + ",client.IsConnected:"+ (client==null?false:client.isConnected()));
		if(!force && (this.status == CONNECTED||this.status == CONNECTING)){
			return;
		}
		// The listener is detached before dispose so callbacks from the old peer can no longer
		// overwrite status or reach the handlers.
		if (client != null){
			client.setListener(null);
			client.dispose();
		}
		client = new ClientPeer(
				buildClientPeer(id, extraData),
				host,
				port,
				new BuiltInTypesCoderFactory(),
				isSSL);
		this.client.setListener(this.listener);
		// Set before connect() so that a listener callback fired during the call is not
		// overwritten by CONNECTING afterwards; it also makes an unforced connect issued meanwhile
		// return early.
		this.status = CONNECTING;
		client.connect(connectTimeoutInSeconds);
	}
	/**
	 * Defaults are added with putIfAbsent, so values the caller supplied win. For example,
	 * {"timeout": 10} keeps 10 and gains os, version and id. The caller's map is changed in place
	 * before HZHUtils.fillObject copies it onto the new peer.
	 */
	public HZHPeer buildClientPeer(String id, HZHMap extraData)
	{
		HZHPeer peer = new HZHPeer();
	
		if(extraData == null)
		{
			extraData = new HZHMap();
		}
		extraData.putIfAbsent("os", "Android");
		extraData.putIfAbsent("version", "0.9.1.19");
		extraData.putIfAbsent("id", id);
		extraData.putIfAbsent("timeout", 30);
		
		HZHUtils.fillObject(peer, extraData);
		return peer;
	}
	/**
	 * When not connected, the callback is answered synchronously with 508 "not connected", nothing
	 * is queued, and -1 is returned. Otherwise requestBaseData is merged into data without
	 * overriding keys already present: data {"a":1} with base {"a":2,"t":"x"} is sent as
	 * {"a":1,"t":"x"}. The data map is changed in place.
	 */
	public Long sendRequest(int requestCode,
			String resourceCode,
			final HZHMap data,
			WeakReference<ICallback<HZHResponse>> callbackInstance)
	{
		if(this.status != CONNECTED)
		{
			// callbackInstance itself must not be null; only its referent may have been collected.
			if(callbackInstance.get()!=null) {
				callbackInstance.get().onResult(HZHResponse.create(508, new HZHString("not connected")));
			}
			return -1l;
		}
		if(requestBaseData!=null) {
			for(String propertyName:requestBaseData.keySet()){
				if(!data.containsKey(propertyName)){
					data.put(propertyName, this.requestBaseData.get(propertyName));
				}
			}
		}
		// Queued, and sent only once its callback is in the map: an answer may come back at once.
		Long requestId = client.enqueueRequest(requestCode, resourceCode, data);
		this.callbackMap.put(requestId, callbackInstance);
		client.submitRequest();
		return requestId;
	}

	private void syncServerTime(ClientPeer client){
		IConnector connector = client.getConnector();
		String gatewayAddress=null;
		// the gateway peer's address starts with "GT"
		for (String address: connector.getPeers()){
			if(address.startsWith("GT")){
				gatewayAddress=address;
				break;
			}
		}
		// If no peer address matches, the clock base is left as it was, so getServerClock keeps
		// returning 0 until a gateway peer has been seen.
		if(gatewayAddress!=null){
			// The remote timestamp is paired with elapsedRealtime taken at the same moment, which
			// lets getServerClock advance it later.
			long serverTimeBase = connector.getConnection(gatewayAddress).getRemotePeer().getTimestamp();
			setServerClock(serverTimeBase, SystemClock.elapsedRealtime());
		}
	}
	
	/**
	 * Eagerly created singleton; the private constructor leaves getInstance as the only way to
	 * reach it.
	 */
	private static MyContext instance = new MyContext();
	public static MyContext getInstance()
	{
		return instance;
	}
	private MyContext()
	{
	}
	/**
	 * Request id to callback. Entries are added by sendRequest and removed by onResponse or
	 * cleared by dispose; values are weak, so this map alone does not keep a callback alive.
	 */
	private Map<Long, WeakReference<ICallback<HZHResponse>>> callbackMap = new HashMap<Long, WeakReference<ICallback<HZHResponse>>>();

	private ChainHandler<HZHEvent> eventChainHandler = new ChainHandler<HZHEvent>();
	private ChainHandler<Integer> statusChangedHandler = new ChainHandler<Integer>();
	private int status = 0;
	private ClientPeer client;
	private Context context;
    private IChatManger chatManger;
    private Map<String,String> options=new HashMap<>();

	/**
	 * Installed on each new ClientPeer by connect. Each state callback updates status before
	 * notifying handlers, so a handler that reads getStatus sees the new value.
	 */
	private ClientPeer.IListener listener = new ClientPeer.IListener() {
	    
	    @Override
	    public void onConnected(ClientPeer client)
	    {
	        status = CONNECTED;
	        // The clock is synced before handlers are notified, so a status handler can read
	        // getServerClock right away.
	        syncServerTime(client);
            sendStatusChangedEvent(status);
	        Log.d(TAG, "connect to gateway");
	    }
	    
	    @Override
	    public void onDisconnected(ClientPeer client)
	    {
	        status = DISCONNECTED;
	        sendStatusChangedEvent(status);
	    }
	    
	    @Override
	    public void onConnectFailed(ClientPeer client)
	    {
	        status = CONNECTFAILED;
            sendStatusChangedEvent(status);
	        Log.d(TAG, "failed to connect to gateway");
	    }

        private void sendStatusChangedEvent(int status){
            statusChangedHandler.handle(status);
        }
	    
	    @Override
	    public void onResponse(Response response, ClientPeer client) {
            Long requestId = response.getRequest().getRequestId();
            // The entry is removed, so each id is answered at most once; a second answer for the
            // same id, or one whose callback was collected, is dropped.
            WeakReference<ICallback<HZHResponse>> callbackReference = callbackMap.remove(requestId);
            if(callbackReference!=null&&callbackReference.get()!=null)
            {
                callbackReference.get().onResult(response.getResponse());
            }
	    }
	    
	    @Override
	    public void onEvent(HZHEvent event, ClientPeer client) {
            eventChainHandler.handle(event);
	    }
	    
	    @Override
	    public void onCancelledResponse(HZHEvent requestData, ClientPeer client) {
	    }
	};
	
	public void onEvent(IHandler<HZHEvent> eventHandler)
	{
		this.eventChainHandler.addHandler(eventHandler);
	}
	
	public void removeEventHandler(IHandler<HZHEvent> eventHandler)
	{
		this.eventChainHandler.removeHandler(eventHandler);
	}
	
	/**
	 * Changes status and notifies handlers without touching the client. For example, setting
	 * DISCONNECTED lets a later connect without force go ahead.
	 */
	public void changeStatus(int status)
	{
		this.status = status;
        statusChangedHandler.handle(status);
	}

	@Override
	public void send(RequestEvent requestEvent,
			WeakReference<ICallback<HZHResponse>> callbackInstance) {
        sendRequest(requestEvent.getType(),
                requestEvent.getSubType(),
                requestEvent.getRequestData(), callbackInstance);
	}
	@Override
	public IFuture<HZHResponse> send(RequestEvent requestEvent) {
		// The handler settles the promise. When not connected, sendRequest calls it synchronously
		// with 508, so the returned future has already failed.
		IPromise<HZHResponse> promise = TaskUtils.newPromise();
		PromiseResponseHandler responseHandler = new PromiseResponseHandler(promise,
				this.promiseResponseHandlers);
		this.send(requestEvent, new WeakReference<ICallback<HZHResponse>>(responseHandler));
		return promise.getFuture();
	}
	/**
	 * Adds itself to the shared list when built and removes itself once settled. The list holds it
	 * strongly while callbackMap holds it only weakly.
	 */
	protected static class PromiseResponseHandler implements ICallback<HZHResponse> {
	    private IPromise<HZHResponse> promise;
	    private List<PromiseResponseHandler> selfContainedList;
	    public  PromiseResponseHandler(IPromise<HZHResponse> promise, 
	            List<PromiseResponseHandler> selfContainedList) {
	        this.promise = promise;
	        this.selfContainedList = selfContainedList;
	        selfContainedList.add(this);
	    }
        @Override
        public void onResult(HZHResponse result) {
        	// The raw response is attached before settling, so a failed future still carries it.
        	promise.addAttr("response", result);
            // Only 200 counts as success; any other code, including the 508 from sendRequest or
            // dispose, becomes a TransoException tagged with the response.
            if(result.getCode() == HttpURLConnection.HTTP_OK)
            {
                promise.trySuccess(result);
            }
            else
            {
                TransoException error = Utils.Companion.getError(result);
                error.setTag(result);
                promise.tryFailure(error);
            }
	        selfContainedList.remove(this);
        }
        @Override
        public void onError(Throwable error, Object tag) {
        	promise.tryFailure(error);
	        selfContainedList.remove(this);
        }
	};
	protected List<PromiseResponseHandler> promiseResponseHandlers = new ArrayList<PromiseResponseHandler>(); 
	
	
	public Context getContext() {
		return context;
	}
	public void setContext(Context context) {
		this.context = context;
	}
	public void onStatusChanged(IHandler<Integer> statusChangedHandler) {
		this.statusChangedHandler.addHandler(statusChangedHandler);
	}
	public void removeStatusChanged(
			IHandler<Integer> statusChangedHandler) {
		this.statusChangedHandler.removeHandler(statusChangedHandler);
	}
    public Map<String, String> getOptions() {
        return options;
    }

    /**
     * A server timestamp and the elapsedRealtime captured with it; a server base of 0 means not
     * yet synced.
     */
    private long mServerTimeBase;
    private long mSystemTimeBase;
    /**
     * Returns 0 until a positive base is set; after that it returns the base plus the monotonic
     * time elapsed since capture. For example, base 1000000 captured at local 5000 and read at
     * 7500 gives 1002500. Changes to the wall clock do not affect it.
     */
    public long getServerClock() {
        long serverTime = 0;
        long server = mServerTimeBase;
        long local = mSystemTimeBase;

        if (server > 0) {
            long current = SystemClock.elapsedRealtime();
            serverTime = server + (current - local);
        }
        return serverTime;
    }

    void setServerClock(long server, long local) {
        mServerTimeBase = server;
        // A non-positive local time means "now".
        mSystemTimeBase = local > 0 ? local
                : SystemClock.elapsedRealtime();
    }

    public IChatManger getChatManger() {
        return chatManger;
    }

    public void setChatManger(IChatManger chatManger) {
        this.chatManger = chatManger;
    }

    @Override
    public void dispose() {
        // Requests still awaiting an answer fail as not connected, before the chat manager closes.
        for(PromiseResponseHandler handler : new ArrayList<>(promiseResponseHandlers)){
            handler.onResult(HZHResponse.create(508, new HZHString("not connected")));
        }
        if(chatManger!=null){
            chatManger.dispose();
        }
        if (client != null){
            client.setListener(null);
            client.dispose();
        }
        chatManger = null;
        client = null;
        // Handlers registered earlier, such as those added by services in their constructors, are
        // dropped and must be registered again.
        eventChainHandler.clearHandlers();
        statusChangedHandler.clearHandlers();
        context = null;
        callbackMap.clear();
        status = 0;
    }

    /**
     * Merged into every outgoing request by sendRequest; null adds nothing.
     */
    private HZHMap requestBaseData;

    public HZHMap getRequestBaseData() {
        return requestBaseData;
    }

    public void setRequestBaseData(HZHMap requestBaseData) {
        this.requestBaseData = requestBaseData;
    }
}

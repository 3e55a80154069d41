/*
 * Runs the per-connection handshake and event dispatch over a socket that subclasses provide. One
 * side sends OPEN_REQUEST, and the other checks its token and answers OPEN_RESPONSE. When
 * tryProtocolV11 is on, the side receiving the response sends PROTOCOL_UPDATE_REQUEST with its
 * coder types, and both sides then move input and output to a CoderFactory4Protocol11 built from
 * the agreed types. While that exchange is pending, inUpdatingProtocol holds back other outgoing
 * events, and TimeoutChecker either falls back to the old coder or closes a connection that never
 * opened. Received events get route info; system events are handled here and the rest go to the
 * listener.
 */
package com.telnevan.network;

import com.telnevan.ICoder;
import com.telnevan.ICoderFactory;
import com.telnevan.IInput;
import com.telnevan.IOutput;
import com.telnevan.IScheduler;
import com.telnevan.VersionMismatchException;
import com.telnevan.app.CoderFactory4Protocol11;
import com.telnevan.event.EventTypes;
import com.telnevan.event.IEventFactory;
import com.telnevan.io.SocketChannelBufferInput;
import com.telnevan.model.HZHError;
import com.telnevan.model.HZHEvent;
import com.telnevan.model.HZHMap;
import com.telnevan.model.HZHPeer;
import com.telnevan.model.utils.HZHUtils;
import com.telnevan.util.StringUtils;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class NetworkConnectionBase extends PeerConnection{
	/**
	 * The top byte of an event type picks its category: for example 0x01000005 & EVENT_TYPE_MASK
	 * gives 0x01000000, a system event.
	 */
	public static final int SYSTEM_EVENT_MASK = 0x01000000;//系统事件
	public static final int REQUEST_EVENT_MASK = 0x03000000;//请求事件
	public static final int EVENT_TYPE_MASK = 0xFF000000;//事件类型掩码
	protected static Logger logger=LoggerFactory.getLogger(NetworkConnectionBase.class);
	protected  boolean isClient;
	protected String channelToken;
	protected  ICoderFactory coderFactory;
	protected ExecutorService executor;
	protected IScheduler scheduler;
	protected IEventFactory  eventFactory;
	/**
	 * Serializes writeRoot and flush so that events from different threads are not interleaved on
	 * the output.
	 */
	protected Object writeLock=new Object();
	protected IInput  input;
	protected IOutput output;
	/**
	 * Ticket of the current TimeoutChecker schedule, cancelled and replaced when onOpen runs.
	 */
	protected long scheduleTicket;	
    private int openTimeoutInSeconds=3;//连接通信超时时间，在超时时间内没有收到打开请求，就断开
	private boolean tryProtocolV11 = true;
	private long lastHeartBeat;	
	/**
	 * readFromInput ignores the first two mismatches and rethrows the third, since the check is
	 * count > 2; the count is never reset.
	 */
	private int versionMismatchTimes=0;
	private static final int VERSION_MISMATCH_TOLORANCE = 2;
	protected boolean tokenSet=false;//如果已经有token被设置为默认，则在收到请求事件时，token为空就加入频道token
	
	/**
	 * 是否正在执行协议更新，如果正在执行协议更新，则不允许发送其他消息
	 */
	private boolean inUpdatingProtocol=false;
	/**
	 * On the side answering an update request, the filtered types and flag wait here until the
	 * response has been written, so that the response still goes out with the old coder.
	 */
	Integer[] tmpProtocolTypeArray=null;
	int tmpProtoclFlag;
	/**
	 * Starts at construction time, so the idle check counts from creation until the first event
	 * arrives.
	 */
	private long lastEvent=System.currentTimeMillis();
	public NetworkConnectionBase(HZHPeer peer, boolean isClient,ICoderFactory coderFactory,IScheduler scheduler,IEventFactory eventFactory) {
		super(peer);
		this.isClient=isClient;
		this.coderFactory=coderFactory;
		this.scheduler = scheduler;
		this.eventFactory = eventFactory;
	}
	@Override
	public String toString() {
		return this.getClass().getName() + " [remoteAddress="
				+ getRemoteAddress() + ", localAddress="
				+ getLocalAddress() + ", remotePeer="
				+ getRemotePeerId() + "]";
	}
	
	protected String getRemotePeerId(){
		if (getRemotePeer() == null)
			return null;
		return getRemotePeer().getId();
	}
	
	protected void scheduleOpenTimeoutChecker(){
		long timeout=openTimeoutInSeconds*1000;
		// The timeout in milliseconds is passed as both of the first two timing arguments; the
		// default 3 seconds gives 3000.
		scheduleTicket=scheduler.schedule(new TimeoutChecker(this), timeout, timeout,-1);
	}
	
	protected void sendOpenRequest(){
		HZHPeer local = getLocalPeer();
		// The local peer is sent as the request data, so its timestamp is refreshed first.
		local.setTimestamp(new Date().getTime());
		HZHEvent req = eventFactory.create(EventTypes.OPEN_REQUEST,local.getId(),local);
		req.setToken(getToken());
		writeEvent(req, true);
	}
	
	protected boolean writeEvent(HZHEvent event,boolean closeOnFailure){
		// During a protocol update, every other event is dropped with false; nothing is written
		// and the socket is not closed.
		if (inUpdatingProtocol && event.getType()!=EventTypes.PROTOCOL_UPDATE_REQUEST && event.getType()!=EventTypes.PROTOCOL_UPDATE_RESPONSE)
		{
			return false;
		}
		try{
			pushEvent(event);
			return true;
		}catch(Exception e){
			logger.error("writing event failed",e);
			// Callers that pass false, such as close and handleCloseRequest, do their own closing
			// with their own reason code.
			if (closeOnFailure)
				closeSocket(1);
			return false;
		}		
	}
	
	/**
	 * 从输入中读取一个对象
	 * @return
	 * @throws IOException
	 */
	protected ICoder readFromInput() throws IOException{
		try{
			// Null input yields null, the same result as when no data is available.
			if (input==null)
				return null;
			return input.readRootObject();
		}catch(SocketChannelBufferInput.NoDataAvailableException e){
			logger.debug("no data available in this channel");
		}catch(VersionMismatchException e){
			logger.warn("protocol version mismatch",e);
			versionMismatchTimes++;
			// The third mismatch escapes to the caller; earlier ones return null like an empty
			// read.
			if (versionMismatchTimes>VERSION_MISMATCH_TOLORANCE)
				throw e;
		}
		return null;
	}
	@Override
	public void pushEvent(HZHEvent event) throws IOException {
		synchronized (writeLock){
			// An event with an empty source is stamped with the local peer id before it is
			// written.
			if (!StringUtils.hasText(event.getSource()))
				event.setSource(getLocalPeer().getId());
			this.output.writeRoot(event);
			this.output.flush();
		}
		// Runs outside the lock; it counts the event and may apply a pending protocol update.
		onEventSent(event);
		
	}
	protected boolean validate(HZHEvent event) {
		return true;
	}
	
	
	/**
	 * 收到事件
	 * @param ev
	 */
	protected void onNewEvent(HZHEvent ev){
		if (logger.isDebugEnabled())
			logger.debug("new event received:"+ev);
		// Updated before validation, so even rejected events keep the idle timer from firing.
		this.lastEvent=System.currentTimeMillis();
		// Appends the local id: a route "a,b" on local peer "c" becomes "a,b,c", and an empty
		// route becomes "c".
		setRouteInfo(ev);
		if (!validate(ev))
			return;
		//如果正在执行协议更新时收到非协议更新的事件，则停止等待协议更新
		if (inUpdatingProtocol && ev.getType()!=EventTypes.PROTOCOL_UPDATE_REQUEST && ev.getType()!=EventTypes.PROTOCOL_UPDATE_RESPONSE){
			StopWaitingForProtocolUpgrading();						
		}
		if ((ev.getType() & EVENT_TYPE_MASK)==SYSTEM_EVENT_MASK)
		{
			handleSystemEvent(ev);
		}else{
			setChannelToken(ev);
			throwEvent(ev);						
		}
	}
	protected void StopWaitingForProtocolUpgrading() {
		inUpdatingProtocol= false;
		if (!isOpened())
			onOpen();
	}
	/**
	 * 设置事件路由信息
	 * @param ev
	 */
	protected void setRouteInfo(HZHEvent ev) {
		String route=ev.getRoute();
		route=(StringUtils.hasText(route)? route+",":"")+this.getLocalPeer().getId();
		ev.setRoute(route);
	}
	/**
	 * 触发事件
	 * @param ev
	 */
	protected void throwEvent(HZHEvent ev) {
		onEventReceived(ev);
		if (listener != null) {
			listener.onEvent(ev, this);
		}
	}
	/**
	 * @param ev
	 */
	protected void setChannelToken(HZHEvent ev) {
		// Only request events qualify, meaning top byte 0x03: for example 0x03000010 &
		// EVENT_TYPE_MASK equals REQUEST_EVENT_MASK. The event's token must also be empty and a
		// channel token must have been set.
		if (tokenSet && !StringUtils.hasText(ev.getToken()) && (ev.getType() & EVENT_TYPE_MASK)==REQUEST_EVENT_MASK){
			ev.setToken(channelToken);
		}
	}
	/**
	 * 处理系统事件
	 * @param ev
	 */
	protected void handleSystemEvent(HZHEvent ev) {
		switch(ev.getType()){
		case EventTypes.OPEN_REQUEST:
			handleOpenResquest(ev);
			break;
		case EventTypes.OPEN_RESPONSE:
			handleOpenResponse(ev);
			break;
		case EventTypes.CLOSE_REQUEST:
			handleCloseRequest();
			break;
		case EventTypes.CLOSE_RESPONSE:
			// Closes at once with reason 3, the same code close() uses for its delayed or fallback
			// close.
			closeSocket(3);
			break;
		case EventTypes.HEARTBEAT:
			if (logger.isDebugEnabled())
				logger.debug("heart beat message arrived from "+getRemotePeerId());
			// The client measures the round trip from its last heartbeat write; the server instead
			// answers with a heartbeat of its own.
			if (isClient)
			{
				logger.info("heart beat finished[round="+(System.currentTimeMillis()-lastHeartBeat)+"ms]");
			}else{
				//回复心跳
				writeHeartBeatEvent();
			}
			break;
		case EventTypes.PROTOCOL_UPDATE_REQUEST:
			onProtocoUpdateRequest(ev);
			break;
		case EventTypes.PROTOCOL_UPDATE_RESPONSE:
			onProtocolUpdateResponse(ev);
			break;
		case EventTypes.UPLOAD_CHANNEL_TOKEN:
			handleUpdateChannelToken(ev);
			break;
		default:
			// Unknown system types reach the listener without the channel-token fill that ordinary
			// events get.
			throwEvent(ev);
			break;
		}
	}
	
	protected void handleUpdateChannelToken(HZHEvent ev) {
		// An empty token stores an empty channelToken but leaves tokenSet as it was.
		channelToken=ev.getToken();
		if (StringUtils.hasText(channelToken))
			tokenSet=true;
		//回送
		HZHEvent ret = eventFactory.create(EventTypes.UPLOAD_CHANNEL_TOKEN_RESP, peer==null?"":peer.getId(), null);
		ret.setToken(channelToken);
		writeEvent(ret, false);
	}
	/**
	 * @param ev
	 */
	protected void handleOpenResquest(HZHEvent ev) {
		// A request whose data is not an HZHPeer gets no answer, and the open timeout later closes
		// the connection.
		if (ev.getData() instanceof HZHPeer)
		{
			HZHPeer local=getLocalPeer();
			local.setTimestamp(new Date().getTime());
			setRemotePeer((HZHPeer) ev.getData());
			HZHEvent ret = eventFactory.create(EventTypes.OPEN_RESPONSE,local.getId(),local);
			// A rejected token closes the socket with reason 4 and no OPEN_RESPONSE is sent.
			if (!authorize(ev.getToken(),local)){
				closeSocket(4);
				return;
			}
			this.writeEvent(ret, true);
			// With v1.1 on, the connection waits for the peer's update request; TimeoutChecker
			// falls back and opens if none arrives.
			if (this.tryProtocolV11){
				//等待协议更新，协议更新完成后在updateProtocol方法里
				//去掉该标记并调用onOpen方法
				this.inUpdatingProtocol=true;
			}else
			{
				this.onOpen();
			}
			
		}
	}
	/**
	 * 处理openresponse事件
	 * @param ev
	 */
	protected void handleOpenResponse(HZHEvent ev) {
		if (ev.getData() instanceof HZHPeer)
		{
			this.setRemotePeer((HZHPeer) ev.getData());
			// With v1.1 off, a heartbeat is written and the connection opens at once.
			if (this.tryProtocolV11)
			{
				sendProtocolUpdateRequest();
			}else{
				writeHeartBeatEvent();
				this.onOpen();
			}
			
		}
	}
	// The read thread and the timeout checker may both get here; only the first opens.
	private synchronized void onOpen() {
		if (isOpened())
			return;
		setOpened(true);
		//重设timeout调度器
		scheduler.cancel(scheduleTicket);
		// Uses the smaller of the two peers' timeouts: remote 30 and local 60 gives 30000 ms. The
		// remote peer must already be set.
		long timeout=Math.min(getRemotePeer().getTimeout(),getLocalPeer().getTimeout())*1000;
		scheduleTicket=scheduler.schedule(new TimeoutChecker(this), timeout, timeout,-1);
		if (listener!=null)
		{
			// The listener is told from a scheduled task rather than on this thread, with a delay
			// of 1 passed to scheduleOnce.
			scheduler.scheduleOnce(new Runnable(){
				@Override
				public void run() {
					listener.onConnected(NetworkConnectionBase.this);
				}}, 1);
			
		}
	}
	
	protected void resetLocalPeerTimestamp(){
		getLocalPeer().setTimestamp(new Date().getTime());
	}
	
	@Override
	public void close() {
		resetLocalPeerTimestamp();
		// If the CLOSE_REQUEST is written, the socket closes after a 5000 delay; a CLOSE_RESPONSE
		// arriving sooner closes it at once with the same reason 3. If the write fails, including
		// while a protocol update is pending, the socket closes immediately.
		if (writeEvent(eventFactory.create(EventTypes.CLOSE_REQUEST,getLocalPeer().getId(),getLocalPeer()), false)){
			scheduler.scheduleOnce(new Runnable(){
				@Override
				public void run() {
					closeSocket(3);
				}
			}, 5000);
		}
		else{
			closeSocket(3);
		}
            
	}

	protected abstract void closeSocket(int reason);
	//发放协议更新请求
	protected void sendProtocolUpdateRequest() {
		HZHMap map = new HZHMap();
		// Offers every type registered in the current coder factory.
		map.put("types", HZHUtils.coderize(coderFactory.getTypeArray()));
		map.put("flag", 3);
		// The request is exempt from the update block, so it is written before inUpdatingProtocol
		// is set.
		this.writeEvent(eventFactory.create(EventTypes.PROTOCOL_UPDATE_REQUEST, this.peer.getId(),map), true);
		//标记正在等待回复
		this.inUpdatingProtocol=true;
	}
	protected void filterClientTypes(List<Integer> types) {
		//删除服务器没有注册的类型
		Map<Integer,Class<ICoder>> classMap=coderFactory.getTypeMap();
		Iterator<Integer>iter=types.iterator();
		while(iter.hasNext()){
			Integer type=iter.next();
			// Type 0 is always kept; any other type stays only if registered here. For example,
			// [0,5,9] with only 5 registered becomes [0,5].
			if (type!=0 && !classMap.containsKey(type)){
				iter.remove();
				logger.debug("removed unsupported type:"+type);
			}
		}
	}
	protected void onProtocoUpdateRequest(HZHEvent ev) {
		// With v1.1 off, a heartbeat answers the request; on the requesting side it ends the wait
		// through onNewEvent, and that side opens with its old coder.
		if (!this.tryProtocolV11)
		{
			writeHeartBeatEvent();
			return;
		}
		// The data is assumed to be an HZHMap; a different payload makes the cast throw.
		HZHMap data=(HZHMap) ev.getData();
		tmpProtoclFlag=data.getInt("flag");
		List<Integer> types = data.getList("types", Integer.class);
		//过滤掉服务器不支持的类型
		//防止攻击性的输入，
		filterClientTypes(types);
		tmpProtocolTypeArray = types.toArray(new Integer[0]);
		// The filtered list is echoed back, so both sides build their factory from the same types.
		data.put("types", HZHUtils.coderize(tmpProtocolTypeArray));
		this.writeEvent(eventFactory.create(EventTypes.PROTOCOL_UPDATE_RESPONSE, this.peer.getId(),data), true);
	}
	@Override
	protected void onEventSent(HZHEvent ev){
		super.onEventSent(ev);
		// If writing the response threw, pushEvent never reaches this call, so the update is not
		// applied.
		if (ev.getType()==EventTypes.PROTOCOL_UPDATE_RESPONSE && tmpProtocolTypeArray!=null){
			updateProtocol(this.tmpProtoclFlag, tmpProtocolTypeArray);
			this.tmpProtocolTypeArray=null;
		}
	}
	protected void onProtocolUpdateResponse(HZHEvent ev) {
		HZHMap data=(HZHMap) ev.getData();
		// The requesting side applies the returned list as it is, since the other side has already
		// filtered it.
		updateProtocol(data.getInt("flag"),data.getList("types", Integer.class).toArray(new Integer[0]));
	}
	/**
	 * 更新协议，
	 * @param types
	 */
	protected void updateProtocol(int flag,Integer[] types) {
		Map<Integer,Class<ICoder>> classMap=coderFactory.getTypeMap();
		// The new factory reuses the current type map and is set on both input and output, which
		// must not be null.
		coderFactory=new CoderFactory4Protocol11(classMap,types);
		input.setFactory(coderFactory);
		output.setFactory(coderFactory);
		this.inUpdatingProtocol=false;
		if (!this.isOpened())
			this.onOpen();
		logger.info("protocol updated to v11");
	}
	protected void handleCloseRequest() {
		resetLocalPeerTimestamp();
		// Same pattern as close() but with reason 2 and a 2000 delay.
		if (writeEvent(eventFactory.create(EventTypes.CLOSE_RESPONSE,getLocalPeer().getId(),getLocalPeer()), false)){
			scheduler.scheduleOnce(new Runnable(){
				@Override
				public void run() {
					closeSocket(2);
				}
			}, 2000);
		}
		else{
			closeSocket(2);
		}
	}
	
	protected void onClose(int reason) {
		// Reports the reason code as the HZHError code to the listener, which in ConnectorBase
		// removes the peer from its registry.
		setOpened(false);
		if (listener!=null)
		{
			listener.onDisconnected(this,new HZHError(reason,null));
		}
	}
	/**
	 * 写心跳事件
	 */
	protected void writeHeartBeatEvent() {
		this.writeEvent(eventFactory.create(EventTypes.HEARTBEAT, getLocalPeer().getId(), null),true);
		// Recorded after the write attempt; the client's heartbeat round-trip log measures from
		// here.
		this.lastHeartBeat=System.currentTimeMillis();
	}
	/**
	 * Runs on the scheduler for one connection. Before the connection opens it ends the handshake
	 * wait, and after that it sends client heartbeats and closes idle connections.
	 */
	protected static class TimeoutChecker implements Runnable{
		private NetworkConnectionBase connection;
		private long timeout;
		/**
		 * @param connection
		 */
		public TimeoutChecker(NetworkConnectionBase connection) {
			super();
			this.connection = connection;
			// Uses only the local timeout plus a 5000 ms margin, fixed at construction: a local
			// timeout of 30 gives 35000 ms.
			this.timeout = connection.getLocalPeer().getTimeout()*1000+5000;
		}
		@Override
		public void run() {
			// Before opening, a pending protocol update falls back to the original coder and
			// opens. Any other unopened state means no handshake arrived, so the connection is
			// closed.
			if (!connection.isOpened()){
				if (connection.inUpdatingProtocol){
					connection.inUpdatingProtocol=false;
					if (connection.isClient)
					{
						logger.info("remote peer doesn't responde to update protocol request in time,assume it doesn't support protocol v11");
					}
					else{
						logger.info("remote peer doesn't send a update protocol request,fall back to original protocol");
					}
					connection.onOpen();
				}else{
					logger.warn("haven't received open request for "+timeout+" ms,so close it,remote:"+connection.getRemoteAddress());
					connection.close();
				}
				return;
			}
			// Once the connection is open, only the client sends heartbeats, and either side
			// closes after more than timeout ms without a received event.
			if (connection.isClient)
				connection.writeHeartBeatEvent();
			long currentTime=System.currentTimeMillis();
			
			if (currentTime-connection.lastEvent>timeout)
			{
				logger.warn("haven't receive any event from peer for "+(currentTime-connection.lastEvent)+" ms,so try to close it." +
						"peer id:"+connection.getRemotePeer().getId());
				connection.close();
			}
			
		}
	}
	public void onWriteEventFailed(HZHEvent event,Throwable e){
		// The failed event becomes the data of an INNER_WRITE_EVENT_FAILED event that goes
		// straight to the listener, without route info or receive counting.
		HZHEvent err=this.eventFactory.create(EventTypes.INNER_WRITE_EVENT_FAILED, getLocalPeer().getId(), event);
		if (getRemotePeer()!=null)
			err.setDest(getRemotePeer().getId());
		if (listener != null)
			listener.onEvent(err,this);
	}
	/**
	 * @return the executor
	 */
	public ExecutorService getExecutor() {
		return executor;
	}
	/**
	 * @param executor the executor to set
	 */
	public void setExecutor(ExecutorService executor) {
		this.executor = executor;
	}
	/**
	 * @return the tryProtocolV11
	 */
	public boolean isTryProtocolV11() {
		return tryProtocolV11;
	}
	/**
	 * @param tryProtocolV11 the tryProtocolV11 to set
	 */
	public void setTryProtocolV11(boolean tryProtocolV11) {
		this.tryProtocolV11 = tryProtocolV11;
	}
	/**
	 * @return the openTimeoutInSeconds
	 */
	public int getOpenTimeoutInSeconds() {
		return openTimeoutInSeconds;
	}
	/**
	 * @param openTimeoutInSeconds the openTimeoutInSeconds to set
	 */
	public void setOpenTimeoutInSeconds(int openTimeoutInSeconds) {
		this.openTimeoutInSeconds = openTimeoutInSeconds;
	}
	public static interface IConnectionPolicy{
		public void register(NetworkConnectionBase connection);
		public void submitWriteThread(Runnable wt);
		public void registerReadThread(Runnable rt);		
		public void unregister(NetworkConnectionBase connection);
	}
}

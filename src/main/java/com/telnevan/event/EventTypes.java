package com.telnevan.event;

/**
 * 事件类型
 */
public class EventTypes {

	/** 请求 打开连接通道 */
	public static final int OPEN_REQUEST = 0x01000001;
	/** 请求 打开连接通道响应 */
	public static final int OPEN_RESPONSE = 0x01000002;
	/** 请求 关闭连接通道 */
	public static final int CLOSE_REQUEST = 0x01000003;
	/** 请求 关闭连接通道响应 */
	public static final int CLOSE_RESPONSE = 0x01000004;
	/** 心跳包 */
	public static final int HEARTBEAT = 0x01000005;
	/** 打开链接通道 */
	public static final int OPEN_EVENT = 0x01000006;
	/** 关闭链接通道 */
	public static final int CLOSE_EVENT = 0x01000007;
	/** 上传凭证数据请求 */
	public static final int UPLOAD_CHANNEL_TOKEN = 0x01000008;
	/** 上传凭证数据返回 */
	public static final int UPLOAD_CHANNEL_TOKEN_RESP = 0x01000009;
	/** 服务发现请求 */
	public static final int LOOKUP_REQUEST = 0x03FFFFFF;
	/** 服务发现响应 */
	public static final int LOOKUP_RESPONSE = 0x04FFFFFF;
	/** 错误报告 */
	public static final int ERROR_REPORT = 0x01000010;
	/** 协议更新请求 */
	public static final int PROTOCOL_UPDATE_REQUEST = 0x01000101;
	/** 协议更新响应 */
	public static final int PROTOCOL_UPDATE_RESPONSE = 0x01000102;
	/** 请求 登录 */
	public static final int LOGIN_REQUEST = 0x03010001;
	/** 请求 登录 响应 */
	public static final int LOGIN_RESPONSE = 0x04010001;
	/** 请求 登出 */
	public static final int LOGOUT_REQUEST = 0x03010002;
	/** 请求 登出 响应 */
	public static final int LOGOUT_RESPONSE = 0x04010002;
	/** 登录 */
	public static final int LOGIN_EVENT = 0x05010001;
	/** 登出 */
	public static final int LOGOUT_EVENT = 0x05010002;
	/** 链接 */
	public static final int PEER_CONNECTED = 0x05010003;
	/** 数据通道断链 */
	public static final int PEER_DISCONNECTED = 0x05010004;
	/** 查询 事件总线 */
	public static final int EVENTBUS_QUERY = 0x02000001;
	/** 发布 事件总线 */
	public static final int EVENTBUS_PUBLISH = 0x02000002;
	/** 请求 订阅 */
	public static final int EVENT_SUBSCRIBE = 0x02000003;
	/** 发布 事件 */
	public static final int EVENT_PUBLISH = 0x02000004;
	/** 请求 事件传送 */
	public static final int EVENT_TRANSFER = 0x02000005;
	/** 请求 事件传送 传送失败 */
	public static final int TRANSFER_FAILED = 0x02000006;
	/** 请求 事件被订阅 */
	public static final int EVENT_SUBSCRIBED = 0x02000007;
	/** 请求 事件推送 */
	public static final int EVENT_PUSH = 0x02000008;

	/**
	 * The highest byte groups the public types: 0x01 is channel control, 0x02 the event bus, 0x03
	 * requests, 0x04 their responses and 0x05 notices. A response differs from its request only in
	 * that byte, e.g. 0x03010001 and 0x04010001. Inner types use the range below 0x01000000.
	 */
	public final static int INNER_PUBLISH_EVENT = 0x00000001;

	public final static int INNER_WRITE_EVENT = 0x00000002;

	/**
	 * Keep inner values nonzero, because SimpleEventBus files handlers for every type under key 0.
	 */
	public final static int INNER_WRITE_EVENT_FAILED = 0x00000003;
}

package com.telnevan.event;

import com.telnevan.ICoder;
import com.telnevan.model.HZHEvent;

/**
 * Each shorter overload passes null for the trailing arguments it omits. The last parameter is
 * handed to HZHEvent.create as the conversation id, apart from the event id the factory generates.
 */
public interface IEventFactory {
	/**
	 * 
	 * 构造一个HZHEvent对象 
	 * @param type 事件类型 EventTypes
	 * @param from 事件源ID--唯一标识一个事件源
	 * @param data 事件数据
	 * @return
	 */
	public HZHEvent create(int type,String from,ICoder data);
	/**
	 * 
	 * 构造一个HZHEvent对象 
	 * @param type 事件类型 EventTypes
	 * @param from 事件源ID--唯一标识一个事件源
	 * @param data 事件数据
	 * @param to 事件目标ID--唯一标识一个事件目标
	 * @return
	 */
	public HZHEvent create(int type,String from,ICoder data,String to);
	
	/**
	 * 
	 * 构造一个HZHEvent对象 
	 * @param type 事件类型 EventTypes
	 * @param from 事件源ID--唯一标识一个事件源
	 * @param data 事件数据
	 * @param to 事件目标ID--唯一标识一个事件目标 ，为null时表示广播
	 * @param replyTo 响应目标ID--唯一标识一个事件目标
	 * @return
	 */
	public HZHEvent create(int type,String from,ICoder data,String to,String replyTo);
	/**
	 * 
	 * 构造一个HZHEvent对象 
	 * @param type 事件类型 EventTypes
	 * @param from 事件源ID --唯一标识一个事件源
	 * @param data 事件数据
	 * @param to 事件目标ID --唯一标识一个事件目标
	 * @param replyTo 响应目标ID --唯一标识一个事件目标
	 * @param _id --唯一标识
	 * @return
	 */
	public HZHEvent create(int type,String from,ICoder data,String to,String replyTo,String _id);
}

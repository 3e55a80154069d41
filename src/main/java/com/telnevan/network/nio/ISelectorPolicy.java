package com.telnevan.network.nio;

import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;

/**
 * Registers channels with selectors and calls IListener.onReady when a key is ready. available()
 * reports whether register can still accept channels.
 */
public interface ISelectorPolicy{

	/**
	 * listener
	 */
	public interface IListener{
		/**
		 * called when the channel is ready on specified key
		 * @param cb
		 * @param key
		 */
		void onReady(IListener cb,SelectionKey key);

	}
	
	
	/**
	 * register channel into specified one or a group of Selector(s)
	 * @param channel 
	 * @param cb
	 * @param op
	 * @throws IOException
	 */
	void register(SelectableChannel channel,IListener cb,int op)throws IOException ;

	/**
	 * unregister channel
	 * @param channel
	 */
	void unregister(SelectableChannel channel);

	/**
	 * close
	 */
	void shutdown();
	
	/**
	 * determines whether channels can still be registered
	 */
	boolean available();
	
}

/*
 * Feeds a BufferBasedInput from a SocketChannel: readFromInput reads straight into the shared
 * buffer, and if both a read and one retry after a 10 ms pause get zero bytes, it throws
 * NoDataAvailableException rather than returning a count. dispose releases the base input and then
 * closes the channel.
 */
package com.telnevan.io;

import com.telnevan.ICoderFactory;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.channels.SocketChannel;

/*
 * 用于非堵塞模式的socketchannel.如果没有可读的.它会抛出一个特定的异常.
 * 而非只是返回-1;(因为-1会被认为无可读数据,
 * 就会关闭流的,尽管channel本身并不是关闭的.)
 * 
 */
public class SocketChannelBufferInput extends BufferBasedInput {
	private SocketChannel channel;

	public SocketChannelBufferInput(ICoderFactory factory, SocketChannel channel, int bufferSize) {
		super(factory, bufferSize);
	
		this.channel = channel;
	}

	
	@Override
	protected int readFromInput() throws IOException {
		int tobeReaded = this.channel.read(buffer);
		if (tobeReaded == 0) {//非堵塞的,如果自上次读取后没有新数据的话,就会返回0.有懂的通路被关闭才会返回-1;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
			// The retry's result is returned as is unless it is zero, so a positive count or -1
			// from either read passes through.
			tobeReaded = this.channel.read(buffer);
			if(tobeReaded==0) {
				((Buffer) this.buffer).flip();
				throw new NoDataAvailableException("the channel doesn't have any bytes available");//暂不考虑线程唤醒的情况 
			}
		}
		return tobeReaded;
	}
	
	@Override
	public void dispose() {
		super.dispose();
		if(this.channel!=null) {
			try {
			this.channel.close();
			}catch(IOException ex) {
				ex.printStackTrace();
			}
		}
	}
	
	static public class NoDataAvailableException extends IOException{
		private static final long serialVersionUID = -3811161051609247032L;

		public NoDataAvailableException(String message) {
			super(message);
		}
	}
}

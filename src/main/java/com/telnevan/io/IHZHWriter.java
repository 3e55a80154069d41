package com.telnevan.io;

import com.telnevan.ICoder;

import java.io.IOException;
import java.util.Collection;

/**
 * Call open before the first write; close releases all resources.
 */
public interface IHZHWriter<T extends ICoder> {

	/**
	 * 打开连接,该操作将进行所有初始化工作。<br>
	 *
	 * @throws IOException
     */
	public void open() throws IOException;

	/**
	 * 刷新
	 * 
	 * @throws IOException
     */
	public void flush() throws IOException;

	/**
	 * Release all resources<br>
	 * 
	 * @throws IOException
	 */
	public void close() throws IOException;

	/**
	 * 写一个元素
	 * 
	 * @param value
	 * @throws IOException
     */
	public void write(T value) throws IOException;

	/**
	 * 写入所有元素
	 * 
	 * @param values
	 * @throws IOException
     */
	public void writeAll(T[] values) throws IOException;

	/**
	 * 写入所有【或指定数量】元素
	 * 
	 * @param values
	 * @throws IOException
     */
	public void writeAll(Collection<T> values) throws IOException;

}

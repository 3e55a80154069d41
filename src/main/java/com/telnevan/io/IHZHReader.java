package com.telnevan.io;

import com.telnevan.ICoder;

import java.io.IOException;
import java.util.Collection;

/**
 * Reader over serialized ICoder elements. open must come before any read or move. Each open should
 * be paired with close, since open takes the lock that close releases.
 */
public interface IHZHReader<T extends ICoder> {

	/**
	 * 打开连接,该操作将进行所有初始化工作。<br>
	 * *take care: lock here
	 * 
	 * @throws IOException
	 *             java.io.IOException.
	 */
	public void open() throws IOException;

	/**
	 * * Release all resources take care: unlock here
	 * 
	 * @throws IOException
	 */
	public void close() throws IOException;

	/**
	 * 自定义将序列化数据移动到相应的offset
	 * 
	 * @param offset
	 * @return
	 * @throws IOException
	 */
	public boolean moveTo(long offset) throws IOException;

	/**
	 * @return
	 */
	public boolean isOpened();

	/**
	 * 读取一个元素，并将当前元素下移<br/>
	 * 
	 * @return
	 * @throws IOException
	 */
	public T read() throws IOException;

	/**
	 * 根据offset读取元素加offset 取出后，offset仍在原处
	 * 
	 * @return
	 * @throws IOException
	 */
	public Collection<T> read(long offset, int maxcount) throws IOException;

	/**
	 * 上移维护元素集合,并非持久化元素集合 如：上移8个元素，则按顺序为从最新的8个中从上到下，能移动则按上结果取得T，否：返回null
	 * 0\1\2\3\4\5\6\7 \8\9..()..(10) 调用read(8) =返回：null 8 = first
	 * 
	 * @param maxcount
	 * @return
	 * @throws IOException
	 */
	public Collection<T> read(int maxcount) throws IOException;

	/**
	 * 向后移动元素集合offset个，如之前是 1,2,3,了5个元素 超过则返回current = last
	 * 
	 * @param offset
	 * @return
	 * @throws IOException
	 */
	public int moveBackward(int offset) throws IOException;

	/**
	 * 向前移动元素集合offset个
	 * 
	 * @param offset
	 * @return
	 * @throws IOException
	 */
	public int moveForward(int offset) throws IOException;

}

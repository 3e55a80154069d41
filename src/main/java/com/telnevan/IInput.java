package com.telnevan;

import java.io.IOException;

/**
 * 输入流
 *
 *
 */
public interface IInput{
	/**
	 * 读入byte
	 * 
	 * @return
	 * @throws IOException
	 */
	public byte readByte() throws IOException;

	/**
	 * 读入int
	 * 
	 * @return
	 * @throws IOException
	 */
	public int readInt() throws IOException;

	/**
	 * 读入double
	 * 
	 * @return
	 * @throws IOException
	 */
	public double readDouble() throws IOException;

	/**
	 * 读入float
	 * 
	 * @return
	 * @throws IOException
	 */
	public float readFloat() throws IOException;

	/**
	 * 读入long
	 * 
	 * @return
	 * @throws IOException
	 */
	public long readLong() throws IOException;

	/**
	 * 读入string
	 * 
	 * @return
	 * @throws IOException
	 */
	public String readString() throws IOException;

	/**
	 * 读入bytes
	 * 
	 * @return
	 * @throws IOException
	 */
	public byte[] readBytes() throws IOException;

	/**
	 * 读入Object
	 * 
	 * @return
	 * @throws IOException
	 */
	public ICoder readObject() throws IOException;

	/**
	 * 读入boolean
	 * 
	 * @return
	 * @throws IOException
	 */
	public boolean readBoolean() throws IOException;

	/**
	 * 释放流
	 */
	public void dispose();

	/**
	 * 获取类型库
	 * 
	 * @return
	 */
	public ICoderFactory getFactory();

	/**
	 * 设置类型库
	 * 
	 * @param factory
	 */
	public void setFactory(ICoderFactory factory);

	/**
	 * 读入类型id
	 * 
	 * @return
	 * @throws IOException
	 */
	public int readTypeId() throws IOException;

	/**
	 * 读入长度
	 * 
	 * @return
	 * @throws IOException
	 */
	public int readLength() throws IOException;

	/**
	 * 读入根对象
	 * 
	 * @return
	 * @throws IOException
	 */
	public ICoder readRootObject() throws IOException;

	/**
	 * 探测但不读入1个byte
	 * 
	 * @return
	 * @throws IOException
	 */
	public byte peek() throws IOException;
}

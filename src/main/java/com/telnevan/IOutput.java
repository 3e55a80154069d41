package com.telnevan;

import java.io.IOException;

/**
 * 输出流
 *
 *
 */
public interface IOutput {

	/**
	 * set the type lib
	 * 
	 * @param factory
	 */
	public void setFactory(ICoderFactory factory);

	/**
	 * write byte
	 * 
	 * @param b
	 * @throws IOException
	 */
	public void write(byte b) throws IOException;

	/**
	 * write byte[]
	 * 
	 * @param bts
	 * @throws IOException
	 */
	public void write(byte[] bts) throws IOException;

	/**
	 * write int
	 * 
	 * @param i4
	 * @throws IOException
	 */
	public void write(int i4) throws IOException;

	/**
	 * write double
	 * 
	 * @param d8
	 * @throws IOException
	 */
	public void write(double d8) throws IOException;

	/**
	 * write float
	 * 
	 * @param f4
	 * @throws IOException
	 */
	public void write(float f4) throws IOException;

	/**
	 * write long
	 * 
	 * @param l8
	 * @throws IOException
	 */
	public void write(long l8) throws IOException;

	/**
	 * write boolean
	 * 
	 * @param v
	 * @throws IOException
	 */
	public void write(boolean v) throws IOException;

	/**
	 * write string
	 * 
	 * @param str
	 * @throws IOException
	 */
	public void write(String str) throws IOException;

	/**
	 * write object
	 * 
	 * @param t
	 * @throws IOException
	 */
	public void write(ICoder t) throws IOException;

	/**
	 * flush the stream
	 * 
	 * @throws IOException
	 */
	public void flush() throws IOException;

	/**
	 * dispose the stream
	 */
	public void dispose();

	/**
	 * get the type factory
	 * 
	 * @return
	 */
	public ICoderFactory getFactory();

	/**
	 * write type id
	 * 
	 * @param t
	 * @throws IOException
	 */
	public void writeTypeId(int t) throws IOException;

	/**
	 * write the root object
	 * 
	 * @param t
	 * @throws IOException
	 */
	public void writeRoot(ICoder t) throws IOException;

	/**
	 * write length
	 * 
	 * @param length
	 * @throws IOException
	 */

	void writeLength(int length) throws IOException;

	/**
	 * write the size of string,bytes,array etc.
	 * 
	 * @param size
	 * @throws IOException
	 */
	void writeSize(int size) throws IOException;
}

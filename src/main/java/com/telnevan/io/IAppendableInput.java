/*
 * Contract for an input that receives bytes bit by bit through append, whether from a callback
 * writer, an array slice or a ByteBuffer. Each read method also has a variant taking a Context,
 * which holds one boolean result that an implementation can set and the caller can read
 * afterwards.
 */
package com.telnevan.io;

import com.telnevan.IInput;
import com.telnevan.model.IResumableCoder;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface IAppendableInput extends IInput {
	/**
	 * @param callback
	 * @return 成功读取的字节数
	 * @throws java.io.IOException
	 */
	int append(IWriter callback) throws IOException;

	int append(byte[] data, int off, int len) throws IOException;

	class Context {
		/**
		 * Starts as false until setResult changes it.
		 */
		private boolean result;

		public boolean getResult() {
			return result;
		}

		public void setResult(boolean result) {
			this.result = result;
		}
	}

	/**
	 * @param buffer
	 * @return 成功追加的字节数
	 */
	int append(ByteBuffer buffer);

	public interface IWriter {
		/**
		 * @param buffer
		 * @return 成功写入的字节数
		 * @throws java.io.IOException
		 */
		int write(ByteBuffer buffer) throws IOException;
	}

	String readString(Context context) throws IOException;

	int readLength(Context context) throws IOException;

	boolean readBoolean(Context context) throws IOException;

	byte[] readBytes(Context context) throws IOException;

	IResumableCoder readObject(Context context) throws IOException;

	int readInt(Context context) throws IOException;

	byte readByte(Context context) throws IOException;

	long readLong(Context context) throws IOException;

	float readFloat(Context context) throws IOException;

	double readDouble(Context context) throws IOException;

}

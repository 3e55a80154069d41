package com.telnevan;

import java.io.IOException;

/**
 * Base of the model's coders. write and read delegate to the writeProperties and readProperties
 * hooks, as HZHWrapper does; the static helpers write and read one field each.
 */
public abstract class HZHCoder implements ICoder {

	private static final long serialVersionUID = 1L;

	@Override
	public long objectId() {
		return this.hashCode();
	}

	@Override
	public boolean supportLazyLoad() {
		return false;
	}

	/**
	 * Shallow copy; subclasses that hold coders override it to copy them too.
	 */
	@Override
	public ICoder clone() {
		try {
			return (ICoder) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void write(IOutput output) throws IOException {
		writeProperties(output);
	}

	protected void writeProperties(IOutput output) throws IOException {

	}

	@Override
	public void read(IInput input) throws IOException {
		readProperties(input);
	}

	protected void readProperties(IInput input) throws IOException {

	}

	// ++++++++ write/read primitive +++++++++++++++
	protected static void write(int value, IOutput output) throws IOException {
		output.write(value);
	}

	protected static void write(long value, IOutput output) throws IOException {
		output.write(value);
	}

	protected static void write(String value, IOutput output) throws IOException {
		output.write(value);
	}

	protected static void write(ICoder value, IOutput output) throws IOException {
		output.write(value);
	}

	protected static String readString(IInput input) throws IOException {
		return input.readString();
	}

	protected static int readInt(IInput input) throws IOException {
		return input.readInt();
	}

	protected static long readLong(IInput input) throws IOException {
		return input.readLong();
	}

	protected static ICoder readObject(IInput input) throws IOException {
		return input.readObject();
	}
}

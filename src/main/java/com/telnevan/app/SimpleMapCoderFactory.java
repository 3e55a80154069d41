package com.telnevan.app;

import com.telnevan.ICoder;
import com.telnevan.ICoderFactory;
import com.telnevan.IInput;
import com.telnevan.IOutput;
import com.telnevan.TypeNotMappedException;
import com.telnevan.VersionMismatchException;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Maps type ids to coder classes named in a table. Base protocol: the header is one version byte,
 * a type id is an int (0 for null), and a length below 128 takes one byte, any other four bytes
 * with the top bit set.
 */
public class SimpleMapCoderFactory implements ICoderFactory {
	/**
	 * Sorted by id, so getTypeArray gives the same order on every end.
	 */
	protected final Map<Integer, Class<ICoder>> typeMap = new TreeMap<Integer, Class<ICoder>>();

	protected byte version = 10;

	protected SimpleMapCoderFactory() {
	}

	public SimpleMapCoderFactory(Map<Integer, String> idToClassName) {
		for (Map.Entry<Integer, String> entry : idToClassName.entrySet()) {
			try {
				register(entry.getKey(), Class.forName(entry.getValue()).asSubclass(ICoder.class));
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException("no class for type " + entry.getKey(), e);
			}
		}
	}

	@SuppressWarnings("unchecked")
	protected void register(int typeId, Class<? extends ICoder> clz) {
		typeMap.put(typeId, (Class<ICoder>) clz);
	}

	@Override
	public Class<?> getClass(int uuid) {
		return typeMap.get(uuid);
	}

	@Override
	public Integer[] getTypeArray() {
		return typeMap.keySet().toArray(new Integer[0]);
	}

	@Override
	public Map<Integer, Class<ICoder>> getTypeMap() {
		return typeMap;
	}

	/**
	 * Gives null for an unmapped id, which readType reports as a TypeNotMappedException.
	 */
	@Override
	public ICoder create(int uuid) {
		Class<ICoder> clz = typeMap.get(uuid);
		if (clz == null) {
			return null;
		}
		try {
			return clz.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("can't create type " + uuid, e);
		}
	}

	@Override
	public int readTypeId(IInput input) throws IOException {
		return input.readInt();
	}

	/**
	 * Reads the type id and, for a non-null object, the size that the outputs write after it.
	 */
	@Override
	public ICoder readType(IInput input) throws IOException {
		int typeId = readTypeId(input);
		if (typeId == 0) {
			return null;
		}
		readLength(input);
		ICoder coder = create(typeId);
		if (coder == null) {
			throw new TypeNotMappedException("type not mapped: " + typeId);
		}
		return coder;
	}

	@Override
	public void writeTypeId(int typeId, IOutput output) throws IOException {
		output.write(typeId);
	}

	@Override
	public void writeType(ICoder parent, IOutput output) throws IOException {
		writeTypeId(parent.getTypeId(), output);
	}

	/**
	 * 128 and more take four bytes, the width BufferBasedOutput.SizeStart reserves and SizeEnd
	 * patches.
	 */
	@Override
	public void writeLength(int length, IOutput output) throws IOException {
		if (length < 128) {
			output.write((byte) length);
		} else {
			output.write(length | 0x80000000);
		}
	}

	/**
	 * peek leaves the first byte in place, so an appendable input that still lacks the other three
	 * consumes nothing.
	 */
	@Override
	public int readLength(IInput input) throws IOException {
		if ((input.peek() & 0x80) == 0) {
			return input.readByte();
		}
		return input.readInt() & 0x7FFFFFFF;
	}

	@Override
	public void writeHeader(IOutput output) throws IOException {
		output.write(version);
	}

	@Override
	public void readHeader(IInput input) throws IOException {
		byte v = input.readByte();
		if (v != version) {
			throw new VersionMismatchException("protocol version " + v + ", expected " + version);
		}
	}

}

package com.telnevan.app;

import com.telnevan.ICoder;
import com.telnevan.IInput;
import com.telnevan.IOutput;
import com.telnevan.TypeNotMappedException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Protocol v11, which both ends switch to after agreeing on an ordered list of type ids
 * (NetworkConnectionBase.updateProtocol). A type is written as its position in that list, from 1
 * and in the length format (one byte for the first 127 types); 0 is null. Its header carries
 * version 11.
 */
public class CoderFactory4Protocol11 extends SimpleMapCoderFactory {
	private final Integer[] agreedTypes;
	private final Map<Integer, Integer> positions = new HashMap<Integer, Integer>();

	public CoderFactory4Protocol11(Map<Integer, Class<ICoder>> classMap, Integer[] agreedTypes) {
		typeMap.putAll(classMap);
		this.agreedTypes = agreedTypes;
		for (int i = 0; i < agreedTypes.length; i++) {
			positions.put(agreedTypes[i], i + 1);
		}
		version = 11;
	}

	@Override
	public Integer[] getTypeArray() {
		return agreedTypes;
	}

	@Override
	public void writeTypeId(int typeId, IOutput output) throws IOException {
		Integer position = typeId == 0 ? Integer.valueOf(0) : positions.get(typeId);
		if (position == null) {
			throw new TypeNotMappedException("type not agreed: " + typeId);
		}
		writeLength(position, output);
	}

	@Override
	public int readTypeId(IInput input) throws IOException {
		int position = readLength(input);
		if (position == 0) {
			return 0;
		}
		if (position < 0 || position > agreedTypes.length) {
			throw new TypeNotMappedException("no agreed type at " + position);
		}
		return agreedTypes[position - 1];
	}

}

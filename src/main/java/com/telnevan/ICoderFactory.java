/*
 * Declares the type registry behind the serialization streams. It maps integer type ids to classes
 * and creates instances by id. It also reads and writes type ids, lengths, stream headers and
 * whole typed values on an IInput or IOutput.
 */
package com.telnevan;

import java.io.IOException;
import java.util.Map;

public interface ICoderFactory {
	Class<?> getClass(int uuid);

	Integer[] getTypeArray();

	Map<Integer, Class<ICoder>> getTypeMap();

	ICoder create(int uuid);

	int readTypeId(IInput input) throws IOException;

	ICoder readType(IInput input) throws IOException;

	void writeTypeId(int typeId, IOutput output) throws IOException;

	void writeType(ICoder parent, IOutput output) throws IOException;

	void writeLength(int length, IOutput output) throws IOException;

	void readHeader(IInput input) throws IOException;

	void writeHeader(IOutput output) throws IOException;

	int readLength(IInput input) throws IOException;

}

package com.telnevan;

import java.io.IOException;
import java.io.Serializable;

/**
 * An object that writes itself to an IOutput and reads itself back from an IInput, under the
 * type id that the coder factories map to its class.
 */
public interface ICoder extends Serializable, Cloneable {

	int getTypeId();

	boolean supportLazyLoad();

	long objectId();

	void write(IOutput output) throws IOException;

	void read(IInput input) throws IOException;

	ICoder clone();
}

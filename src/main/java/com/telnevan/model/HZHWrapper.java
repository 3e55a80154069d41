/*
 * An abstract base for coders that wrap one value of type T. The final write and read delegate to
 * writeProperties and readProperties, which do nothing here and are filled in by subclasses.
 */
package com.telnevan.model;

import com.telnevan.ICoder;
import com.telnevan.IInput;
import com.telnevan.IOutput;

import java.io.IOException;
import java.util.Objects;

public abstract class HZHWrapper<T> implements ICoder {
	
	private static final long serialVersionUID = -5277032170884408576L;
	
	protected T value;

	public T getValue() {
		return value;
	}

	/**
	 * Derived from hashCode, so wrappers with equal values share an id.
	 */
	public long objectId() {
		return this.hashCode();
	}

	public void setValue(T value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return "HZHWrapper [value=" + value + "]";
	}

	@Override
	public ICoder clone() {
		// subclass of HZHWrapper should override this method
		throw new RuntimeException("should be overrided in subclass");
	
	}
	
	@Override
	public final void write(IOutput output) throws IOException {
		writeProperties(output);
	}
	
	protected void writeProperties(IOutput output) throws IOException {
		
	}

	@Override
	public final void read(IInput input) throws IOException {
		readProperties(input);
	}
	
	protected void readProperties(IInput input) throws IOException {
		
	}

	/**
	 * Compares only the wrapped values, so two different wrapper subclasses holding equal values
	 * are equal. hashCode stays consistent with this by returning 0 for null and the value's
	 * hashCode otherwise.
	 */
	@Override
	public boolean equals(Object other) {
		
		if (other == this) {
			return true;
		}
		
		
		if (!(other instanceof HZHWrapper)) {
			return false;
		}
		
		HZHWrapper<?> wrapper = (HZHWrapper<?>)other;
		return Objects.equals(wrapper.value, this.value);
	}
	
	@Override
	public int hashCode() {
		if(value == null){
			return 0;
		}
		return value.hashCode();
	}
	
	@Override
	public boolean supportLazyLoad() {
		return false;
	}

}

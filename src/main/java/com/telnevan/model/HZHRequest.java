/*
 * A request message holding a long id, a String type and two nested coders, data and tag.
 * writeProperties and readProperties write and read these fields in that order through the
 * HZHCoder hooks. readResume reads the same sequence step by step and keeps its place in
 * currentStep, so a field whose bytes have not all arrived is retried on the next call.
 */
package com.telnevan.model;

import com.telnevan.HZHCoder;
import com.telnevan.ICoder;
import com.telnevan.IInput;
import com.telnevan.IOutput;
import com.telnevan.io.IAppendableInput;

import java.io.IOException;

public class HZHRequest extends HZHCoder implements IResumableCoder{
	/**
	 * Number of steps in readResume, which must match its cases.
	 */
	final static int FIELD_COUNT = 4;   
	public static final int HZHTYPE = 3001; 
	private static final long serialVersionUID = 6458001988390228915L;
    private long id; 
    private String type;
    private ICoder data;
    private ICoder tag;
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}

    public String toString(){
	return "HZHRequest [id="+this.id+", type=" + this.type  + ", data=" + this.data + ", tag=" + this.tag+"]"; 
	
    }
public ICoder getData() {
	return data;
}
public void setData(ICoder data) {
	this.data = data;
}
public ICoder getTag() {
	return tag;
}
public void setTag(ICoder tag) {
	this.tag = tag;
}

@Override
protected void writeProperties(IOutput output) throws IOException {
    write(this.id,output);
    write(this.type,output);
    write(this.data,output);
    write(this.tag, output);
}


@Override
protected void readProperties(IInput input) throws IOException {
    this.id = readLong(input);
    this.type = readString(input);
    this.data = readObject(input);
    this.tag = readObject(input);
}
/**
 * Copies id and type, and clones data and tag when they are non-null.
 */
@Override
public ICoder clone() {
	HZHRequest cloned  = new HZHRequest();
	cloned.id = this.id;
	cloned.type = this.type;
	if (this.data != null) {
		cloned.data = this.data.clone();
	}
	if (this.tag != null) {
		cloned.tag = this.tag.clone();
	}
	return cloned;
}
int currentStep = 0;

@Override
public void reset() {
	currentStep = 0;
}

/**
 * Advances only when result reports success; after the fourth field, currentStep stays at 4 until
 * reset.
 */
@Override
public void readResume(IAppendableInput input, IAppendableInput.Context result) throws IOException {
	while (currentStep < FIELD_COUNT) {
		switch (currentStep) {
			case 0:
				this.id = input.readLong(result);
				break;
			case 1:
				this.type = input.readString(result);
				break;
			case 2:
				this.data = input.readObject(result);
				
				break;
			case 3:
				this.tag = input.readObject(result);
				break;
			default:
				break;
		}

		if (result.getResult())
			currentStep++;
		else
			break;

	}
}


public int getTypeId() {
	return HZHTYPE;
}
@Override
public boolean supportLazyLoad() {
	return true;
}
}

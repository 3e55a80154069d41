/*
 * A response message carrying a long id, a long requestId, an int status code and two nested
 * coders, data and tag. The static factories build a response from one of the status constants and
 * put a message or payload in data. Serialization uses the order id, requestId, code, data, tag in
 * writeProperties, readProperties and readResume, and readResume keeps its place in currentStep
 * across calls.
 */
package com.telnevan.model;

import com.telnevan.HZHCoder;
import com.telnevan.ICoder;
import com.telnevan.IInput;
import com.telnevan.IOutput;
import com.telnevan.io.IAppendableInput;

import java.io.IOException;

public class HZHResponse extends HZHCoder implements IResumableCoder {
	/**
	 * Status codes used by the factory methods below.
	 */
	public static final int FAILED_TOKEN_ERROR = 510;
	public static final int FAILED_PARAMETER_MISSING = 400;
	public static final int FAILED_UNKNOW_EXCEPTION = 500;
	public static final int SUCCESS = 200;

	public static final int FAILED_ACCESS_DENIED = 511;

	/**
	 * Must match the five cases in readResume.
	 */
	static final int FIELD_COUNT = 5;
	public static final int HZHTYPE = 3002;
	private static final long serialVersionUID = 3487315627454341450L;
	private long id;
	private long requestId;
	private int code;
	private ICoder data;
	private ICoder tag;

	public String toString() {
		return "HZHResponse [id=" + this.id + ", requestId=" + this.requestId + ", code=" + this.code + ", data="
				+ this.data + ", tag=" + this.tag + "]";

	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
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
		write(this.id, output);
		write(this.requestId, output);
		write(this.code, output);
		write(this.data, output);
		write(this.tag, output);
	}

	@Override
	protected void readProperties(IInput input) throws IOException {
		this.id = readLong(input);
		this.requestId = readLong(input);
		this.code = readInt(input);
		this.data = readObject(input);
		this.tag = readObject(input);
	}

	public long getRequestId() {
		return requestId;
	}

	public void setRequestId(long requestId) {
		this.requestId = requestId;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	/**
	 * Copies the numeric fields, and clones data and tag when they are non-null.
	 */
	@Override
	public ICoder clone() {
		HZHResponse cloned = new HZHResponse();
		cloned.code = this.code;
		cloned.id = this.id;
		cloned.requestId = this.requestId;
		if (this.data != null)
			cloned.data = this.data.clone();
		if (this.tag != null)
			cloned.tag = this.tag.clone();
		return cloned;
	}

	public static HZHResponse success(ICoder data) {
		return create(SUCCESS, data);
	}

	/**
	 * The message carries no parameter name; the overload below appends one.
	 */
	@Deprecated
	public static HZHResponse errorParameterMissing() {
		return create(FAILED_PARAMETER_MISSING, new HZHString("parameter missing"));
	}

	/**
	 * Appends the name right after the colon, so "id" gives "parameter missing:id" and a null name
	 * gives "parameter missing:null".
	 */
	public static HZHResponse errorParameterMissing(String parameterName) {
		return create(FAILED_PARAMETER_MISSING, new HZHString("parameter missing:" + parameterName));
	}

	public static HZHResponse errorTokenMissing() {
		return create(FAILED_TOKEN_ERROR, new HZHString("invalid token,either missing or expired"));
	}

	public static HZHResponse errorAccessDenied() {
		return create(FAILED_ACCESS_DENIED, new HZHString("access denied"));
	}

	public static HZHResponse errorUnknowException() {
		return create(FAILED_UNKNOW_EXCEPTION, new HZHString("internal error"));
	}

	/**
	 * Accepts any code without checking it against the constants. id, requestId and tag keep their
	 * defaults of 0, 0 and null.
	 */
	public static HZHResponse create(int code, ICoder data) {
		HZHResponse response = new HZHResponse();
		response.setCode(code);
		response.setData(data);
		return response;
	}

	/**
	 * Index of the next field for readResume. It stays at 5 after a full read, so it must be reset
	 * before this object can be read again.
	 */
	int currentStep = 0;

	@Override
	public void reset() {
		currentStep = 0;
	}

	/**
	 * Resumes at currentStep and retries an incomplete step on the next call. The loop bound is
	 * the field count, matching the five cases.
	 */
	@Override
	public void readResume(IAppendableInput input, IAppendableInput.Context result) throws IOException {
		while (currentStep < FIELD_COUNT) {
			switch (currentStep) {
				case 0:
					this.id = input.readLong(result);
					break;
				case 1:
					this.requestId = input.readLong(result);
					break;
				case 2:
					this.code = input.readInt(result);
					break;
				case 3:
					this.data = input.readObject(result);
					break;
				case 4:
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

	@Override
	public int getTypeId() {
		return HZHTYPE;
	}

	@Override
	public boolean supportLazyLoad() {
		return true;
	}

}

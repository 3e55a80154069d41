/*
 * Holds an ordered list of coders as one value. writeProperties emits a length and then each item,
 * and readProperties reads them back in one pass. readResume rebuilds the same list over several
 * calls, keeping its place in readSize and readCount, which reset clears before another resumable
 * read. toArray and toList turn the items into plain values, unwrapping HZHWrapper items to their
 * inner value.
 */
package com.telnevan.model;

import com.telnevan.HZHCoder;
import com.telnevan.ICoder;
import com.telnevan.IInput;
import com.telnevan.IOutput;
import com.telnevan.io.IAppendableInput;
import com.telnevan.util.StringUtils;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * 数组，除了通用的Array
 * 
 * 还提供了用T来创建和获取数据的方法
 * 
 * 
 */
public class HZHArray extends HZHCoder implements IResumableCoder{
	private static final int MAX_ITEM_SHOW = 5;
	private static final long serialVersionUID = 5937995501255801227L;
	public static final int HZHTYPE = 2007;
	
	@Override
	public String toString() {
		int size = (value==null? 0 : value.size());
		// Shows at most the first five items, so an array of 8 lists items 0 to 4 while size still
		// reports 8.
		return "HZHArray [size=" + String.valueOf(size) +",value="+(size > 0? StringUtils.collectionToDelimitedString(size > MAX_ITEM_SHOW? value.subList(0, MAX_ITEM_SHOW):value,",") : "")+"]";
	}



	private List<ICoder> value;

	@Override
	protected void writeProperties(IOutput output) throws IOException {
		// A null list and an empty list encode the same way, as length 0, and both read back as an
		// empty list.
		if(value == null || value.size() == 0) {
			output.writeLength(0);
			return;
		}
		output.writeLength( value.size());
		for(ICoder o : value) {
			write(o, output);			
		}
	}

	@Override
	protected void readProperties(IInput input) throws IOException {
		int val = input.readLength();
		if(val < 0) {
			throw new IOException("invalid array length: " + val);
		}
		value = new ArrayList<>();
		for(int i=0;i<val;i++) {
			value.add(readObject(input));
		}
	}
	
	/**
	 * 可以转换带有hzhwrapper的数组, 不能转换 mutiarray
	 * @param type
	 * @param <V>
	 * @return
	 * @throws ClassCastException 可能会抛出 cast异常
	 */
	@SuppressWarnings("unchecked")
	public <V> V[] toArray( Class<V> type) throws ClassCastException {
		int size = (value == null? 0 : value.size());
		V[] arr = (V[])Array.newInstance(type, size);
		// Items whose class differs from type and that are not wrappers also leave their slot
		// null.
		for(int i=0; i < size; i++) {
			ICoder obj = value.get(i);
			// 直接属于hzh自己的类型; a null item leaves its slot null
			if(obj != null && obj.getClass().equals(type)) {
				arr[i] = (V)obj; 
			} else if(obj instanceof HZHWrapper) {
				HZHWrapper<?> wapper = (HZHWrapper<?>)obj;
				arr[i] = (V)wapper.value;
			}
		}
		return arr;
	}
	
	/**
	 * 可以把wrap后的hzh相关的类型转换成静态类型, 不能转换 mutiarray
	 * @param type
	 * @param <V>
	 * @return
	 * @throws ClassCastException 可能会抛出 cast异常
	 */
	public <V> List<V>  toList( Class<V>  type) throws ClassCastException {
		int size = (value == null? 0 : value.size());
		List<V> lst = new ArrayList<V>();
		for(int i=0; i < size; i++) {
			ICoder obj = value.get(i);
			if(obj == null) {
				continue;
			}
			
			// 如果直接可以转换的话
			if(type.isAssignableFrom(obj.getClass())) {
				lst.add((V) obj);
			
			} else if(obj instanceof HZHWrapper) {
				HZHWrapper<?> wapper = (HZHWrapper<?>)obj;
				try{
					lst.add((V)wapper.value);					
				} catch(Exception e) {
					
				}
			}
		}
		return lst;
	}
	
	/**
	 * 把一个集合包装为一个数组
	 * @param lst
	 * @return
	 */
	public static HZHArray fromList(List<? extends ICoder> lst) {
		HZHArray arr = new HZHArray();
		arr.setValue(new ArrayList<ICoder>(lst));
		return arr;
	}
	
	public List<ICoder> getValue() {
		return value;
	}

	public void setValue(List<ICoder> value) {
		this.value = value;
	}

	



	@Override
	public ICoder clone() {
		HZHArray arr = new HZHArray();
		if(value != null) {
			List<ICoder> items = new ArrayList<>();
			for(ICoder coder : value) {
				items.add(coder == null ? null : coder.clone());
			}
			arr.value = items;
		}
		return arr;
	}



	@Override
	public int getTypeId() {
		return HZHTYPE;
	}



	@Override
	public boolean supportLazyLoad() {
		return true;
	}
	
	/**
	 * A value of -1 means the length has not yet been read for the current resumable read;
	 * readCount counts items already appended.
	 */
	private int readSize = -1;
	private int readCount = 0;
	@Override
	public void reset() {
		 readSize = -1;
		 readCount = 0;
	}



	@Override
	public void readResume(IAppendableInput input, IAppendableInput.Context context)
			throws IOException {
		if(readSize < 0) {
			readSize = input.readLength(context);
			// Without a result the length is read again on the next call, so readSize goes back to
			// -1.
			if(!context.getResult()) {
				readSize = -1;
				return;
			}
			if(readSize < 0) {
				int invalid = readSize;
				readSize = -1;
				throw new IOException("invalid array length: " + invalid);
			}
			// The list is created once per read, after a valid length, so later calls keep
			// appending to it.
			value = new ArrayList<ICoder>();
		}
		while(readCount < readSize) {
			IResumableCoder obj = input.readObject(context);
			// An item without a result is not added and readCount stays put, so the next call
			// retries that item.
			if(!context.getResult()) {
				return;
			} else {
				value.add(obj);
				readCount++;
			}
		}
	}
}

package com.telnevan.io;

import com.telnevan.Consts;
import com.telnevan.ICoder;
import com.telnevan.ICoderFactory;
import com.telnevan.IInput;
import com.telnevan.TypeNotMappedException;
import com.telnevan.model.IResumableCoder;

import java.io.EOFException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/*
 * 用于适应于NIO场景的读数据。该类会主动向IAppendableInput中添加数据，或者不断地向其中添加数据。
 * 
 * NonblockingAppendableInput的使用方法：
 * 
 * 创建该类的实例，将ISS协议中，一个完整的object或者ROOTObject成序列化为二进制流，存到byte数组中，然后以字节流的方式传给该类实例。
 * 接口append(byte [] bytes,int offset,int length)将二进制流bytes中从offset开始长度为length的数据存入
 * 到该类的buffer中。
 * 
 * 注意，这时候数据可能存入了多次，也可能一点都没有存入，或者只存入了一部分，也可能多出了下一个ROOTObject的数据一部分。
 * 
 * 接着不断地调用接口ICoder readRootObject()这个方法，如果反回值不为空，并且接口getResult()的返回值为true，说明
 * 整个ROOTObject已经被完整地读取，可以根据返回值，也就是反序列化的对象了；如果NonblockingAppendableInput的
 * 返回值是空，并且接口getResult()的返回值为false，说明整个ROOTObject还没有读完整，则需要重新调用接口append(byte [] bytes,int offset,int length)
 * 追加数据，直到getResult()的返回值为true,提醒甬道可以继续读取。
 * 
 * this NonblockingAppendableInput is useful in such as NIO situation that we are supposed to read datas asynchronously,
 * they may present in small packages rather than as a whole,it provides by which of filling datas into the buffer and reading object from it.
 * 
 * the usage is as followeds:
 * 
 * create a NonblockingAppendableInput instance 
 * and send the bytes datas by append() or append(IWriter),
 * those methods will append the datas into NonblockingAppendableInput's buffer until they are fulled.
 * then we can read a ROOTObject by invoking the NonblockingAppendableInput's readRootObject() 
 * which will return immediately with null value if the ROOTObject has not competealy arrive(we should invoke getResult() 
 * to informs us continue appending datas into it ),the InputBuffer may be overstepped in case of too many datas appended,
 *  so we have to set the size of it before the NonblockinIO application running_
 * 
 * 同时，为了防止BUFFER被溢出，我们有必要为BUFFER赋一个更大的尺寸，这可以通过构造函数指定.
 *  
 * 值得一提的是,该类并不是自动运行的,当我们不断地append数据时，我们必须附加地调用readRootObject来读取，合理的方式是在append后调用readRootObject取读取
 * ，这是一种主动的方式，也就是被动式，这样保证它运行的.
 * 
 */
public class NonblockingAppendableInput extends BufferBasedInput implements IAppendableInput {
	static final String EmptyString = "";
	private int maxByteArraySize;
	
	public NonblockingAppendableInput(ICoderFactory factory,int bufferSize) {
		super(factory,bufferSize);
		// The byte-array limit defaults to the buffer size.
		this.maxByteArraySize = bufferSize;
	}
	
	@Override
	public byte[] readBytes()throws IOException{
		return this.readBytes(context);
	}
	@Override
	public byte peek() throws IOException{
		if(this.checkAvailableResumable(1, context)) {
			// The absolute get leaves the position unchanged.
			return this.buffer.get(this.buffer.position());
		}
		return 0;
	}
   @Override
   public String readString()throws IOException{
	   return this.readString(context);
   }
   @Override
   public int readInt()throws IOException{
	   return this.readInt(context);
   }
   @Override
   public long readLong()throws IOException{
	   return this.readLong(context);
   }
   @Override
   public float readFloat() throws IOException{
	   return this.readFloat(context);
   }
   @Override
   public double readDouble() throws IOException{
	   return this.readDouble(context);
   }
   @Override
   public byte readByte() throws IOException{
	   return this.readByte(context);
   }

	@Override
	public boolean readBoolean() throws IOException {
		return this.readBoolean(context);
	}
	
	 
	@Override
	public ICoder readRootObject() throws IOException{
		// The checks only ever set the result to false, so it must be set true before each
		// attempt.
		this.context.setResult(true);
		if(this.inReading) {//如果当前正在读对象
			return this.doReadRootObject();
		}
		if(!this.readHeader(this,this.context)) {
			return null;
		}
		
		try {
			this.factory.readHeader(this);
			// The root size every output writes; the header check left enough bytes for it.
			this.readSize();
		}catch(Exception ex){
			// Clear all partial state so the next call scans for a header again.
			this.reset();
			throw ex;
		}
		
		return this.doReadRootObject();
	}
	/**
	 * Only the resumable checks with a Context apply to this input.
	 */
	@Override
	protected void checkAvailable(int i) throws IOException {
		throw new RuntimeException("this method is not supposed to be invoked here");
	}
	protected boolean readHeader(IAppendableInput input,Context context)throws IOException{
		// No header byte is scanned until this many bytes are buffered. With the defaults and no
		// match yet, that is 18+4-0 = 22 bytes.
		this.checkAvailableResumable(this.minRootObjectSize+4-this.headerMatches, this.context);
		if(!this.context.getResult()) {
			return false;
		}
		int n = this.header.length;
		// headerMatches survives between calls, so a header split across appends resumes where it
		// stopped. A mismatch restarts the match at 0 and consumes that byte.
		while(this.headerMatches<n) {
			byte b = input.readByte(context);
			if(!this.context.getResult()) {
				return false;
			}
			if(b==this.header[this.headerMatches]) {
				this.headerMatches++;
			}else {
				this.headerMatches=0;
			}
		}
		return true;
	}
	@Override
	protected void readHeader(IInput input) throws IOException{
		throw new RuntimeException("this method is not supposed to be called here");
	}
	
	private int byteSize = -1,bytesRead = 0,minRootObjectSize = 18;
	private byte [] bytesArray = null;
	public boolean checkByteArraySize = true;
	
	private int headerMatches = 0;
	private boolean inReading = false;
	private MyStack<IResumableCoder> stack = new MyStack<IResumableCoder>(20);
	private MyStack<IResumableCoder> coderQueue = new MyStack<IResumableCoder>(20);
	
	private IAppendableInput.Context context = new Context();
	public void reset() {
		this.coderQueue.clear();
		this.stack.clear();
		this.bytesArray = null;
		this.byteSize = -1;
		this.bytesRead = 0;
		this.headerMatches = 0;
		this.inReading = false; 
	}
	
	
	protected ICoder doReadRootObject()throws IOException {
		this.context.setResult(true);
		IResumableCoder coder = this.readObject(this.context);
		if(!this.context.getResult()||coder==null) {
			this.inReading = true;
			// Coders were pushed outermost first. Reversing moves them into coderQueue so that pop
			// returns the outermost one first, and the next call replays the same nesting from the
			// top. The stack is left with size 0.
			this.stack.reverse(this.coderQueue);
			return null;
		}
		this.reset();
		return coder;
	}
	
	protected IResumableCoder readFromStack() {
		if(this.coderQueue.isEmpty()) {
			return null;
		}
		return this.coderQueue.pop();
	}
	
	//返回值将指示是否已经升完整数据，如果没有，则context的返回值为false
	protected boolean checkAvailableResumable(int count,Context context)throws IOException{
		// A count larger than the buffer could never be satisfied, so this throws instead of
		// waiting forever.
		if(count>this.bufferSize) {
			throw new IOException("the input count("+count+") is bigger than the BUFFERSIZE,which is "+bufferSize);
		}
		// This never consumes bytes and never sets the result back to true.
		if(this.buffer.remaining()>=count) {
			return true;
		}
		context.setResult(false);
		return false;
	}
	
	
	@Override
	public int append(byte[] bytes, int offset, int length)throws IOException {
		int bytesLength = bytes.length;
		int end = offset+length;
		// Any negative among offset, length, room after the slice or their sum makes the OR
		// negative, and a negative sum also catches int overflow. For example, offset 5, length 10
		// and a 12-byte array give 12-15 = -3, so this throws.
		if ((offset | length | (bytesLength - end) | end) < 0)
	            throw new IndexOutOfBoundsException();
		
		// Between calls the buffer stays in read mode. compact keeps unread bytes and opens the
		// free space for writing, and flip returns it to read mode. Only as much as fits is taken,
		// so the caller must re-append the rest, using the returned count.
		this.buffer.compact();
		int remaining = this.buffer.remaining();
		int tobeReaded = Math.min(remaining, length);
		
		this.buffer.put(bytes, offset, tobeReaded);
		((Buffer) this.buffer).flip();
		
		return tobeReaded;
	}

	@Override
	public int append(ByteBuffer buffer) {
		this.buffer.compact();
		int remaining = this.buffer.remaining();
		if(buffer.remaining()>remaining) {
			buffer = buffer.slice();
			((Buffer) buffer).limit(remaining);
		}
		// What is put: all of the source when it fits, otherwise as much as there is room for.
		int appended = buffer.remaining();
		this.buffer.put(buffer);
		((Buffer) this.buffer).flip();
		
		return appended;
	}

	@Override
	public int append(IWriter writer) throws IOException {
		this.buffer.compact();
		int count = writer.write(this.buffer);
		if(count<0) {
			throw new EOFException("end of the session");
		}
		((Buffer) this.buffer).flip();
		return count;
	}
	
	@Override
	public String readString(Context context) throws IOException{
		byte [] bytes = this.readBytes(context);
		if(!context.getResult()) {
			return null;
		}
		if(bytes==null||bytes.length==0) {
			// A null or empty array gives "". null is returned only when data is incomplete.
			return EmptyString;
		}
		return new String(bytes,Consts.CHARSET);
	}

	@Override
	public int readInt(Context context) throws IOException{
		// -1 is only a placeholder. Callers must check context.getResult before trusting the
		// value.
		if(this.checkAvailableResumable(4,context)) {
			return this.buffer.getInt();
		}
		
		return -1;
	}

	@Override
	public long readLong(Context context)throws IOException{
		if(this.checkAvailableResumable(8,context)) {
			return this.buffer.getLong();
		}
		
		return -1;
	}

	@Override
	public float readFloat(Context context) throws IOException{
		if(this.checkAvailableResumable(4,context)) {
			return this.buffer.getFloat();
		}
		
		return -1;
	}

	@Override
	public double readDouble(Context context) throws IOException{
		if(this.checkAvailableResumable(8,context)) {
			return this.buffer.getDouble();
		}
		return -1;
	}

	@Override
	public byte readByte(Context context) throws IOException {
		if(this.checkAvailableResumable(1,context)) {
			return this.buffer.get();
		}
		return -1;
	}
	@Override
	public byte[] readBytes(Context context) throws IOException {
		// A negative byteSize means no array is in progress. byteSize, bytesRead and bytesArray
		// persist across calls, so a partly received array keeps filling.
		if(this.byteSize<0) {
			int length = this.factory.readLength(this);//读到这里还是需要长度的
			if(!context.getResult()) {
				return null;// because there are no enough datas in ByteBuffer
			}
			
			if(length==0) {
				return new byte[0];
			}
			
			// The size limit is enforced only while checkByteArraySize is true, as it is by default.
			if(this.checkByteArraySize&&length>this.maxByteArraySize) {
				throw new BufferExceedLimitException("the array exceeds size limit:"+this.maxByteArraySize);
			}
			
			this.byteSize = length;
			this.bytesArray = new byte[this.byteSize];
		}
		int tobeReaded = 0;
		while(this.bytesRead<this.byteSize) {
			// Each chunk is at most maxToRead and must be fully buffered before it is copied.
			tobeReaded = Math.min(this.byteSize-this.bytesRead, this.maxToRead); 
			if(!this.checkAvailableResumable(tobeReaded, context)) {
				return null;
			}
			this.buffer.get(this.bytesArray, this.bytesRead, tobeReaded);
			this.bytesRead+=tobeReaded;
		}
		
		byte[] bytesArray = this.bytesArray;
		this.bytesArray = null;
		this.byteSize = -1;
		this.bytesRead = 0;
		
		return bytesArray;
	}
	@Override
	public boolean readBoolean(Context context) throws IOException {
		if(this.checkAvailableResumable(1,context)) {
			return this.buffer.get()==1?true:false;
		}
		return false;
	}
	@Override
	public IResumableCoder readObject(IAppendableInput.Context context) throws IOException {
		IResumableCoder coder = this.readFromStack();
		if(coder==null) {//这只意味着readObject()的栈没有加载过
			ICoder newCoder  = null;
			// A type id whose size has not all arrived is given back, to be read again next call.
			int typeStart = this.buffer.position();
			try {
				newCoder = this.factory.readType(this);
			}catch(TypeNotMappedException ex) {
				// When data simply ran out, the exception is swallowed and null is returned so the
				// read can resume. It is rethrown only while the result is still true.
				if(context.getResult())// 语法上的错误，不允许重新注册,这样不影响重新堵塞，即不影响this.coderStatck的使用
				{
					throw ex;
				}
			}
			if(!context.getResult()) {
				((Buffer) this.buffer).position(typeStart);
				return null;
			}
			
			if(newCoder==null) {
				return null;//for the null status 
			}
			if(!(newCoder instanceof IResumableCoder)){
				throw new  IOException("unsupported type received in this Input,it has to "
						+ "implement IResumaleCoder inteface,"+newCoder);
			}
			coder = (IResumableCoder) newCoder;// for the non-null status
		}
		// The coder is pushed before readResume, so that if data runs out it stays recorded for
		// resumption. It is popped only after a complete read.
		this.stack.push(coder);// this step is must have
		coder.readResume(this, context);
		if(!context.getResult()) {
			return null;
		}
		this.stack.pop();
		return coder;
	}
	
	public int getMaxByteArraySize() {
		return this.maxByteArraySize;
	}
	public void setMaxByteArraySize(int maxByteArraySize) {
		this.maxByteArraySize = maxByteArraySize;
	}
	public int getMinRootObjectSize() {
		return minRootObjectSize;
	}
	public void setMinRootObjectSize(int minRootObjectSize) {
		this.minRootObjectSize = minRootObjectSize;
	}
	@Override
	public int readLength(Context context) throws IOException {
		return this.factory.readLength(this);
	}
	
	@Override 
	protected int readFromInput()throws IOException{
		// Data enters only through append, so there is nothing to pull here.
		return -1;//因为它是非堵塞的。
	}
	private static class MyStack<T>{
		private int size =0;
		private List<T> innerList ;
		private int initalSize;
		public MyStack(int initalSize) {
			this.initalSize = initalSize;
			this.innerList = new ArrayList<T>(initalSize);
		}
		public MyStack(List<T> list) {
			this.innerList = list;
		}
		
		public int size() {return this.size;}
		
		public boolean isEmpty() {
			return this.size==0;
		}
		
		public void push(T t) {
			this.innerList.add(t);
			this.size++;
		}
		
		public T pop() {
			if(this.size<=0) {
				return null;
			}
			T t = this.innerList.remove(this.size-1);
			--this.size;
			return t; 
		}
		
		public void clear() {
			this.innerList.clear();
			this.size = 0;
		}
		
		//after invoking this method,the param will be filled with this elements
		public void reverse(MyStack<T> stack) {
			List<T> otherList = stack.innerList;
			Collections.reverse(this.innerList);
			stack.innerList = this.innerList;
			stack.size = this.size;
			this.innerList = otherList;
			this.size = 0;
		}
		
	}
}

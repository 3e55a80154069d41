/*
 * Builds ids as the current epoch milliseconds times 1,000,000 plus a shared counter that cycles
 * through 1 to 999,999.
 */
package com.telnevan;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class IDGenerator implements IIDGenerator{
	AtomicInteger atomicInteger=new AtomicInteger(1);
	@Override
	public long generate(int type) {
		while(true) {
			long v = atomicInteger.getAndIncrement();
			if(v<1000000) {
				return new Date().getTime() * 1000000 + v;
			}else {
				// After getAndIncrement returned v the counter holds v+1. It is reset to 1 only if
				// no other thread moved it since, and then the loop draws again.
				atomicInteger.compareAndSet((int) v + 1, 1);
			}
		}

	}

}

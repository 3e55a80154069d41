/*
 * Writes objects with HZHCacheProxy.MyOutput and reads them back with StreamBasedInput. The first
 * round trip uses the built-in coder factory on a sample event. The second uses the cache's own
 * factory on a MyCacheItem that wraps that event's request data.
 */
package com.dortera.fluttertranso.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.telnevan.BuiltInTypesCoderFactory;
import com.telnevan.ICoder;
import com.telnevan.ICoderFactory;
import com.telnevan.io.CodingTest;
import com.telnevan.io.StreamBasedInput;
import com.telnevan.model.HZHEvent;
import com.telnevan.model.HZHRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * HZHCacheProxy's own output read back with StreamBasedInput, as the disk cache does.
 */
public class HZHCacheProxyCodingTest {
	private static ICoder roundTrip(ICoderFactory f, ICoder root) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		HZHCacheProxy.MyOutput out = new HZHCacheProxy.MyOutput(f, bytes);
		out.writeRoot(root);
		// Flushes before taking the bytes so that buffered output reaches the array.
		out.flush();
		return new StreamBasedInput(f, new ByteArrayInputStream(bytes.toByteArray())).readRootObject();
	}

	@Test
	public void cacheOutputRoundTrips() throws Exception {
		ICoderFactory builtIn = new BuiltInTypesCoderFactory();
		HZHEvent event = CodingTest.event();
		CodingTest.check(builtIn, CodingTest.frame(builtIn, event), roundTrip(builtIn, event));

		// the cache's own table: a MyCacheItem holding a map of value types
		ICoderFactory f = new HZHCacheProxy.CoderFactory();
		ICoder data = ((HZHRequest) event.getData()).getData();
		// The creation value 5 and the expiration value 6 must come back unchanged after decoding.
		HZHCacheProxy.MyCacheItem item = (HZHCacheProxy.MyCacheItem) roundTrip(f, new HZHCacheProxy.MyCacheItem(data, 5, 6));
		assertEquals(5, item.creation);
		assertEquals(6, item.expiration);
		// The wrapped value is compared by its encoded frame rather than with equals.
		assertArrayEquals(CodingTest.frame(f, data), CodingTest.frame(f, (ICoder) item.value));
	}
}

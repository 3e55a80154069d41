package com.telnevan.model.utils;

import static org.junit.Assert.*;

import com.telnevan.model.HZHArray;
import com.telnevan.model.HZHByte;
import com.telnevan.model.HZHInt;
import com.telnevan.model.HZHMap;
import com.telnevan.model.HZHString;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class HZHUtilsTest {

	@HZHObject(HZHObject.TARGET_EXCLUDE)
	public static class User {
		@HZHField("user_id") private long id;
		public String name;
		public boolean vip;
		public Date born;
		public List<Integer> scores;
		@HZHIgnore public String password;
		private int hidden;
	}

	@HZHObject(HZHObject.TARGET_INCLUDE)
	public static class Only {
		@HZHField public String a;
		public String b;
	}

	@Test
	public void coderizeNormalizeAndFillFollowTheAnnotations() {
		User u = new User();
		u.id = 7; u.name = "n"; u.vip = true; u.born = new Date(1000); u.scores = Arrays.asList(1, 2);
		u.password = "secret"; u.hidden = 3;
		HZHMap m = (HZHMap) HZHUtils.coderize(u);
		assertEquals(new HashSet<>(Arrays.asList("user_id", "name", "vip", "born", "scores")), m.keySet());
		assertEquals(Collections.singleton("a"), HZHUtils.toMap(new Only()).keySet());

		Map<String, Object> n = HZHUtils.normalize(m);
		assertEquals(7L, n.get("user_id"));
		assertEquals(1000L, n.get("born"));
		assertEquals(Arrays.asList(1, 2), n.get("scores"));

		User v = new User();
		v.password = "keep";
		HZHUtils.fillObject(v, m);
		assertEquals(7, v.id);
		assertEquals("n", v.name);
		assertTrue(v.vip);
		assertEquals(new Date(1000), v.born);
		assertEquals(Arrays.asList(1, 2), v.scores);
		assertEquals("keep", v.password);
	}

	@Test
	public void toJsonStringQuotesTextOnly() {
		Object value = Collections.singletonMap("k", Arrays.asList(1, "a\"b", 2.5, true));
		assertEquals("{\"k\":[1,\"a\\\"b\",2.5,1]}", HZHUtils.toJsonString(HZHUtils.coderize(value)));
	}

	@Test
	public void toJsonStringEscapesBackslashesAndControlChars() {
		assertEquals("[\"a\\\\b\\u000ac\"]", HZHUtils.toJsonString(HZHUtils.coderize(Arrays.asList("a\\b\nc"))));
	}

	@Test
	public void arraysConvertWithNullItemsAndBoxedBytes() throws Exception {
		HZHArray withNull = HZHArray.fromList(Arrays.asList(new HZHString("a"), null));
		assertArrayEquals(new String[] { "a", null }, (Object[]) HZHUtils.convertFromCoder(String[].class, withNull));
		assertEquals(Arrays.asList((byte) 1, (byte) 2), HZHUtils.normalize(HZHUtils.coderize(new Byte[] { 1, 2 })));
	}

	@Test
	public void wrappersAreEqualByValueNotByHash() {
		assertEquals("Aa".hashCode(), "BB".hashCode());
		assertNotEquals(new HZHString("Aa"), new HZHString("BB"));
		assertNotEquals(new HZHInt(1), new HZHByte((byte) 1));
		assertEquals(new HZHString("Aa"), new HZHString("Aa"));
	}
}

package com.telnevan.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.telnevan.BuiltInTypesCoderFactory;
import com.telnevan.ICoder;
import com.telnevan.ICoderFactory;
import com.telnevan.TypeNotMappedException;
import com.telnevan.VersionMismatchException;
import com.telnevan.app.CoderFactory4Protocol11;
import com.telnevan.app.SimpleMapCoderFactory;
import com.telnevan.model.HZHArray;
import com.telnevan.model.HZHByteArray;
import com.telnevan.model.HZHEvent;
import com.telnevan.model.HZHInt;
import com.telnevan.model.HZHMap;
import com.telnevan.model.HZHNotification;
import com.telnevan.model.HZHRequest;
import com.telnevan.model.HZHString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job 10: the model through every input/output pair, under the base protocol and under v11.
 */
public class CodingTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final ICoderFactory BASE = new BuiltInTypesCoderFactory();

	/** As NetworkConnectionBase agrees: one end's type list, filtered by the other end's map. */
	static ICoderFactory v11() {
		Map<Integer, Class<ICoder>> remote = new BuiltInTypesCoderFactory().getTypeMap();
		remote.remove(HZHNotification.HZHTYPE);
		List<Integer> types = new ArrayList<>(Arrays.asList(BASE.getTypeArray()));
		types.removeIf(t -> !remote.containsKey(t));
		return new CoderFactory4Protocol11(BASE.getTypeMap(), types.toArray(new Integer[0]));
	}

	public static HZHEvent event() {
		byte[] bytes = new byte[300];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) i;
		}
		HZHMap data = new HZHMap().put("s", "text").put("i", 7).put("l", 1L << 40).put("f", 1.5f)
				.put("d", 2.25).put("b", (byte) -3).put("t", true).put("bytes", new HZHByteArray(bytes))
				.put("empty", "").put("noBytes", new HZHByteArray(new byte[0])).put("nil", (ICoder) null)
				.put("list", HZHArray.fromList(Arrays.asList(new HZHInt(1), new HZHString("x"), null,
						HZHArray.fromList(Arrays.asList(new HZHMap().put("k", 2L))))));
		HZHRequest request = new HZHRequest();
		request.setId(42);
		request.setType("echo");
		request.setData(data);
		HZHEvent event = HZHEvent.create(50331649, "peer", request, null, "token", "dest");
		event.setId(9);
		return event;
	}

	/** A root written as the connections write it. */
	public static byte[] frame(ICoderFactory f, ICoder root) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		BufferBasedStreamOutput out = new BufferBasedStreamOutput(f, bytes);
		out.writeRoot(root);
		out.flush();
		return bytes.toByteArray();
	}

	/** Written again, the decoded event gives the same bytes; nulls and empties as the comments say. */
	public static void check(ICoderFactory f, byte[] expected, ICoder decoded) throws IOException {
		assertArrayEquals(expected, frame(f, decoded));
		HZHEvent event = (HZHEvent) decoded;
		HZHMap data = (HZHMap) ((HZHRequest) event.getData()).getData();
		assertEquals("", event.getHash());
		assertEquals("", data.getString("empty"));
		assertEquals(0, data.get("noBytes", HZHByteArray.class).getValue().length);
		assertTrue(data.containsKey("nil"));
		assertNull(data.get("nil"));
	}

	interface FileOut {
		BufferBasedOutput open(File data) throws IOException;
	}

	@Test
	public void roundTripThroughEveryPair() throws Exception {
		for (ICoderFactory f : new ICoderFactory[] { BASE, v11() }) {
			HZHEvent event = event();
			byte[] expected = frame(f, event);
			check(f, expected, new BufferBasedStreamInput(f, new ByteArrayInputStream(expected)).readRootObject());

			ByteBufferOutput bufferOut = new ByteBufferOutput(f, 1 << 16);
			bufferOut.writeRoot(event);
			bufferOut.flush();
			ByteBufferInput bufferIn = new ByteBufferInput(f);
			bufferIn.setByteBuffer(bufferOut.getResult());
			check(f, expected, bufferIn.readRootObject());

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			StreamBasedOutput streamOut = new StreamBasedOutput(f, bytes);
			streamOut.writeRoot(event);
			streamOut.flush();
			check(f, expected, new StreamBasedInput(f, new ByteArrayInputStream(bytes.toByteArray())).readRootObject());

			for (FileOut fileOut : new FileOut[] { data -> new FileOutput(f, data.getPath()),
					data -> new JournaledFileOutput(f, new FileOutputStream(data), new FileOutputStream(tmp.newFile()), 1 << 16),
					data -> new BatchJournaledFileOutput(f, new FileOutputStream(data), new FileOutputStream(tmp.newFile()), 1 << 16) }) {
				File data = tmp.newFile();
				BufferBasedOutput out = fileOut.open(data);
				out.writeRoot(event);
				out.flush();
				out.dispose();
				FileInput in = new FileInput(f, data.getPath(), 1 << 16);
				check(f, expected, in.readRootObject());
				in.dispose();
			}
		}
		// v11 writes a type as its position in the agreed list
		assertTrue(frame(v11(), event()).length < frame(BASE, event()).length);
	}

	@Test
	public void nonblockingInputDecodesFramesInAnyPieces() throws Exception {
		for (ICoderFactory f : new ICoderFactory[] { BASE, v11() }) {
			byte[] frame = frame(f, event());
			for (int split = 0; split <= frame.length; split++) {
				NonblockingAppendableInput in = new NonblockingAppendableInput(f, 1 << 16);
				in.append(frame, 0, split);
				ICoder first = in.readRootObject();
				assertEquals(split == frame.length, first != null);
				in.append(frame, split, frame.length - split);
				check(f, frame, first != null ? first : in.readRootObject());
			}

			NonblockingAppendableInput in = new NonblockingAppendableInput(f, 1 << 16);
			for (int i = 0; i < frame.length - 1; i++) {
				in.append(frame, i, 1);
				assertNull(in.readRootObject());
			}
			in.append(frame, frame.length - 1, 1);
			check(f, frame, in.readRootObject());

			byte[] two = Arrays.copyOf(frame, 2 * frame.length);
			System.arraycopy(frame, 0, two, frame.length, frame.length);
			in.append(two, 0, two.length);
			check(f, frame, in.readRootObject());
			check(f, frame, in.readRootObject());
			assertNull(in.readRootObject());
		}
	}

	@Test
	public void aFrameOfTheOtherProtocolIsAVersionMismatch() throws Exception {
		NonblockingAppendableInput in = new NonblockingAppendableInput(v11(), 1 << 16);
		byte[] frame = frame(BASE, event());
		in.append(frame, 0, frame.length);
		assertThrows(VersionMismatchException.class, in::readRootObject);
		byte[] v11Frame = frame(v11(), event());
		assertThrows(VersionMismatchException.class,
				() -> new BufferBasedStreamInput(BASE, new ByteArrayInputStream(v11Frame)).readRootObject());
	}

	@Test
	public void anUnknownTypeIsNotMapped() throws Exception {
		ICoderFactory none = new SimpleMapCoderFactory(Collections.<Integer, String>emptyMap());
		byte[] frame = frame(BASE, event());
		assertThrows(TypeNotMappedException.class,
				() -> new BufferBasedStreamInput(none, new ByteArrayInputStream(frame)).readRootObject());
		NonblockingAppendableInput in = new NonblockingAppendableInput(none, 1 << 16);
		in.append(frame, 0, frame.length);
		assertThrows(TypeNotMappedException.class, in::readRootObject);
		// nor can v11 write a type left out of the agreement
		assertThrows(TypeNotMappedException.class, () -> frame(v11(), new HZHNotification()));
	}
}

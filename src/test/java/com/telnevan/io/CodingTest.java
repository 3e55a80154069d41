/*
 * Round-trips one sample event through each output and input pair in the io package, under the
 * base coder factory and a protocol-11 factory built by v11(). Bytes written again from each
 * decoded root must equal the first frame. Further tests cover a nonblocking input fed in any
 * pieces, protocol and type mismatches, and buffers smaller than a frame. They also cover
 * byte-array size limits, journaled outputs filling their buffers, a blocking append woken early,
 * and strings with surrogate pairs. frame() gives the expected bytes, and check() compares a
 * decoded root against them.
 */
package com.telnevan.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.telnevan.BuiltInTypesCoderFactory;
import com.telnevan.Consts;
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
import com.telnevan.model.utils.StringEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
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

	/**
	 * The base-protocol factory, shared by every test here.
	 */
	static final ICoderFactory BASE = new BuiltInTypesCoderFactory();

	/** As NetworkConnectionBase agrees: one end's type list, filtered by the other end's map. */
	static ICoderFactory v11() {
		Map<Integer, Class<ICoder>> remote = new BuiltInTypesCoderFactory().getTypeMap();
		// The remote map lacks HZHNotification, so the agreed list does too, and v11 cannot write
		// a notification.
		remote.remove(HZHNotification.HZHTYPE);
		List<Integer> types = new ArrayList<>(Arrays.asList(BASE.getTypeArray()));
		// The type list keeps BASE's order and drops any type the remote map lacks.
		types.removeIf(t -> !remote.containsKey(t));
		return new CoderFactory4Protocol11(BASE.getTypeMap(), types.toArray(new Integer[0]));
	}

	public static HZHEvent event() {
		byte[] bytes = new byte[300];
		for (int i = 0; i < bytes.length; i++) {
			// The 300 bytes run through 0..255 and then wrap, so every byte value appears.
			bytes[i] = (byte) i;
		}
		// The map holds each primitive type, an empty string, an empty byte array, a null value,
		// and a nested array holding a null and a map.
		HZHMap data = new HZHMap().put("s", "text").put("i", 7).put("l", 1L << 40).put("f", 1.5f)
				.put("d", 2.25).put("b", (byte) -3).put("t", true).put("bytes", new HZHByteArray(bytes))
				.put("empty", "").put("noBytes", new HZHByteArray(new byte[0])).put("nil", (ICoder) null)
				.put("list", HZHArray.fromList(Arrays.asList(new HZHInt(1), new HZHString("x"), null,
						HZHArray.fromList(Arrays.asList(new HZHMap().put("k", 2L))))));
		HZHRequest request = new HZHRequest();
		request.setId(42);
		request.setType("echo");
		request.setData(data);
		// No hash is set, and check expects the decoded hash to be an empty string.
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
		// Writing the decoded root again must give identical bytes, so any field lost or changed
		// in decoding shows up here.
		assertArrayEquals(expected, frame(f, decoded));
		HZHEvent event = (HZHEvent) decoded;
		HZHMap data = (HZHMap) ((HZHRequest) event.getData()).getData();
		assertEquals("", event.getHash());
		assertEquals("", data.getString("empty"));
		assertEquals(0, data.get("noBytes", HZHByteArray.class).getValue().length);
		// A null value is kept as a key mapped to null, not dropped.
		assertTrue(data.containsKey("nil"));
		assertNull(data.get("nil"));
	}

	/**
	 * Lets one loop open each kind of file output with the same code.
	 */
	interface FileOut {
		BufferBasedOutput open(File data) throws IOException;
	}

	@Test
	public void roundTripThroughEveryPair() throws Exception {
		for (ICoderFactory f : new ICoderFactory[] { BASE, v11() }) {
			HZHEvent event = event();
			byte[] expected = frame(f, event);
			check(f, expected, new BufferBasedStreamInput(f, new ByteArrayInputStream(expected)).readRootObject());

			// ByteBufferOutput holds up to 64 KiB; getResult hands its buffer to the input.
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

			// Plain file output, then journaled and batch-journaled outputs that each write their
			// journal to a separate temporary file. All three are read back with FileInput.
			for (FileOut fileOut : new FileOut[] { data -> new FileOutput(f, data.getPath()),
					data -> new JournaledFileOutput(f, new FileOutputStream(data), new FileOutputStream(tmp.newFile()), 1 << 16),
					data -> new BatchJournaledFileOutput(f, new FileOutputStream(data), new FileOutputStream(tmp.newFile()), 1 << 16) }) {
				File data = tmp.newFile();
				BufferBasedOutput out = fileOut.open(data);
				out.writeRoot(event);
				out.flush();
				// The output is flushed and disposed before FileInput opens the file.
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
			// For every split point, the first read returns null unless the whole frame is already
			// there. The rest is then appended and decoded.
			for (int split = 0; split <= frame.length; split++) {
				NonblockingAppendableInput in = new NonblockingAppendableInput(f, 1 << 16);
				in.append(frame, 0, split);
				ICoder first = in.readRootObject();
				assertEquals(split == frame.length, first != null);
				in.append(frame, split, frame.length - split);
				check(f, frame, first != null ? first : in.readRootObject());
			}

			NonblockingAppendableInput in = new NonblockingAppendableInput(f, 1 << 16);
			// Fed one byte at a time, the input returns null until the last byte arrives.
			for (int i = 0; i < frame.length - 1; i++) {
				in.append(frame, i, 1);
				assertNull(in.readRootObject());
			}
			in.append(frame, frame.length - 1, 1);
			check(f, frame, in.readRootObject());

			// Two frames in one append decode as two roots, and then the input returns null.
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
		// A v11 input reading a base frame, and a base input reading a v11 frame, both throw
		// VersionMismatchException.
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
		// A factory with an empty map can map no type, so reading the first type throws.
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

	@Test(timeout = 20000)
	public void buffersSmallerThanTheFrameFlushAndFillInPieces() throws Exception {
		HZHEvent event = event();
		byte[] expected = frame(BASE, event);
		// The frame is longer than 520 bytes, so a 520-byte buffer must write and read it in
		// several pieces.
		assertTrue(expected.length > 520);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		BufferBasedStreamOutput out = new BufferBasedStreamOutput(BASE, bytes, 520);
		out.writeRoot(event);
		out.flush();
		check(BASE, expected, new BufferBasedStreamInput(BASE, new ByteArrayInputStream(bytes.toByteArray()), 520).readRootObject());

		// the default callback takes the bytes each flush hands it
		CallbackOutput callbackOut = new CallbackOutput(BASE, 520);
		callbackOut.writeRoot(event);
		// The test passes if flush completes without an exception.
		callbackOut.flush();
	}

	@Test
	public void nonblockingInputCountsWhatItTakesAndLimitsArraysWhenAsked() throws Exception {
		byte[] frame = frame(BASE, event());
		NonblockingAppendableInput in = new NonblockingAppendableInput(BASE, 1 << 16);
		in.setMaxByteArraySize(100);
		in.checkByteArraySize = true;
		// append(ByteBuffer) returns how many bytes it took: here the whole frame, which fits in
		// 64 KiB.
		assertEquals(frame.length, in.append(ByteBuffer.wrap(frame)));
		// The 300-byte array is over the limit of 100, so reading throws once checking is on. With
		// checking off, the same frame decodes.
		assertThrows(BufferExceedLimitException.class, in::readRootObject);

		in = new NonblockingAppendableInput(BASE, 1 << 16);
		in.setMaxByteArraySize(100);
		in.checkByteArraySize = false;
		in.append(frame, 0, frame.length);
		check(BASE, frame, in.readRootObject());
	}

	interface JournaledOut {
		BufferBasedOutput open(File data, File journal, boolean autoFlush) throws IOException;
	}

	@Test
	public void journaledOutputsFlushBeforeTheirBuffersFill() throws Exception {
		// 20000 roots of 18 bytes: twice what the 40000-byte length journal holds. With auto-flush
		// the 128 KiB data buffer fills first; without, 256 KiB hold what the journal holds.
		int roots = 20000;
		for (JournaledOut journaled : new JournaledOut[] { (data, journal, autoFlush) -> {
			JournaledFileOutput out = new JournaledFileOutput(BASE, new FileOutputStream(data), new FileOutputStream(journal),
					autoFlush ? 1 << 17 : 1 << 18);
			out.setAutoFlush(autoFlush);
			out.setSizeToKeepAvailable(1024);
			return out;
		}, (data, journal, autoFlush) -> {
			BatchJournaledFileOutput out = new BatchJournaledFileOutput(BASE, new FileOutputStream(data), new FileOutputStream(journal),
					autoFlush ? 1 << 17 : 1 << 18);
			out.setAutoFlush(autoFlush);
			out.setSizeToKeepAvailable(1024);
			return out;
		} }) {
			for (boolean autoFlush : new boolean[] { true, false }) {
				File data = tmp.newFile();
				File journal = tmp.newFile();
				BufferBasedOutput out = journaled.open(data, journal, autoFlush);
				for (int i = 0; i < roots; i++) {
					out.writeRoot(new HZHInt(i));
				}
				out.flush();
				out.dispose();
				// Data holds 360000 bytes (20000 × 18) and the journal 80000 (20000 × 4), so no
				// root was lost or written twice across flushes.
				assertEquals(roots * 18, data.length());
				assertEquals(roots * 4, journal.length());
				FileInput in = new FileInput(BASE, data.getPath(), 1 << 16);
				for (int i = 0; i < roots; i++) {
					// Roots read back in order 0 to 19999 from the data file alone.
					assertEquals(i, ((HZHInt) in.readRootObject()).getValue().intValue());
				}
				in.dispose();
			}
		}
	}

	@Test(timeout = 20000)
	public void aBlockingAppendWokenEarlyWaitsUntilTheReaderTookTheBytes() throws Exception {
		byte[] frame = frame(BASE, event());
		byte[] two = Arrays.copyOf(frame, 2 * frame.length);
		System.arraycopy(frame, 0, two, frame.length, frame.length);
		BlockingAppendableInput in = new BlockingAppendableInput(BASE, 1 << 16);
		Thread appender = new Thread(() -> {
			try {
				// The first append puts two frames; the second must wait until the reader has
				// taken one.
				in.append(two, 0, two.length);
				in.append(frame, 0, frame.length);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
		appender.start();
		// Reading the first frame makes room, but the second append still waits.
		check(BASE, frame, in.readRootObject());
		// the second append waits for the second frame to be read; a wakeup must not let it in
		while (appender.getState() != Thread.State.WAITING) {
			Thread.sleep(1);
		}
		// The interrupt wakes the waiting appender early.
		appender.interrupt();
		// until the wakeup is taken: waiting again, or (the fault) done after putting the bytes
		while (appender.isInterrupted() || appender.getState() != Thread.State.WAITING
				&& appender.getState() != Thread.State.TERMINATED) {
			Thread.sleep(1);
		}
		// The two frames left still decode in order, so the early wakeup did not let the third
		// append's bytes in too soon.
		check(BASE, frame, in.readRootObject());
		check(BASE, frame, in.readRootObject());
	}

	@Test
	public void stringEncoderKeepsSurrogatePairsAndReportsOverflow() throws Exception {
		String text = "abc\uD83D\uDE00d";
		ByteBuffer out = ByteBuffer.allocate(16);
		// The two chars of the emoji must be encoded as one character, giving the same bytes as
		// String.getBytes with the same charset.
		new StringEncoder(Consts.CHARSET.newEncoder(), 4).encode(text, out);
		assertArrayEquals(text.getBytes(Consts.CHARSET), Arrays.copyOf(out.array(), out.position()));
		// A 4-byte buffer is too small for the text, and the encoder throws
		// BufferOverflowException instead of cutting the text short.
		assertThrows(BufferOverflowException.class,
				() -> new StringEncoder(Consts.CHARSET.newEncoder(), 4).encode(text, ByteBuffer.allocate(4)));
	}
}

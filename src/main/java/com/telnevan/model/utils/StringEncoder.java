/*
 * Encodes a String into a caller's ByteBuffer with the given CharsetEncoder, one chunk at a time
 * through a fixed-size CharBuffer. The CharBuffer and its backing array are reused by every call,
 * so one instance must not encode two strings at once. Each chunk is passed to the encoder as
 * complete input. Bytes are appended at the target buffer's current position, and a result other
 * than underflow is raised as an exception.
 */
package com.telnevan.model.utils;

import com.telnevan.util.StringUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

/**
 * 字符串缓冲器
 *
 */
public class StringEncoder {

	private CharsetEncoder encoder;

	private CharBuffer charBuffer;

	/**
	 * This is the CharBuffer's backing array, so getChars copies straight into the buffer the
	 * encoder reads.
	 */
	private char[] charArray;

	private int charBufferSize;

	public StringEncoder(CharsetEncoder encoder, int charBufferSize) {
		this.encoder = encoder;
		this.charBuffer = CharBuffer.allocate(charBufferSize);
		this.charArray = charBuffer.array();
		this.charBufferSize = charArray.length;
	}

	/**
	 * Null or empty input writes nothing. A 10-char string with a buffer size of 4 is encoded as
	 * chunks of 4, 4 and 2; if index 3 held a high surrogate, the chunks would be 3, 4 and 3.
	 */
	public void encode(String value, ByteBuffer buffer) throws CharacterCodingException {

		if (StringUtils.isEmpty(value)) {
			return;
		}

		int needToEncodeCount = value.length();

		int encodedCount = 0;

		while (needToEncodeCount > 0) {

			int currCount = Math.min(needToEncodeCount, charBufferSize);
			// A surrogate pair is not split between chunks, as each chunk is encoded as whole input.
			if (currCount > 1 && currCount < needToEncodeCount
					&& Character.isHighSurrogate(value.charAt(encodedCount + currCount - 1))) {
				// The shrink happens only when currCount > 1, so every chunk is nonempty; with a
				// buffer size of 1 a pair is still split, but the loop keeps making progress.
				currCount--;
			}
			int end = encodedCount + currCount;
			// The limit and position are reset just after this copy, so the encoder sees exactly
			// this chunk and none of the earlier, longer one.
			value.getChars(encodedCount, end, charArray, 0);

			((Buffer) charBuffer).limit(currCount);
			((Buffer) charBuffer).position(0);

			CoderResult result = encoder.encode(charBuffer, buffer, true);
			// Overflow throws BufferOverflowException, malformed or unmappable input its own
			// exception, so no chars are dropped silently.
			if (!result.isUnderflow()) {
				result.throwException();
			}

			needToEncodeCount -= currCount;
			encodedCount += currCount;

		}

	}

	public int encode(String value, int offset, int end, ByteBuffer buffer) throws CharacterCodingException {
		if (StringUtils.isEmpty(value) || offset >= end) {
			return 0;
		}
		// The end is clamped to the string length, so "abcdef" with offset 2 and end 10 encodes
		// "cdef" and returns 4.
		int encodedCount = Math.min(value.length(), end) - offset;
		int needToEncodeCount = encodedCount;
		while (needToEncodeCount > 0) {

			int currCount = Math.min(needToEncodeCount, charBufferSize);
			if (currCount > 1 && currCount < needToEncodeCount
					&& Character.isHighSurrogate(value.charAt(offset + currCount - 1))) {
				currCount--;
			}
			int endOffset = offset + currCount;
			value.getChars(offset, endOffset, charArray, 0);

			((Buffer) charBuffer).limit(currCount);
			((Buffer) charBuffer).position(0);

			CoderResult result = encoder.encode(charBuffer, buffer, true);
			if (!result.isUnderflow()) {
				result.throwException();
			}

			needToEncodeCount -= currCount;
			// Advances the local copy of offset, which becomes the start of the next chunk.
			offset += currCount;

		}

		// Returns the number of chars consumed, not bytes written; the byte count shows up as the
		// change in the buffer's position.
		return encodedCount;

	}

}

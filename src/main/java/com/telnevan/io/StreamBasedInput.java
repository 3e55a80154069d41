/*
 * Decodes values from a byte stream read through a 1 MiB buffer. Fixed-size numbers come straight
 * from DataInputStream in big-endian order. Lengths and type ids are handed to the factory, which
 * is given this input to read them. Byte arrays and strings are a factory-read length followed by
 * that many bytes. An object is a type read by the factory, followed by the object reading its own
 * body from this input. The wrapped stream is closed by dispose.
 */
package com.telnevan.io;

import com.telnevan.Consts;
import com.telnevan.ICoder;
import com.telnevan.ICoderFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamBasedInput extends AbstractInput {

    static final String EmptyString = "";
    protected static Logger logger = LoggerFactory.getLogger(StreamBasedInput.class);

    public final static int BUFFER_SIZE = 1024 * 1024;


    DataInputStream stream;

    public StreamBasedInput(final ICoderFactory registry,
                            final InputStream input) {
        this.factory = registry;
        this.stream = new DataInputStream(new BufferedInputStream(input, BUFFER_SIZE));
    }

    @Override
    public String readString() throws IOException {
        final byte[] data = readBytes();

        // Null or zero-length data both give the shared empty string, with no decoding.
        if (null == data || 0 == data.length)
            return EmptyString;
        return new String(data, Consts.CHARSET);
    }

    @Override
    public int readInt() throws IOException {
        return this.stream.readInt();
    }


    @Override
    public int readLength() throws IOException {
        // The factory decides how a length is encoded and reads it through this input.
        return this.factory.readLength(this);
    }


    @Override
    public long readLong() throws IOException {
        return this.stream.readLong();
    }

    @Override
    public float readFloat() throws IOException {
        return this.stream.readFloat();
    }

    @Override
    public double readDouble() throws IOException {
        return this.stream.readDouble();
    }

    @Override
    public byte readByte() throws IOException {
        return this.stream.readByte();
    }

    @Override
    public byte[] readBytes() throws IOException {
        final int length = this.factory.readLength(this);
        // A negative length from the factory is rejected before any allocation or read.
        if (length < 0) throw new IOException("Invalid length: " + length);
        if (length == 0) return new byte[]{};

        // Up to BUFFER_SIZE (1,048,576) bytes are allocated at once and filled by readFully, which
        // throws EOFException if the stream ends early. A length of 3,000,000 goes to readChunked
        // instead.
        if (length <= BUFFER_SIZE) {
            final byte[] data = new byte[length];
            this.stream.readFully(data);
            return data;
        }
        return readChunked(length);
    }

    // Reads large payloads piece by piece so memory grows only with the data actually present.
    private byte[] readChunked(final int length) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream(BUFFER_SIZE);
        final byte[] chunk = new byte[BUFFER_SIZE];
        int remaining = length;
        while (remaining > 0) {
            // read may return fewer bytes than asked for, so remaining shrinks by n on each pass.
            // For 3,000,000 bytes, at least three reads are needed.
            final int n = this.stream.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n < 0) throw new EOFException();
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    @Override
    public boolean readBoolean() throws IOException {
        // Only the byte 1 is true; 0 and every other value read as false.
        return this.readByte() == (byte) 1;
    }

    @Override
    public ICoder readObject() throws IOException {
        final ICoder obj = this.factory.readType(this);
        // A null type from the factory means no body is read.
        if (obj == null) {
            return null;
        }
        obj.read(this);
        return obj;
    }

    @Override
    public void dispose() {
        if (this.stream != null) {
            try {
                this.stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Clearing the field makes a second dispose do nothing.
            this.stream = null;
        }

    }


    // Reads the next byte without consuming it.
    @Override
    public byte peek() throws IOException {
        // DataInputStream passes mark and reset through to the BufferedInputStream, and a
        // readlimit of 1 covers the single byte read before reset.
        this.stream.mark(1);
        final byte value = this.stream.readByte();
        this.stream.reset();
        return value;
    }

    @Override
    public int readTypeId() throws IOException {
        return this.factory.readTypeId(this);
    }


}

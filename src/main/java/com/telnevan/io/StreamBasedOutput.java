/*
 * Encodes values into a byte stream through a 1 MiB write buffer, in the layout StreamBasedInput
 * reads. Numbers use DataOutputStream's big-endian form. Lengths and type ids go through the
 * factory, which is passed this output. Byte arrays and strings are written as a length followed
 * by the raw bytes. Nothing reaches the underlying stream until the buffer fills or flush or
 * dispose is called.
 */
package com.telnevan.io;

import com.telnevan.Consts;
import com.telnevan.ICoder;
import com.telnevan.ICoderFactory;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class StreamBasedOutput extends AbstractOutput {

    protected static Logger logger = LoggerFactory.getLogger(StreamBasedOutput.class);

    public final static int BUFFER_SIZE = 1024 * 1024;
    protected DataOutputStream stream;


    public StreamBasedOutput(final ICoderFactory factory,
                             final OutputStream ouput) {
        this.factory = factory;
        this.stream = new DataOutputStream(new BufferedOutputStream(ouput, BUFFER_SIZE));
    }

    @Override
    public void write(final int datum) throws IOException {
        this.stream.writeInt(datum);
    }

    @Override
    public void write(final long datum) throws IOException {
        this.stream.writeLong(datum);
    }

    @Override
    public void writeLength(int datum) throws IOException {
        // The factory picks the length encoding and is passed this output so it can write it.
        this.factory.writeLength(datum, this);
    }


    @Override
    public void write(final double datum) throws IOException {
        this.stream.writeDouble(datum);
    }

    @Override
    public void write(final float datum) throws IOException {
        this.stream.writeFloat(datum);
    }

    @Override
    public void write(final String datum) throws IOException {
        // Null and empty strings both become length 0 with no bytes, so a reader gets an empty
        // string back for either.
        if (datum == null || datum.length() == 0) {
            this.factory.writeLength(0, this);
            return;
        }
        write(datum.getBytes(Consts.CHARSET));

    }

    @Override
    public void write(final ICoder datum) throws IOException {
        // Null is written as type id 0 with no body. Otherwise the type and a size of 0 go before
        // the body, the order readObject expects.
        if (datum == null) {
            // Type id 0 stands for null here, with nothing after it.
            this.factory.writeTypeId(0, this);
            return;
        }

        this.factory.writeType(datum, this);
        writeSize(0);
        datum.write(this);
    }

    @Override
    public void write(final byte datum) throws IOException {
        this.stream.writeByte(datum);
    }


    @Override
    public void write(final boolean datum) throws IOException {
        // One byte, 1 for true and 0 for false, matching readBoolean on the input side.
        this.write(datum ? (byte) 1 : 0);
    }

    @Override
    public void write(final byte[] data) throws IOException {
        // Only the length 0 is written, which readBytes turns into an empty array, so null and
        // empty arrays read back the same.
        if (data == null || data.length == 0) {
            this.factory.writeLength(0, this);
            return;
        }
        this.factory.writeLength(data.length, this);
        this.writePureBytes(data);

    }


    @Override
    public void flush() throws IOException {
        // Pushes out bytes held in the 1 MiB buffer; until then written data may stay in memory.
        this.stream.flush();
    }

    @Override
    public void dispose() {
        if (this.stream != null) {
            // Closing the DataOutputStream flushes the buffer before closing the wrapped stream.
            try {
                this.stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Clearing the field makes later dispose calls do nothing.
            this.stream = null;
        }

    }

    @Override
    protected void writePureBytes(byte[] data) throws IOException {
        // Raw bytes with no length prefix; write(byte[]) writes the length itself first.
        this.stream.write(data);
    }


    @Override
    public void writeTypeId(int typeId) throws IOException {
        this.factory.writeTypeId(typeId, this);
    }
}

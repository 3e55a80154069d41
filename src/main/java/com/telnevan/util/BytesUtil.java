/*
 * Converts longs and ints to and from big-endian byte arrays: the encoders fill from the last
 * index backward with the low byte of each shift, and the decoders shift earlier bytes up, so each
 * round trip restores the value.
 */
package com.telnevan.util;

public class BytesUtil {
    private static final int LONGSIZE = 8;
    private static final int INTSIZE = 4;

    public static byte[] longToBytes(long value) {
        byte[] buf = new byte[LONGSIZE];
        for (int i = buf.length - 1; i >= 0; i--) {
            buf[i] = (byte) (value & 0xff);
            value >>= 8;
        }
        return buf;
    }

    public static long bytesToLong(byte[] bytes) {
        long v = 0;
        for (int i = 0; i < LONGSIZE; i++) {
            // Masking with 0xff stops sign extension of negative bytes; only the first eight bytes
            // are read, and a shorter array throws ArrayIndexOutOfBoundsException.
            v = (v << 8) | (bytes[i] & 0xff);
        }
        return v;
    }

    public static byte[] intToBytes(int value) {
        byte[] buf = new byte[INTSIZE];
        for (int i = buf.length - 1; i >= 0; i--) {
            buf[i] = (byte) (value & 0xff);
            value >>= 8;
        }
        return buf;
    }

    public static int bytesToInt(byte[] bytes) {
        int v = 0;
        for (int i = 0; i < INTSIZE; i++) {
            v = (v << 8) | (bytes[i] & 0xff);
        }
        return v;
    }
}

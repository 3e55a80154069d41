package com.telnevan.util;

import com.telnevan.IIDGenerator;

import java.util.concurrent.atomic.AtomicInteger;

public class KOrderedIDGenerator implements IIDGenerator {
    protected int machineId;
    protected final static long MAX_MACHINEID = 1 << 12;
    protected final static long HZHPOCH = 1420041600000L;
    protected final static long MAX_SEQUENCE = (1 << 12);
    AtomicInteger atomicInteger = new AtomicInteger(0);
    private long lastTime;

    public KOrderedIDGenerator(int machineId) {
        if (machineId >= MAX_MACHINEID) {
            throw new RuntimeException("machine id must be less than " + MAX_MACHINEID);
        }
        this.machineId = machineId;
    }

    // Layout: time since epoch above bit 24, machine id in bits 12-23, sequence in bits 0-11
    @Override
    public synchronized long generate(int type) {
        for (; ; ) {
            long seq = atomicInteger.getAndIncrement();
            // Only 0..4095 fit the 12 sequence bits, so at 4096 the counter goes back to zero and
            // a new value is drawn, once the clock has left the millisecond of the last id.
            if (seq >= MAX_SEQUENCE) {
                if (System.currentTimeMillis() != lastTime) {
                    atomicInteger.set(0);
                }
                continue;
            }
            long now = System.currentTimeMillis();
            lastTime = now;
            // Worked number: 1000 ms after HZHPOCH gives 1000 << 24 = 16777216000 before the
            // machine id and sequence are added.
            long id = ((now - HZHPOCH) << 24) | (machineId << 12);
            return id | seq;
        }

    }
}

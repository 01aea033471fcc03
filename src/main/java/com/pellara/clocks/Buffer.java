/*
 * A fixed-size cache of values keyed by an int index. Slots fill in order until the array wraps.
 * After that, add first reuses any slot emptied by remove or clear, and otherwise overwrites the
 * entry whose lastUse is oldest. get refreshes lastUse on a hit.
 */
package com.pellara.clocks;

public class Buffer<T> {

    private final int size;
    private final Object[] buffer;
    private int pos;
    private boolean isFull;

    public Buffer(int size) {
        this.size = size;
        buffer = new Object[size];
        pos = 0;
        isFull = false;
    }

    /**
     * Only add is synchronized. Adding an index that is already present stores a second entry, and
     * get returns the one in the lower slot.
     */
    public synchronized void add(int index, T data) {
        Pack pack = new Pack();
        pack.data = data;
        pack.index = index;
        pack.lastUse = System.currentTimeMillis();
        if (isFull) {
            // reuse a slot freed by remove() or clear()
            for (int i = 0; i < size; i++) {
                if (buffer[i] == null) {
                    buffer[i] = pack;
                    return;
                }
            }
            // Every slot is non-null at this point, so each cast yields a Pack. The largest gap
            // between now and lastUse marks the oldest entry, and on a tie the lower slot wins.
            int place = 0;
            Pack pCandidate, pInList;//search pack with max time interval
            pCandidate = (Pack) buffer[0];
            long maxInterval = pack.lastUse - pCandidate.lastUse;
            for (int i = 1; i < size; i++) {
                pInList = (Pack) buffer[i];
                long newInterval = pack.lastUse - pInList.lastUse;
                if (newInterval > maxInterval) {
                    place = i;
                    maxInterval = newInterval;
                }
            }
            buffer[place] = pack;
        } else {
            buffer[pos] = pack;
            pos = (pos + 1) % size;
            if (pos == 0) {
                isFull = true;
            }
        }
    }

    public T get(int index) {
        T data = null;
        Pack pack;
        for (Object aBuffer : buffer) {
            pack = (Pack) aBuffer;
            if (pack != null) {
                if (pack.index == index) {
                    pack.lastUse = System.currentTimeMillis();
                    data = pack.data;
                    break;
                }
            }
        }
        return data;
    }

    public void clear() {
        for (int i = 0; i < size; i++) {
            buffer[i] = null;
        }
    }

    public T remove(int index) {
        Pack pack;
        for (int i = 0; i < size; i++) {
            pack = (Pack) buffer[i];
            if (pack != null) {
                if (pack.index == index) {
                    T data = pack.data;
                    buffer[i] = null;
                    return data;
                }
            }
        }
        return null;
    }

    private class Pack {
        public T data;
        public int index;
        public long lastUse;

        private Pack() {}
    }

}

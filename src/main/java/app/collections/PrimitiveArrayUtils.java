package app.collections;

abstract class PrimitiveArrayUtils {
    static final long[] EMPTY_LONGS = new long[0];
    static final int[] EMPTY_INTS = new int[0];
    static final Object[] EMPTY_OBJECTS = new Object[0];

    /**
     * Binary search over the first size entries of a. Returns the index of
     * value, or the bitwise complement of its insertion point.
     */
    static int binarySearchLong(long[] a, int size, long value) {
        int lo = 0;
        int hi = size - 1;
        while (lo <= hi) {
            // The unsigned shift keeps the midpoint correct even when lo + hi overflows int.
            final int mid = (lo + hi) >>> 1;
            final long midVal = a[mid];
            if (midVal < value) lo = mid + 1;
            else if (midVal > value) hi = mid - 1;
            else return mid;
        }
        // The complement is negative for every insertion point, including 0, so callers tell found
        // from missing by sign; insertion at 2 returns -3.
        return ~lo;
    }

    /**
     * Rounds a requested byte count up to the smallest value of the form
     * (1 << i) - 12 for i in 4..31, or returns it unchanged if none is large enough.
     */
    public static int idealByteArraySize(int need) {
        // For example, need 20 returns 20 (32 - 12), and need 21 returns 52 (64 - 12).
        for (int i = 4; i < 32; i++) {
            if (need <= (1 << i) - 12) {
                return (1 << i) - 12;
            }
        }

        return need;
    }

    /**
     * Given a requested number of longs, returns an array length
     * >= that number, sized via idealByteArraySize.
     * @see #idealByteArraySize
     */
    public static int idealLongArraySize(int need) {
        // For example, need 10 gives 80 bytes, rounded to 116, so 14 longs.
        return idealByteArraySize(need * 8) / 8;
    }
}

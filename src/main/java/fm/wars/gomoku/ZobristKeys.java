package fm.wars.gomoku;

import java.util.Random;

/**
 * Fixed 64-bit keys for GameBoard's repetition hashes: one per square and piece code (0..15), empty
 * squares included, drawn from a fixed seed so a position always hashes the same.
 */
final class ZobristKeys {
    private static final long[] KEYS = new long[8 * 8 * 16];

    static {
        final Random random = new Random(20240601L);
        for (int i = 0; i < KEYS.length; ++i) {
            KEYS[i] = random.nextLong();
        }
    }

    private ZobristKeys() {
    }

    public static long getKey(final int x, final int y, final int piece) {
        return KEYS[(y * 8 + x) * 16 + piece];
    }
}

package science.eal.n_backmemorytraining;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** GenerateIdx.newIdx(nMatches, nTrials, n, range, percing): the sequences every run is built from. */
public class GenerateIdxTest {
    /** Trials that repeat the stimulus n back. */
    private static int matches(int[] v, int n) {
        int count = 0;
        for (int i = n; i < v.length; i++) {
            if (v[i] == v[i - n]) count++;
        }
        return count;
    }

    /** Non-matches that repeat the stimulus n-1 back (for n > 1) or n+1 back. */
    private static int lures(int[] v, int n) {
        int count = 0;
        for (int i = 0; i < v.length; i++) {
            boolean match = i >= n && v[i] == v[i - n];
            if (!match && ((n > 1 && i >= n - 1 && v[i] == v[i - n + 1]) || (i >= n + 1 && v[i] == v[i - n - 1]))) count++;
        }
        return count;
    }

    @Test
    public void successfulSequencesHoldTheAskedMatchesAndLures() {
        // The app's cases: levels 1 to 4 at 20 + 2n trials, 4 matches, 20 % lures, over the ranges of
        // colours (7, 8), positions (9), sounds (8, 10) and images (9, 10, 14).
        GenerateIdx generate = new GenerateIdx(20);
        for (int n = 1; n <= 4; n++) {
            int target = 20 + 2 * n;
            int lures = (int) Math.round(0.2 * (target - 4 - (n == 1 ? 0 : n - 1)));
            for (int range : new int[]{7, 8, 9, 10, 14}) {
                int succeeded = 0;
                for (int k = 0; k < 200; k++) {
                    int[] v = generate.newIdx(4, target, n, range, 20);
                    assertEquals(target, v.length);
                    for (int x : v) assertTrue("value " + x + " out of 1.." + range, x >= 1 && x <= range);
                    if (generate.wasSuccess()) {
                        succeeded++;
                        assertEquals(4, matches(v, n));
                        // For n == 1 a lure shortfall with no slot left to fill still counts as success.
                        if (n > 1) assertEquals("lures at n=" + n, lures, lures(v, n));
                    }
                }
                assertTrue("n=" + n + " range " + range + ": " + succeeded + " of 200", succeeded >= 180);
            }
        }
    }

    @Test
    public void wasSuccessTellsOfAMissedMatchCountInTheLastCall() {
        // 23 matches cannot fit in 24 trials at 2-back; the next, feasible call succeeds again,
        // which the run's retry loop (RunActivity.calculateIdx) rests on.
        GenerateIdx generate = new GenerateIdx(20);
        int[] v = generate.newIdx(23, 24, 2, 9, 20);
        assertFalse(generate.wasSuccess());
        assertTrue(matches(v, 2) < 23);
        generate.newIdx(4, 24, 2, 9, 20);
        assertTrue(generate.wasSuccess());
    }

    @Test
    public void lureSharesBelowTwentyOfManualModeBuildToo() {
        // Manual mode lets the lure share go down to 0 %; drawing a trimmed slot below n used to
        // write before the start of the sequence about once in 4000 calls.
        GenerateIdx generate = new GenerateIdx(0);
        for (int k = 0; k < 40000; k++) {
            int[] v = generate.newIdx(4, 24, 2, 9, 0);
            if (generate.wasSuccess()) {
                assertEquals(4, matches(v, 2));
                assertEquals(0, lures(v, 2));
            }
        }
    }
}

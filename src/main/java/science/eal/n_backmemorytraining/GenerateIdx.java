package science.eal.n_backmemorytraining;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Builds an n-back index sequence. Slot values run from 1 to range, and 0 marks a slot that is
 * still empty. The sequence aims for exactly length matches and a set number of lures.
 * wasSuccess() reports whether the last newIdx call hit both counts.
 */
public class GenerateIdx {
    private boolean wasSuccessful = true;
    private double percLure;

    public GenerateIdx(double percLure) {
        this.percLure = percLure;
    }

    /**
     * Zeroes every nonzero slot that does not equal the slot n before or n after it, so only
     * values that belong to an n-back pair survive.
     */
    private int[] clearNonMatches(int[] idxPuzzle, int n) {
        for (int i = 0; i < idxPuzzle.length; i++) {
            if (idxPuzzle[i] > 0) {
                if (!((i >= n && idxPuzzle[i] == idxPuzzle[i - n]) || (i + n < idxPuzzle.length && idxPuzzle[i] == idxPuzzle[i + n]))) {
                    idxPuzzle[i] = 0;
                }
            }
        }
        return idxPuzzle;
    }

    /**
     * A lure is a nonzero slot that is not a match but equals the slot at i-n+1 or i-n-1. The
     * i-n+1 case needs n > 1, because for n == 1 it is slot i itself and every slot would count.
     */
    private int countLures(int[] idxPuzzle, int n) {
        int lures = 0;

        for (int i = 0; i < idxPuzzle.length; i++) {
            if (idxPuzzle[i] != 0) {
                if (!(i - n >= 0 && idxPuzzle[i] == idxPuzzle[i - n])) //A match is not a lure
                    if ((i + 1 - n >= 0 && idxPuzzle[i] == idxPuzzle[i + 1 - n] && n > 1) ||
                            (i - 1 - n >= 0 && idxPuzzle[i] == idxPuzzle[i - 1 - n]))
                        lures++;
            }
        }
        return lures;
    }

    /**
     * Counts slots at i >= n whose positive value equals the slot n back. Each pair is counted
     * once, at its later slot.
     */
    private int countMatches(int[] idxPuzzle, int n) {
        int matches = 0;

        for (int i = 0; i < idxPuzzle.length; i++) {
            if (idxPuzzle[i] > 0) {
                if (i >= n && idxPuzzle[i] == idxPuzzle[i - n])
                    matches++;
            }
        }
        return matches;
    }

    /**
     * Same test as countLures, but returns the lure positions.
     */
    private ArrayList<Integer> findLures(int[] idxPuzzle, int n) {
        ArrayList<Integer> lures = new ArrayList<>();

        for (int i = 0; i < idxPuzzle.length; i++) {
            if (idxPuzzle[i] != 0) {
                if (!(i - n >= 0 && idxPuzzle[i] == idxPuzzle[i - n])) //A match is not a lure
                    if ((i + 1 - n >= 0 && idxPuzzle[i] == idxPuzzle[i + 1 - n] && n > 1) ||
                            (i - 1 - n >= 0 && idxPuzzle[i] == idxPuzzle[i - 1 - n]))
                        lures.add(i);
            }
        }
        return lures;
    }

    /**
     * Returns each match as an adjacent pair (earlier, later). With n=2 and matches ending at 4
     * and 7, the result is {2,4,5,7}. A slot in a chain of matches appears twice.
     */
    private int[] findMatches(int[] idxPuzzle, int n) {
        int matches = 0;

        for (int i = 0; i < idxPuzzle.length; i++) {
            if (idxPuzzle[i] > 0) {
                if (i >= n && idxPuzzle[i] == idxPuzzle[i - n])
                    matches++;
            }
        }

        int[] matchesIdx = new int[matches + matches];

        matches = 0;
        for (int i = 0; i < idxPuzzle.length; i++) {
            if (idxPuzzle[i] > 0) {
                if (i >= n && idxPuzzle[i] == idxPuzzle[i - n]) {
                    matchesIdx[matches] = i - n;
                    matches++;
                    matchesIdx[matches] = i;
                    matches++;
                }
            }
        }
        return matchesIdx;
    }

    private ArrayList<Integer> findZeros(int[] idxPuzzle) {
        ArrayList<Integer> zeros = new ArrayList<>();

        for (int i = 0; i < idxPuzzle.length; i++) {
            if (idxPuzzle[i] == 0)
                zeros.add(i);
        }
        return zeros;
    }

    /**
     * Drops zero positions at index 0, and also below n-1 when n > 1. These positions have no
     * earlier slot at i-n+1 or i-n-1 to pair a lure with.
     */
    private ArrayList<Integer> getPossibleLures(int[] idxPuzzle, int n) {
        ArrayList<Integer> zeros = findZeros(idxPuzzle);

        for (int i = 0; i < zeros.size(); i++) {
            if (n > 1 && zeros.get(i) < n - 1 || zeros.get(i) == 0)
                zeros.remove(i--);
        }
        return zeros;
    }

    /**
     * Collects values that pos must not take. The values at pos±n would make a match. loc 1 pairs
     * pos with pos-1-n and loc 2 pairs it with pos+1-n. For each, the partner's own n-back and
     * n-forward slots are added too. loc 1 reads pos-1 unguarded, so it needs pos >= 1.
     */
    private static List<Integer> whichToAvoid(int pos, int loc, int[] idxPuzzle, int n) {
        List<Integer> avoid = new ArrayList<>();

        if (pos + n < idxPuzzle.length) {
            if (idxPuzzle[pos + n] != 0) {
                avoid.add(idxPuzzle[pos + n]);
            }
        }
        if (pos - n >= 0) {
            if (idxPuzzle[pos - n] != 0) {
                avoid.add(idxPuzzle[pos - n]);
            }
        }
        if (loc == 1) {
            if (pos - n - 1 - n >= 0) {
                if (idxPuzzle[pos - n - 1 - n] != 0) {
                    avoid.add(idxPuzzle[pos - n - 1 - n]);
                }
            }
            if (idxPuzzle[pos - 1] != 0) {
                avoid.add(idxPuzzle[pos - 1]);
            }
        } else if (loc == 2) {
            if (pos - n + 1 - n >= 0) {
                if (idxPuzzle[pos - n + 1 - n] != 0) {
                    avoid.add(idxPuzzle[pos - n + 1 - n]);
                }
            }
            if (pos + 1 < idxPuzzle.length) {
                if (idxPuzzle[pos + 1] != 0) {
                    avoid.add(idxPuzzle[pos + 1]);
                }
            }
        }
        return avoid;
    }


    /**
     * nTrials is the sequence size, nMatches the number of matches wanted, and percing the lure
     * percentage of the non-match slots. The array is returned even when the counts are missed, so
     * callers must check wasSuccess().
     */
    public int[] newIdx(int nMatches, int nTrials, int n, int range, double percing) {
        wasSuccessful = true;
        int iterations = 0;
        int matches = 0;
        int lures = 0;
        int pos;
        int[] idxPuzzle = new int[nTrials];

        double percent = percing * 0.01;

        // For example, nTrials 20, nMatches 6, n 2 and percing 25 give 20-6-1 = 13 non-match slots.
        // 0.25*13 = 3.25, which rounds to 3 lures.
        double notNTargets = nTrials - nMatches;
        if (n != 1)
            notNTargets = notNTargets - n + 1;
        double numOfLures = percent * notNTargets;
        double numOfLuresD = Math.round(numOfLures);
        int numOfLuresI = (int) numOfLuresD;
        List<Integer> locations = new ArrayList<>();

        // Candidate later halves of a match start at n. Slots trimmed below go back to this pool
        // and may lie under n; such a slot is skipped when a match is to be placed, so pos-n is
        // never negative there.
        for (int i = n; i < nTrials; i++) {
            locations.add(i);
        }
        ArrayList<Integer> matchList = new ArrayList<>(nMatches * 2);
        Random rand = new Random();
        boolean done = false;
        int direction;

        // Phase 1 places matches, then trims extra matches or lures. It is capped at 50
        // iterations, and skipped passes still count.
        while (!done) {
            if (matches == nMatches && lures <= numOfLuresI)
                break;
            if (iterations >= 50)
                break;
            iterations++;
            Collections.shuffle(locations);
            if (locations.size() <= 0)
                break;
            pos = locations.get(0);
            locations.remove(0);
            if (pos < n && matches < nMatches)
                continue;
            if (matches < nMatches) {
                if (pos - n >= 0 && idxPuzzle[pos - n] > 0) { //If back match minus N exists copy index
                    idxPuzzle[pos] = idxPuzzle[pos - n];
                    direction = pos;
                } else {  //If not then create match in this position that can be a front of back direction match
                    // nextInt(range)+1 gives 1..range, so range must be positive.
                    idxPuzzle[pos] = rand.nextInt(range) + 1;
                    idxPuzzle[pos - n] = idxPuzzle[pos];
                    matchList.add(pos);
                    direction = pos - n;
                }
                matchList.add(direction);
            } else {
                // Drops one recorded match slot and returns it to the pool. clearNonMatches then
                // zeroes its orphaned partner.
                if (matches > nMatches && lures <= numOfLuresI) {
                    int posRand = rand.nextInt(matchList.size());
                    idxPuzzle[matchList.get(posRand)] = 0;
                    locations.add(matchList.get(posRand));
                    matchList.remove(posRand);
                } else if (lures > numOfLuresI) {
                    ArrayList<Integer> lureList = findLures(idxPuzzle, n);
                    if (lureList.size() > 0) {
                        int posRand = rand.nextInt(lureList.size());
                        idxPuzzle[lureList.get(posRand)] = 0;
                        locations.add(lureList.get(posRand));
                    } else {
                        continue;
                    }
                } else {
                    continue;
                }
                idxPuzzle = clearNonMatches(idxPuzzle, n);
            }
            // Recounted rather than incremented, because a random value can also line up with
            // other slots and add matches or lures.
            matches = countMatches(idxPuzzle, n);
            lures = countLures(idxPuzzle, n);
        }

        // Fill remaining exclude forward match items
        idxPuzzle = clearNonMatches(idxPuzzle, n);
        ArrayList<Integer> potentialLures = getPossibleLures(idxPuzzle, n);
        Collections.shuffle(potentialLures);
        // Snapshot of the match slots. It is not refreshed as lures are added below.
        int[] matchesIdx = findMatches(idxPuzzle, n);
        lures = countLures(idxPuzzle, n);
        iterations = 0;
        int position = 0;
        // Phase 2 walks the shuffled candidates, pairing each empty slot with a slot at pos-n-1 or
        // pos-n+1 to form lures until the target is reached.
        while (lures != numOfLuresI && position < potentialLures.size() && iterations < 50) {
            iterations++;
            if (lures < numOfLuresI) { //Num of lures is below target
                pos = potentialLures.get(position);
                position++;
                if (idxPuzzle[pos] == 0) {
                    // existsBefore true means only the +1 side is usable, so no fallback to the -1
                    // side is tried.
                    boolean existsBefore;
                    if (pos - n - 1 >= 0 && !RunActivity.containsValue(matchesIdx, pos - n - 1)) {
                        if (pos - n + 1 < 0 || RunActivity.containsValue(matchesIdx, pos - n + 1))
                            continue; //After +1 position is part of a match
                        existsBefore = false; //Normal lure (-1 and +1 positions exist with no matches)
                        direction = rand.nextInt(2) + 1; //Randomly check before -1 or after +1 first
                    } else if (pos - n + 1 >= 0) {
                        direction = 2; //Only the after +1 position can hold the lure
                        existsBefore = true;
                    } else {
                        continue; //Cant create lure in loc
                    }

                    List<Integer> which = whichToAvoid(pos, direction, idxPuzzle, n);

                    // allotedParts must be non-empty, since Random.nextInt throws for a bound of
                    // 0.
                    int[] allotedParts = RunActivity.removeValues(RunActivity.range(1, range), which);
                    int selected = allotedParts[rand.nextInt(allotedParts.length)];


                    if (direction == 1) { //Check before -1
                        // If the partner is empty, both slots get the new value. If the partner
                        // holds a value that would match pos-n or pos+n, the other side is tried.
                        // Otherwise pos copies the partner.
                        if (idxPuzzle[pos - 1 - n] == 0) {
                            idxPuzzle[pos] = selected;
                            idxPuzzle[pos - 1 - n] = selected;
                        } else if (idxPuzzle[pos - 1 - n] == idxPuzzle[pos - n] || (pos + n < idxPuzzle.length && idxPuzzle[pos - 1 - n] == idxPuzzle[pos + n])) { //Overwriting a match

                            if (existsBefore)
                                continue; //Cant check both directions

                            which = whichToAvoid(pos, 2, idxPuzzle, n);
                            allotedParts = RunActivity.removeValues(RunActivity.range(1, range), which);
                            selected = allotedParts[rand.nextInt(allotedParts.length)];


                            if (idxPuzzle[pos - n + 1] == 0) { //Try after + 1
                                idxPuzzle[pos] = selected;
                                idxPuzzle[pos - n + 1] = selected;
                            } else if (idxPuzzle[pos - n + 1] == idxPuzzle[pos - n] || (pos + n < idxPuzzle.length && idxPuzzle[pos - n + 1] == idxPuzzle[pos + n])) { //Overwriting a match
                                continue;
                            } else { //Doesnt match anything
                                idxPuzzle[pos] = idxPuzzle[pos - n + 1];
                            }
                        } else {
                            idxPuzzle[pos] = idxPuzzle[pos - 1 - n];
                        }

                    } else if (direction == 2) { //Check after + 1
                        if (idxPuzzle[pos + 1 - n] == 0) {
                            idxPuzzle[pos] = selected;
                            idxPuzzle[pos + 1 - n] = selected;
                        } else if ((pos - n >= 0 && idxPuzzle[pos + 1 - n] == idxPuzzle[pos - n]) || (pos + n < idxPuzzle.length && idxPuzzle[pos + 1 - n] == idxPuzzle[pos + n])) { //Overwriting a match
                            // existsBefore is false here only via the first branch above, which
                            // ensured pos-n-1 >= 0 for the reads below.
                            if (existsBefore)
                                continue; //Cant check both directions

                            which = whichToAvoid(pos, 1, idxPuzzle, n);
                            allotedParts = RunActivity.removeValues(RunActivity.range(1, range), which);
                            selected = allotedParts[rand.nextInt(allotedParts.length)];


                            if (idxPuzzle[pos - 1 - n] == 0) { //Try before - 1
                                idxPuzzle[pos] = selected;
                                idxPuzzle[pos - 1 - n] = selected;
                            } else if (idxPuzzle[pos - 1 - n] == idxPuzzle[pos - n] || (pos + n < idxPuzzle.length && idxPuzzle[pos - 1 - n] == idxPuzzle[pos + n])) { //Overwriting a match
                                continue;
                            } else { //Doesnt match anything
                                idxPuzzle[pos] = idxPuzzle[pos - 1 - n];
                            }
                        } else {
                            idxPuzzle[pos] = idxPuzzle[pos + 1 - n];
                        }
                    }
                    lures = countLures(idxPuzzle, n);
                }
            } else if (lures > numOfLuresI) {
                // Too many lures: clears one of the candidates already visited in this phase, then
                // recounts.
                if (potentialLures.size() > 0) {
                    ArrayList<Integer> shuffledTargets = new ArrayList<>();
                    for (int i = 0; i <= position; i++)
                        shuffledTargets.add(potentialLures.get(i));
                    if (shuffledTargets.size() > 0)
                        idxPuzzle[shuffledTargets.get(rand.nextInt(shuffledTargets.size()))] = 0;
                }
                lures = countLures(idxPuzzle, n);
            }
        }


        // Fill remaining exclude the opposite match
        ArrayList<Integer> zeros = getPossibleLures(idxPuzzle, n);
        Collections.shuffle(zeros);

        iterations = 0;
        // Phase 3 gives remaining empty slots a neighbour's value that makes a lure, skipping
        // values that would also complete a match through pos-n or pos+n.
        while (lures != numOfLuresI && zeros.size() > 0 && iterations < 50) {
            iterations++;
            if (lures < numOfLuresI) { //Num of lures is below target
                for (int i = 0; i < zeros.size(); i++) {
                    pos = zeros.get(i);
                    ArrayList<Integer> possibles = new ArrayList<>();

                    // pos acts as the earlier partner of a lure for the later slots pos+n-1 and
                    // pos+n+1.
                    if (pos + n - 1 < idxPuzzle.length) { //Check the next to first match (-1)
                        if (!(pos + n < idxPuzzle.length && idxPuzzle[pos + n - 1] == idxPuzzle[pos + n])) //Check if it is part of a backward match
                            if (!(pos - n >= 0 && idxPuzzle[pos + n - 1] == idxPuzzle[pos - n])) //Check if it is part of a forward match
                                possibles.add(idxPuzzle[pos + n - 1]);

                        if (pos + n + 1 < idxPuzzle.length) { //Check the next next to first match (+1)
                            if (idxPuzzle[pos + n + 1] != idxPuzzle[pos + n]) //Check if it is part of a backward match
                                if (!(pos - n >= 0 && idxPuzzle[pos + n + 1] == idxPuzzle[pos - n])) //Check if it is part of a forward match
                                    possibles.add(idxPuzzle[pos + n + 1]);
                        }
                    }

                    // pos itself becomes the lure, copying pos-n+1 or pos-n-1.
                    if (pos - n + 1 >= 0) { //Check the second match past start (+1)
                        if (!(pos + n < idxPuzzle.length && idxPuzzle[pos - n + 1] == idxPuzzle[pos + n])) //Check if it is part of a backward match
                            if (!(pos - n >= 0 && idxPuzzle[pos - n + 1] == idxPuzzle[pos - n])) //Check if it is part of a forward match
                                possibles.add(idxPuzzle[pos - n + 1]);

                        if (pos - n - 1 >= 0) { //Check the first match past start (-1)
                            if ((idxPuzzle[pos - n - 1] != idxPuzzle[pos - n])) //Check if it is part of a backward match
                                if (!(pos + n < idxPuzzle.length && idxPuzzle[pos - n - 1] == idxPuzzle[pos + n])) //Check if it is part of a forward match
                                    possibles.add(idxPuzzle[pos - n - 1]);

                        }
                    }


                    if (possibles.size() > 0) {
                        idxPuzzle[pos] = possibles.get(rand.nextInt(possibles.size()));
                        lures = countLures(idxPuzzle, n);
                        // The list is rebuilt after every write, so i indexes the fresh list.
                        zeros = getPossibleLures(idxPuzzle, n);
                        if (lures >= numOfLuresI)
                            break;
                    } else {
                        zeros.remove(i);
                    }
                }
            } else if (lures > numOfLuresI) {
                // Too many lures: clears one of the current lure slots, then recounts.
                ArrayList<Integer> lureList = findLures(idxPuzzle, n);
                if (lureList.size() > 0) {
                    ArrayList<Integer> shuffledTargets = new ArrayList<>();
                    for (int i = 0; i <= position; i++) {
                        if (i < lureList.size())
                            shuffledTargets.add(lureList.get(i));
                    }
                    if (shuffledTargets.size() > 0)
                        idxPuzzle[shuffledTargets.get(rand.nextInt(shuffledTargets.size()))] = 0;
                }
                lures = countLures(idxPuzzle, n);
                zeros = getPossibleLures(idxPuzzle, n);
            }
        }

        // Fill whatever is left
        for (int i = 0; i < nTrials; i++) {
            // Fills each empty slot with a value that differs from the six neighbours at offsets
            // n-1, n and n+1 on both sides, so it forms neither a match nor a lure. For n == 1,
            // the ±(n-1) checks land on slot i itself, which is 0 and skipped. If no value is
            // left, the slot stays 0.
            if (idxPuzzle[i] == 0) {
                ArrayList<Integer> possibles = new ArrayList<>();

                // Front
                if (i + 1 - n >= 0) { //Check minus 2nd from start (-1)
                    if (idxPuzzle[i + 1 - n] != 0)
                        possibles.add(idxPuzzle[i + 1 - n]);

                    if (i - n >= 0) { //Check minus 1st from start (0)
                        if (idxPuzzle[i - n] != 0)
                            possibles.add(idxPuzzle[i - n]);

                        if (i - 1 - n >= 0) { //Check minus from start (1)
                            if (idxPuzzle[i - 1 - n] != 0)
                                possibles.add(idxPuzzle[i - 1 - n]);
                        }
                    }
                }

                // Back
                if (i + n - 1 < idxPuzzle.length) { //Check for the last minus one (-1);
                    if (idxPuzzle[i + n - 1] != 0)
                        possibles.add(idxPuzzle[i + n - 1]);

                    if (i + n < idxPuzzle.length) { //Check for the last (0);
                        if (idxPuzzle[i + n] != 0)
                            possibles.add(idxPuzzle[i + n]);

                        if (i + 1 + n < idxPuzzle.length) { //If there is a (+1)
                            if (idxPuzzle[i + 1 + n] != 0)
                                possibles.add(idxPuzzle[i + 1 + n]);
                        }
                    }
                }

                int[] allotedParts = RunActivity.removeValues(RunActivity.range(1, range), possibles);
                if (allotedParts.length > 0)
                    idxPuzzle[i] = allotedParts[rand.nextInt(allotedParts.length)];
            }
        }

        lures = countLures(idxPuzzle, n);
        matches = countMatches(idxPuzzle, n);

        // A lure shortfall counts as failure only while phase 3 still had candidate slots. A wrong
        // match count always fails.
        if (lures != numOfLuresI && zeros.size() > 0) //Remaining potential 0 locations but can't fill in lures corret number of lures
            wasSuccessful = false;
        if (matches != nMatches) //Incorrect number of matches
            wasSuccessful = false;

        return idxPuzzle;
    }

    /**
     * Reflects only the most recent newIdx call on this instance.
     */
    public boolean wasSuccess() {
        return wasSuccessful;
    }
}

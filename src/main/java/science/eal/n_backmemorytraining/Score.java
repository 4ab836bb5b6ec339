/*
 * Holds one modality's round result as three doubles (hits, false alarms and score) plus three
 * flags, and carries it between components as a Parcelable.
 */
package science.eal.n_backmemorytraining;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("ALL")
class Score implements Parcelable {

    /**
     * Rebuilds Score objects from a Parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator<Score> CREATOR = new Parcelable.Creator<Score>() {
        @Override
        public Score createFromParcel(Parcel pc) {
            return new Score(pc);
        }

        @Override
        public Score[] newArray(int size) {
            return new Score[size];
        }
    };
    private double mHits;
    private double mFalseAlarms;
    private double mScore;
    private boolean mAdvance;
    private boolean mFallback;
    private boolean mOn;

    /**
     * -1 marks values that are not yet set. All flags start false, so a default Score reads as
     * switched off.
     */
    public Score() {
        mHits = -1;
        mFalseAlarms = -1;
        mScore = -1;

        mAdvance = false;
        mFallback = false;

        mOn = false;
    }

    /**
     * Reads in exactly the order writeToParcel writes: three doubles, then three ints. Changing
     * one side without the other shifts every later field. Any int other than 1 reads back as
     * false.
     */
    public Score(Parcel in) {
        this.mHits = in.readDouble();
        this.mFalseAlarms = in.readDouble();
        this.mScore = in.readDouble();

        this.mAdvance = in.readInt() == 1;
        this.mFallback = in.readInt() == 1;

        this.mOn = in.readInt() == 1;
    }

    public boolean getAdvance() {
        return mAdvance;
    }

    public boolean getFallback() {
        return mFallback;
    }

    public boolean getOn() {
        return mOn;
    }

    public double getFalseAlarms() {
        return mFalseAlarms;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public double getHits() {
        return mHits;
    }

    public double getScore() {
        return mScore;
    }

    public void setAdvance(boolean advance) {
        this.mAdvance = advance;
    }

    public void setFallback(boolean fallback) {
        this.mFallback = fallback;
    }

    public void setFalseAlarms(double falseAlarms) {
        this.mFalseAlarms = falseAlarms;
    }

    public void setHits(double hits) {
        this.mHits = hits;
    }

    public void setOn(boolean on) {
        this.mOn = on;
    }

    public void setScore(double score) {
        this.mScore = score;
    }

    /**
     * Booleans are written as 1 or 0 with writeInt, to match the == 1 test in the reading
     * constructor; flags is not used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(this.mHits);
        dest.writeDouble(this.mFalseAlarms);
        dest.writeDouble(this.mScore);

        dest.writeInt(this.mAdvance ? 1 : 0);
        dest.writeInt(this.mFallback ? 1 : 0);
        dest.writeInt(this.mOn ? 1 : 0);
    }

}

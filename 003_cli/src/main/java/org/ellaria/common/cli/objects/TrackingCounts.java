package org.ellaria.common.cli.objects;

/**
 * Counts of the good and bad outcomes of a run of actions.
 */
public class TrackingCounts {

    protected int goodCount;
    protected int badCount;
    /**
     * Null until set, meaning no count is expected.
     */
    protected Integer expectedGood;

    public void addGood() {
        goodCount++;
    }

    public void addBad() {
        badCount++;
    }

    /** Counts where a caller may have no tracking. */
    public static void addGood(TrackingCounts tracking) {
        if (tracking != null) {
            tracking.addGood();
        }
    }

    public static void addBad(TrackingCounts tracking) {
        if (tracking != null) {
            tracking.addBad();
        }
    }

    public int getGoodCount() {
        return goodCount;
    }

    public int getBadCount() {
        return badCount;
    }

    public boolean noBad() {
        return badCount == 0;
    }

    public Integer getExpectedGood() {
        return expectedGood;
    }

    public void setExpectedGood(int expectedGood) {
        this.expectedGood = expectedGood;
    }
}

/*
 * Collects the names of good, bad and other outcomes in three separate sets. They are sorted, and
 * duplicates are dropped.
 */
package org.ellaria.common.cli.objects;

import java.util.Set;
import java.util.TreeSet;

/**
 * The names of the good, bad and other outcomes of a run of actions.
 */
public class TrackingSets {

    /**
     * Each TreeSet keeps names in natural order and holds each name once. The getters return the
     * live sets themselves.
     */
    protected final Set<String> goodSet = new TreeSet<>();
    protected final Set<String> badSet = new TreeSet<>();
    protected final Set<String> otherSet = new TreeSet<>();

    public void addGood(String name) {
        goodSet.add(name);
    }

    public void addBad(String name) {
        badSet.add(name);
    }

    public void addOther(String name) {
        otherSet.add(name);
    }

    public Set<String> getGoodSet() {
        return goodSet;
    }

    public Set<String> getBadSet() {
        return badSet;
    }

    public Set<String> getOtherSet() {
        return otherSet;
    }
}

package app.graph.tracks;

import app.geom.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Puts the runs of one channel on tracks. The channel spans lo..hi across the tracks; an end
 * before lo is a pin on the near side, one past hi a pin on the far side. Runs on one track
 * do not touch, save two that meet at a far pin of both and two that end at one and the same
 * far pin, the only one of each, from the same side, which join there; the runs of one group
 * share a track, and a run with a near pin where another run has a far pin gets the nearer
 * track. Track 0 is nearest to lo.
 */
public class IntervalSet {
    private double lo;
    private double hi;
    private byte mode;
    private Map segments = new LinkedHashMap();
    private Map groups = new HashMap();
    private ArrayList units = new ArrayList();
    private int trackCount;

    public IntervalSet(double lo, double hi) {
        reset(lo, hi, (byte) 1);
    }

    /** Forgets all runs. Mode 1 is a horizontal channel: runs along x, tracks along y. */
    public void reset(double lo, double hi, byte mode) {
        this.lo = lo;
        this.hi = hi;
        this.mode = mode;
        segments.clear();
        groups.clear();
        units.clear();
        trackCount = 0;
    }

    public void addSegment(Object key, Point a, Point b) {
        Unit unit = new Unit();
        units.add(unit);
        add(key, unit, a, b);
    }

    public void addGroupedSegment(Object key, Object group, Point a, Point b) {
        Unit unit = (Unit) groups.get(group);
        if (unit == null) {
            unit = new Unit();
            units.add(unit);
            groups.put(group, unit);
        }
        add(key, unit, a, b);
    }

    private void add(Object key, Unit unit, Point a, Point b) {
        segments.put(key, unit);
        pin(unit, a);
        pin(unit, b);
    }

    private void pin(Unit unit, Point p) {
        double along = mode == 1 ? p.x : p.y;
        double across = mode == 1 ? p.y : p.x;
        unit.min = Math.min(unit.min, along);
        unit.max = Math.max(unit.max, along);
        if (across < lo) {
            unit.nearPins.add(Double.valueOf(along));
        } else if (across > hi) {
            unit.farPins.add(Double.valueOf(along));
        }
    }

    /**
     * Fills the tracks from the nearest one, left to right. A run waits while a run that must
     * lie nearer is not placed; where runs wait for each other in a cycle, the leftmost of them
     * stops waiting.
     */
    public void assign() {
        ArrayList waiting = new ArrayList(units);
        Collections.sort(waiting, new Comparator() {
            public int compare(Object a, Object b) {
                return Double.compare(((Unit) a).min, ((Unit) b).min);
            }
        });
        for (int i = 0; i < waiting.size(); i++) {
            Unit unit = (Unit) waiting.get(i);
            unit.track = -1;
            unit.above = new ArrayList();
            for (int j = 0; j < waiting.size(); j++) {
                Unit other = (Unit) waiting.get(j);
                if (other != unit && shares(other.nearPins, unit.farPins)) {
                    unit.above.add(other);
                }
            }
        }
        ArrayList left = new ArrayList(waiting);
        while (!left.isEmpty()) {
            boolean removed = false;
            for (Iterator it = left.iterator(); it.hasNext();) {
                if (!shares(((Unit) it.next()).above, left)) {
                    it.remove();
                    removed = true;
                }
            }
            if (!removed) {
                ((Unit) left.get(0)).above.clear();
            }
        }
        int track = 0;
        while (!waiting.isEmpty()) {
            double end = -Double.MAX_VALUE;
            Unit last = null;
            for (Iterator it = waiting.iterator(); it.hasNext();) {
                Unit unit = (Unit) it.next();
                if ((unit.min > end || unit.min == end && shares(last.farPins, unit.farPins) || joins(last, unit))
                        && ready(unit, track)) {
                    unit.track = track;
                    if (unit.max >= end) {
                        end = unit.max;
                        last = unit;
                    }
                    it.remove();
                }
            }
            track++;
        }
        trackCount = track;
    }

    private static boolean ready(Unit unit, int track) {
        for (int i = 0; i < unit.above.size(); i++) {
            int t = ((Unit) unit.above.get(i)).track;
            if (t < 0 || t >= track) {
                return false;
            }
        }
        return true;
    }

    // whether a and b end at one and the same far pin, the only one of each, from the same side
    private static boolean joins(Unit a, Unit b) {
        Set pin = Collections.singleton(Double.valueOf(a.max == b.max ? a.max : a.min));
        return (a.max == b.max || a.min == b.min) && pin.equals(new HashSet(a.farPins))
                && pin.equals(new HashSet(b.farPins));
    }

    // whether a and b have an element in common
    private static boolean shares(ArrayList a, ArrayList b) {
        for (int i = 0; i < a.size(); i++) {
            if (b.contains(a.get(i))) {
                return true;
            }
        }
        return false;
    }

    public int getTrackCount() {
        return trackCount;
    }

    /** The keys of the runs, in the order they were added. */
    public Iterator segments() {
        return segments.keySet().iterator();
    }

    public int getTrack(Object key) {
        return ((Unit) segments.get(key)).track;
    }

    public boolean hasGroup(Object group) {
        return groups.containsKey(group);
    }

    public int getGroupTrack(Object group) {
        return ((Unit) groups.get(group)).track;
    }

    private static final class Unit {
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        ArrayList nearPins = new ArrayList();
        ArrayList farPins = new ArrayList();
        ArrayList above;
        int track;
    }
}

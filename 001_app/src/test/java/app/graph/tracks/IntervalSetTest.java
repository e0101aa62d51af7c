/*
 * Checks IntervalSet's track assignment: two crossing runs must land on different tracks, runs of
 * one group share the group's track, and reset clears segments and groups.
 */
package app.graph.tracks;

import static org.junit.jupiter.api.Assertions.*;

import app.geom.Point;
import org.junit.jupiter.api.Test;

class IntervalSetTest {
    @Test
    void crossingRunsBreakTheirCycleAndGroupsShareATrack() {
        IntervalSet tracks = new IntervalSet(-1000, 1000);
        // each run has its upper pin where the other has its lower pin
        tracks.addSegment("a", new Point(10, -2000), new Point(50, 2000));
        tracks.addSegment("b", new Point(50, -2000), new Point(10, 2000));
        tracks.addGroupedSegment("c", "g", new Point(60, -2000), new Point(70, 2000));
        tracks.addGroupedSegment("d", "g", new Point(70, -2000), new Point(90, 2000));
        // Two tracks suffice: a and b take one each, and group g fits on one of them with c on
        // track 0.
        tracks.assign();
        assertEquals(2, tracks.getTrackCount());
        assertNotEquals(tracks.getTrack("a"), tracks.getTrack("b"));
        assertTrue(tracks.hasGroup("g"));
        assertEquals(tracks.getGroupTrack("g"), tracks.getTrack("d"));
        assertEquals(0, tracks.getTrack("c"));

        tracks.reset(-1000, 1000, (byte) 1);
        assertFalse(tracks.segments().hasNext());
        assertFalse(tracks.hasGroup("g"));
    }
}

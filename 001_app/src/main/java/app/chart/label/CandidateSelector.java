package app.chart.label;

import app.geom.Rect;
import app.graph.CellList;
import java.util.Iterator;

/**
 * Chooses among label candidates.
 */
public final class CandidateSelector {
    private CandidateSelector() {}

    /** The first candidate whose box has its center nearest to the center of the given bounds. */
    public static LabelCandidate findBest(CellList candidates, Rect bounds) {
        LabelCandidate best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (Iterator it = candidates.iterator(); it.hasNext(); ) {
            LabelCandidate candidate = (LabelCandidate) it.next();
            Rect box = candidate.getBox().getBounds();
            double dx = box.x + box.width / 2 - (bounds.x + bounds.width / 2);
            double dy = box.y + box.height / 2 - (bounds.y + bounds.height / 2);
            if (dx * dx + dy * dy < bestDistance) {
                bestDistance = dx * dx + dy * dy;
                best = candidate;
            }
        }
        return best;
    }
}

/*
 * Checks three label models for a placement followed by the reverse lookup. The anchor model puts
 * a label beside or inside a node box by an anchor key and recovers the key from the box. The rect
 * model turns an offset and up vector into a rotated box and back. The polar model places a label
 * by radius and angle around the source node, measured from the first edge segment. Bad input to
 * the reverse lookups throws IllegalArgumentException.
 */
package app.chart.label;

import static org.junit.jupiter.api.Assertions.*;

import app.geom.Point;
import app.geom.Rect;
import app.geom.RotatedRect;
import app.geom.Size;
import app.graph.CellList;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class LabelModelsTest {

    private static NodeBox box(double x, double y, double w, double h) {
        NodeBox b = new NodeBox();
        b.setLocation(x, y);
        b.setSize(w, h);
        return b;
    }

    @Test
    void anchorModelPutsEachLabelWhereItsAnchorSaysAndFindsTheAnchorBack() {
        // The node spans x 10..110 and y 20..60 and the label is 30 by 10. Center gives (10+50-15,
        // 20+20-5) = (45,35). North gives y = 20-4-10 = 6, south gives 60+4 = 64, and west gives x
        // = 10-4-30 = -24. Inside north gives y = 20+4 = 24, and inside east gives x = 110-4-30 =
        // 76.
        final AnchorLabelModel m = new AnchorLabelModel(0x1FFFF);
        final NodeBox node = box(10, 20, 100, 40);
        Size size = new Size(30, 10);
        // anchor, then the label's upper-left corner for a 4.0 offset
        int[][] expected = {
            {AnchorLabelModel.ANCHOR_CENTER, 45, 35},
            {AnchorLabelModel.ANCHOR_NORTH, 45, 6}, {AnchorLabelModel.ANCHOR_SOUTH, 45, 64},
            {AnchorLabelModel.ANCHOR_EAST, 114, 35}, {AnchorLabelModel.ANCHOR_WEST, -24, 35},
            {AnchorLabelModel.ANCHOR_NORTH_EAST, 114, 10}, {AnchorLabelModel.ANCHOR_NORTH_WEST, -24, 10},
            {AnchorLabelModel.ANCHOR_SOUTH_EAST, 114, 60}, {AnchorLabelModel.ANCHOR_SOUTH_WEST, -24, 60},
            {AnchorLabelModel.ANCHOR_INSIDE_NORTH, 45, 24}, {AnchorLabelModel.ANCHOR_INSIDE_SOUTH, 45, 46},
            {AnchorLabelModel.ANCHOR_INSIDE_EAST, 76, 35}, {AnchorLabelModel.ANCHOR_INSIDE_WEST, 14, 35},
            {AnchorLabelModel.ANCHOR_INSIDE_NORTH_EAST, 76, 24}, {AnchorLabelModel.ANCHOR_INSIDE_NORTH_WEST, 14, 24},
            {AnchorLabelModel.ANCHOR_INSIDE_SOUTH_EAST, 76, 46}, {AnchorLabelModel.ANCHOR_INSIDE_SOUTH_WEST, 14, 46},
        };
        for (int i = 0; i < expected.length; i++) {
            Integer key = Integer.valueOf(expected[i][0]);
            RotatedRect r = m.getPlacement(size, node, key);
            Rect bounds = r.getBounds();
            assertEquals(expected[i][1], bounds.x, "x of " + key);
            assertEquals(expected[i][2], bounds.y, "y of " + key);
            assertEquals(30, bounds.width);
            // Each placement must map back to the same key, so no two anchors may produce the same
            // box.
            assertEquals(key, m.getBestPlacement(r, node));
        }

        BoxNodeLabel label = new BoxNodeLabel();
        label.setBounds(new RotatedRect(0, 0, 30, 10));
        // With the north/south mask only two candidates come out, north first (y 6) and south last
        // (y 64).
        CellList candidates = new AnchorLabelModel(AnchorLabelModel.ANCHOR_NORTH_SOUTH_MASK).createCandidates(label, node);
        assertEquals(2, candidates.size());
        assertEquals(6, ((LabelCandidate) candidates.first()).getBox().getBounds().y);
        assertEquals(64, ((LabelCandidate) candidates.last()).getBox().getBounds().y);

        assertEquals(Integer.valueOf(AnchorLabelModel.ANCHOR_CENTER), new AnchorLabelModel().getDefaultPositionKey());
        assertThrows(IllegalArgumentException.class, new Executable() {
            public void execute() {
                // A box with a NaN coordinate matches no anchor and yields
                // IllegalArgumentException instead of a key.
                m.getBestPlacement(new RotatedRect(Double.NaN, 0, 30, 10), node);
            }
        });
    }

    @Test
    void rectModelPlacesByOffsetAndUpVectorAndReadsThemBack() {
        final RectLabelLayout m = new RectLabelLayout();
        final NodeBox node = box(100, 50, 40, 40);
        // For a node whose corner is (100,50), the default position puts the anchor at (80,40), 20
        // left of and 10 above that corner, with the up vector (0,-1) of an unrotated label.
        RotatedRect r = m.placeLabel(new Size(30, 10), node, m.createDefaultPosition());
        assertEquals(80, r.getAnchorX());
        assertEquals(40, r.getAnchorY());
        assertEquals(-1, r.getUpY());

        RotatedRect turned = new RotatedRect(50, 60, 30, 10, 1, 0);
        // The turned box has up vector (1,0). Reading it into a position and placing it again must
        // give the same anchor and up vector.
        RectLabelLayout.LabelBox p = (RectLabelLayout.LabelBox) m.fromBounds(turned, node);
        RotatedRect back = m.placeLabel(new Size(30, 10), node, p);
        assertEquals(50, back.getAnchorX(), 1e-9);
        assertEquals(60, back.getAnchorY(), 1e-9);
        assertEquals(1, back.getUpX());

        assertThrows(IllegalArgumentException.class, new Executable() {
            public void execute() {
                // A box with negative width cannot be turned into a position and is rejected.
                m.fromBounds(new RotatedRect(0, 0, -1, 10), node);
            }
        });
    }

    @Test
    void polarModelPlacesAroundTheSourceAlongTheEdgeAndReadsTheParameterBack() {
        PolarLabelLayout m = new PolarLabelLayout();
        PathBuilder path = new PathBuilder();
        NodeBox source = box(0, 0, 20, 20), target = box(100, 0, 20, 20);
        // The node centers are (10,10) and (110,10), so the straight edge runs along +x. Radius 50
        // at angle π/2 from that direction puts the label center at (10,60).
        RotatedRect r = m.placeLabel(new Size(10, 10), path, source, target,
                new PolarLabelLayout.PolarPoint(50, Math.PI / 2, 0));
        Rect b = r.getBounds();
        assertEquals(10, b.x + b.width / 2, 1e-9);
        assertEquals(60, b.y + b.height / 2, 1e-9);

        // toPoint gives the radius as x and the angle as y.
        Point p = ((PolarLabelLayout.PolarPoint) m.createPlacement(r, path, source, target)).toPoint();
        assertEquals(50, p.x, 1e-9);
        assertEquals(Math.PI / 2, p.y, 1e-9);

        // with a bend the first segment gives the direction: theta is measured from it
        path.addPoint(10, 110);
        // The bend at (10,110) makes the first segment run straight down from (10,10), and the
        // label center (10,60) lies on it, so the angle comes back as 0.
        p = ((PolarLabelLayout.PolarPoint) m.createPlacement(r, path, source, target)).toPoint();
        assertEquals(0, p.y, 1e-9);
    }
}

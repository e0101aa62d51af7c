package a.io.common;

import java.util.HashMap;
import java.util.Map;

/**
 * GraphML names of a label's codes, keyed by Byte: label model types, positions in the model, and
 * preferred placements along the edge.
 */
public final class LabelTypeNames {
    public static final Map models = new HashMap();
    public static final Map positions = new HashMap();
    public static final Map placements = new HashMap();

    static {
        String[] modelNames = { "free", "centered", "two_pos", "three_center", "side_slider", "center_slider" };
        for (int i = 0; i < modelNames.length; i++) {
            models.put(new Byte((byte) i), modelNames[i]);
        }
        String[] positionNames = { "center", "head", "tail", "shead", "stail", "thead", "ttail", "scenter", "tcenter" };
        for (int i = 0; i < positionNames.length; i++) {
            positions.put(new Byte((byte) i), positionNames[i]);
        }
        placements.put(new Byte((byte) 0), "anywhere");
        placements.put(new Byte((byte) 1), "source");
        placements.put(new Byte((byte) 2), "target");
        placements.put(new Byte((byte) 4), "center");
    }

    private LabelTypeNames() {}

    /** The code of a name in one of the maps, or null. */
    public static Byte codeOf(Map names, String name) {
        for (java.util.Iterator it = names.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry e = (Map.Entry) it.next();
            if (e.getValue().equals(name)) {
                return (Byte) e.getKey();
            }
        }
        return null;
    }
}

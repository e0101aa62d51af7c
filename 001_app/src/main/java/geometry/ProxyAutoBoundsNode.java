package geometry;

/**
 * Node drawing of a group or folder node, whose box is set from its content.
 */
public class ProxyAutoBoundsNode extends NodeDrawing {
}

/*
 * Holds one edge label's state for layout: whether it shows, its text, its box and how it is
 * placed. Placement is kept in two ways: small codes (model type, position, placement code) with a
 * distance and ratio, and, for model type 127, a label model object with its parameter. Setters do
 * no checks and keep whatever they are given, including null.
 */
package geometry;

import app.geom.Rect;
import javax.swing.Icon;

/**
 * Edge label: text, placement in its label model, and layout box.
 */
public class TextBlock {
    private boolean visible = true;
    /**
     * Starts empty rather than null, so the text is non-null unless setText is given null.
     */
    private String text = "";
    private Icon icon;
    /**
     * An empty box at the origin until a box is set.
     */
    private Rect bounds = new Rect(0, 0, 0, 0);
    private byte modelType;
    private byte position;
    private byte placementCode;
    private double distance;
    private double ratio;
    /**
     * Typed as Object, so no model or parameter type is enforced here.
     */
    private Object labelModel;
    private Object modelParameter;
    private Object data;

    public TextBlock() {
    }

    public TextBlock(String text) {
        this.text = text;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Icon getIcon() {
        return icon;
    }

    public Rect getBounds() {
        // Returns the stored Rect itself, not a copy.
        return bounds;
    }

    public void setBounds(Rect bounds) {
        // Keeps the reference, so later changes to that Rect object change this label's box.
        this.bounds = bounds;
    }

    /** 127 is a custom model, given by getLabelModel and getModelParameter. */
    public byte getModelType() {
        return modelType;
    }

    public void setModelType(byte modelType) {
        this.modelType = modelType;
    }

    public byte getPosition() {
        return position;
    }

    public void setPosition(byte position) {
        this.position = position;
    }

    public byte getPlacementCode() {
        return placementCode;
    }

    public void setPlacementCode(byte placementCode) {
        this.placementCode = placementCode;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getRatio() {
        return ratio;
    }

    public void setRatio(double ratio) {
        this.ratio = ratio;
    }

    public Object getLabelModel() {
        return labelModel;
    }

    public void setLabelModel(Object labelModel) {
        this.labelModel = labelModel;
    }

    public Object getModelParameter() {
        return modelParameter;
    }

    public void setModelParameter(Object modelParameter) {
        this.modelParameter = modelParameter;
    }

    /** Further data, such as the preferred placement descriptor. */
    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}

/*
 * Writes edge labels and the label-model objects they refer to as GraphML elements through an
 * XmlWriter. EdgeLabelWriter emits one EdgeLabel element for each TextBlock. It turns the label's
 * byte codes into names through the shared LabelTypeNames maps, then writes the attributes, the
 * layout, the text, a custom model and the label data, in that order. Model, parameter and data
 * objects are not written here but are passed to GraphContext.writeObject. Each nested ItemWriter
 * checks the item's type, writes one element for a matching descriptor, model or parameter and
 * marks the context handled; an item of any other type is left unhandled.
 */
package app.graphml.creation;

import a.chart.PreferredPlacementDescriptor;
import a.chart.RotatedDiscreteEdgeLabelModel;
import a.chart.RotatedSliderEdgeLabelModel;
import a.io.common.LabelTypeNames;
import app.io.graphml.output.GraphContext;
import app.io.graphml.output.ItemWriter;
import app.io.graphml.output.WriteContext;
import app.io.graphml.output.WriteException;
import app.io.graphml.output.XmlWriter;
import geometry.SmartEdgeLabelModel;
import geometry.TextBlock;

import java.util.Map;

public class EdgeLabelWriter implements ItemWriter {

    /**
     * The maps are looked up with Byte boxes of the label's codes. A code with no entry yields
     * null, and the attribute that would carry its name is then left out.
     */
    static final Map modelPositions = LabelTypeNames.positions;
    static final Map modelNames = LabelTypeNames.models;
    static final Map placements = LabelTypeNames.placements;

    /**
     * Names for the bits of a PreferredPlacementDescriptor, used with flagsToString. A placement
     * or side code of 0 is written as ANYWHERE.
     */
    static final String ANYWHERE = "anywhere";
    static final String SOURCE = "source";
    static final String TARGET = "target";
    static final String CENTER = "center";

    static final String ON_EDGE = "on_edge";
    static final String LEFT = "left";
    static final String RIGHT = "right";

    static final String PLACEMENT_RELATIVE_TO_EDGE_FLOW = "relative_to_edge_flow";
    static final String ABSOLUTE_LEFT_IN_NORTH = "absolute_left_in_north";
    static final String ABSOLUTE_RIGHT_IN_NORTH = "absolute_right_in_north";

    static final String ABSOLUTE = "absolute";
    /**
     * Has the same text as PLACEMENT_RELATIVE_TO_EDGE_FLOW, so side references and angle
     * references write the same name for their edge-flow case.
     */
    static final String ANGLE_RELATIVE_TO_EDGE_FLOW = "relative_to_edge_flow";

    static final String ROTATION_CLOCKWISE = "co";
    static final String ROTATION_COUNTER = "counter";

    static final String ANGLE_ZERO = "0";
    static final String ANGLE_180 = "180";


    public static boolean enabled = false;

    public void write(WriteContext context) throws WriteException {
        Object item = context.getItem();
        // With ControlFlags.flagA zero, only TextBlock items are written. For any other item the
        // method returns without marking the context handled.
        if (ControlFlags.flagA == 0 && !(item instanceof TextBlock)) {
            return;
        }

        TextBlock label = (TextBlock) item;

        XmlWriter writer = context.getXmlWriter();
        // If writing the body throws WriteException, setHandled is never reached and the item
        // stays unhandled.
        writer.startElement("EdgeLabel", "http://www.yworks.com/xml/graphml");
        writeLabelBody(label, context.getXmlWriter(), context.getContext());
        writer.endElement();
        context.setHandled(true);
    }

    protected void writeLabelBody(TextBlock label, XmlWriter writer, GraphContext context) throws WriteException {
        int flagA = ControlFlags.flagA;
        // The modelName attribute is written only when a name is found. Model type 127 always
        // gives "custom".
        String modelName = getModelName(label, context);
        if (modelName != null) {
            writer.writeAttribute("modelName", modelName);
        }

        layout:
        {
            Object value;
            Object toCheck;
            positions:
            {
                // With ControlFlags.flagA zero, a custom model (type 127) gets no modelPosition
                // attribute, because writeModel writes its parameter as a separate element
                // instead. Any other model type writes modelPosition when its position code is
                // mapped.
                if (127 != label.getModelType()) {
                    value = getModelPosition(label, context);
                    toCheck = value;
                    if (flagA != 0) {
                        break positions;
                    }
                    if (toCheck != null) {
                        writer.writeAttribute("modelPosition", (String) value);
                    }
                }
                // The name of the placement code, if one is mapped, leaves the positions block in
                // toCheck and becomes the preferredPlacement attribute.
                value = getPlacement(label, context);
                if (flagA != 0) {
                    break layout;
                }
                toCheck = value;
            }
            if (toCheck != null) {
                writer.writeAttribute("preferredPlacement", value.toString());
            }

            // distance and ratio are written for every label, whatever its model type.
            writer.writeAttribute("distance", label.getDistance());
            writer.writeAttribute("ratio", label.getRatio());

            // The layout is written after all of the element's own attributes except hasText.
            LabelLayoutWriter.writeLabelLayout(writer, label, context);
        }

        String text = label.getText();
        if (flagA == 0) {
            // A null text writes hasText=false and still writes the model and the data, so this
            // early return ends the element with the same trailing content as the normal path.
            if (text == null) {
                writer.writeAttribute("hasText", false);
                writeModel(label, writer, context);
                writeLabelData(label, writer, context);
                return;
            }
        }

        int textLength = text.length();
        if (flagA == 0) {
            // Non-empty text becomes the element content. textLength is then set to
            // ControlFlags.flagB; when that is zero, the check below adds no hasText attribute. An
            // empty string writes hasText=false instead.
            if (textLength > 0) {
                writer.writeText(text);
                textLength = ControlFlags.flagB;
            }
            else {
                writer.writeAttribute("hasText", false);
            }
        }
        if (textLength != 0) {
            writer.writeAttribute("hasText", false);
        }


        writeModel(label, writer, context);
        writeLabelData(label, writer, context);
    }

    protected void writeModel(TextBlock label, XmlWriter writer, GraphContext context) throws WriteException {
        // Only a custom model (type 127) writes its model object and its parameter object. Each is
        // wrapped in its own element and serialized through context.writeObject.
        if (127 == label.getModelType()) {
            writer.startElement("LabelModel", "http://www.yworks.com/xml/graphml");
            final Object model = label.getLabelModel();
            context.writeObject(model);
            writer.endElement();
            writer.startElement("ModelParameter", "http://www.yworks.com/xml/graphml");
            final Object parameter = label.getModelParameter();
            context.writeObject(parameter);
            writer.endElement();
        }
    }

    protected void writeLabelData(TextBlock label, XmlWriter writer, GraphContext context) throws WriteException {
        // The label's data object is always passed on, even when it is null.
        final Object labelData = label.getData();
        context.writeObject(labelData);
    }

    protected Object getPlacement(TextBlock label, GraphContext context) {
        // The byte code is boxed so that it is looked up as a Byte. A code with no entry returns
        // null, and writeLabelBody then omits preferredPlacement.
        return placements.get(new Byte(label.getPlacementCode()));
    }

    protected String getModelName(TextBlock label, GraphContext context) {
        // 127 marks a custom model; for it the map is never consulted.
        if (127 == label.getModelType()) {
            return "custom";
        }
        return (String) modelNames.get(new Byte(label.getModelType()));
    }

    protected String getModelPosition(TextBlock label, GraphContext context) {
        return (String) modelPositions.get(new Byte(label.getPosition()));
    }

    /**
     * Writes a PreferredPlacementDescriptor as an element of that name. Bit-flag fields are
     * written as names joined by "|".
     */
    public static class PreferredPlacementWriter implements ItemWriter {

        public static boolean enabled;

        /**
         * With ControlFlags.flagA zero, an item that is not a PreferredPlacementDescriptor returns
         * early and stays unhandled.
         */
        public void write(WriteContext context) throws WriteException {
            Object item = context.getItem();
            if (ControlFlags.flagA == 0) {
                if (!(item instanceof PreferredPlacementDescriptor)) {
                    return;
                }
                PreferredPlacementDescriptor placementDescriptor = (PreferredPlacementDescriptor) item;
                XmlWriter writer = context.getXmlWriter();
                writePlacement(placementDescriptor, writer, context.getContext());
            }
            context.setHandled(true);
        }

        private static final String SEPARATOR = "|";

        protected void writePlacement(PreferredPlacementDescriptor placement, XmlWriter writer, GraphContext ctx) {
            writer.startElement("PreferredPlacementDescriptor", "http://www.yworks.com/xml/graphml");
            // Each bit field is written as names joined by the separator. angle and distance are
            // written as numbers, and frozen is written only when it is true.
            writer.writeAttribute("placement", placementName(placement.getPlacement()));
            writer.writeAttribute("side", sideName(placement.getSide()));
            writer.writeAttribute("sideReference", sideReferenceName(placement.getSideReference()));
            writer.writeAttribute("angle", placement.getAngle());
            writer.writeAttribute("angleReference", angleReferenceName(placement.getAngleReference()));
            writer.writeAttribute("angleRotationOnRightSide", rotationName(placement.getAngleRotation()));
            writer.writeAttribute("angleOffsetOnRightSide", angleOffsetName(placement.getAngleOffset()));
            writer.writeAttribute("distance", placement.getDistance());
            if (ControlFlags.flagA == 0) {
                if (placement.isFrozen()) {
                    writer.writeAttribute("frozen", true);
                }
                writer.endElement();
            }
        }

        private static String placementName(byte placementCode) {
            // Code 0 means no restriction and writes "anywhere". Otherwise bits 1, 2 and 4 name
            // source, target and center, so a code of 5 gives "source|center".
            if (ControlFlags.flagA == 0 && placementCode == 0) {
                return ANYWHERE;
            }
            return flagsToString(placementCode,
                    new byte[]{1, 2, 4},
                    new String[]{SOURCE, TARGET, CENTER});
        }

        private static String sideName(byte sideCode) {
            // Side bits start at 8, so a side code of 24 writes "on_edge|left". Bits below 8 name
            // nothing here, so a code of 1 writes an empty string.
            if (ControlFlags.flagA == 0 && sideCode == 0) {
                return ANYWHERE;
            }
            return flagsToString(sideCode,
                    new byte[]{8, 16, 32},
                    new String[]{ON_EDGE, LEFT, RIGHT});
        }

        private static String sideReferenceName(byte sideReferenceCode) {
            // There is no special case for 0 here, so a zero reference code writes an empty
            // attribute value.
            return flagsToString(sideReferenceCode,
                    new byte[]{1, 2, 4},
                    new String[]{PLACEMENT_RELATIVE_TO_EDGE_FLOW, ABSOLUTE_LEFT_IN_NORTH, ABSOLUTE_RIGHT_IN_NORTH});
        }

        private static String angleReferenceName(byte angleReferenceCode) {
            return flagsToString(angleReferenceCode,
                    new byte[]{1, 2},
                    new String[]{ABSOLUTE, ANGLE_RELATIVE_TO_EDGE_FLOW});
        }

        private static String rotationName(byte rotationCode) {
            // Bit 1 is written as "co" and bit 2 as "counter"; with both bits set the value is
            // "co|counter".
            return flagsToString(rotationCode,
                    new byte[]{1, 2},
                    new String[]{ROTATION_CLOCKWISE, ROTATION_COUNTER});
        }

        private static String angleOffsetName(byte angleOffsetCode) {
            // The names are the offsets in degrees: bit 1 writes "0", bit 2 writes "180", and both
            // bits write "0|180".
            return flagsToString(angleOffsetCode,
                    new byte[]{1, 2},
                    new String[]{ANGLE_ZERO, ANGLE_180});
        }

        // joins the names of all flags set in the code, separated by SEPARATOR
        private static String flagsToString(byte code, byte[] flags, String[] names) {
            int flagA = ControlFlags.flagA;
            int flagB = ControlFlags.flagB;
            StringBuffer result = new StringBuffer();
            String sep = "";

            for (int i = 0, n = flags.length; i < n; i++) {
                // A flag counts only when all of its bits are set. Names appear in array order,
                // not in the order of the bits in the code. The separator goes only between names,
                // so a code of 0 gives an empty string.
                int bit = code & flags[i];
                if (flagA == 0) {
                    if (bit == flags[i]) {
                        result.append(sep).append(names[i]);
                        sep = SEPARATOR;
                    }
                }
                if (flagB != 0) {
                    break;
                }
            }
            return result.toString();
        }
    }


    public static class RotatedDiscreteEdgeLabelModelWriter implements ItemWriter {

        public static boolean enabled;

        public void write(WriteContext context) throws WriteException {
            int flagA = ControlFlags.flagA;
            // Serves two item types. A RotatedDiscreteEdgeLabelModel is written as the model
            // element, and with ControlFlags.flagB zero the method returns right after that.
            // Otherwise a RotatedDiscreteEdgeLabelModel.Parameter is written as a parameter
            // element, and anything else leaves the context unhandled.
            Object object = context.getItem();
            boolean modelNotEmpty = object instanceof RotatedDiscreteEdgeLabelModel;
            if (flagA == 0) {
                if (modelNotEmpty) {
                    writeModel((RotatedDiscreteEdgeLabelModel) object, context.getXmlWriter(), context.getContext());
                    context.setHandled(true);
                    if (ControlFlags.flagB != 0) {
                        modelNotEmpty = object instanceof RotatedDiscreteEdgeLabelModel.Parameter;
                    } else return;
                }
                else {
                    modelNotEmpty = object instanceof RotatedDiscreteEdgeLabelModel.Parameter;
                    }
                }
              if (modelNotEmpty) {
                  writeParameter((RotatedDiscreteEdgeLabelModel.Parameter) object, context.getXmlWriter(), context.getContext());
                  context.setHandled(true);
              }

    }

    protected void writeParameter(RotatedDiscreteEdgeLabelModel.Parameter parameter, XmlWriter writer, GraphContext context) {
        writer.startElement("RotatedDiscreteEdgeLabelModelParameter", "http://www.yworks.com/xml/graphml");
        // The position is written as a name rather than as its integer code.
        writer.writeAttribute("position", positionName(parameter.getPosition()));
        writer.endElement();
    }

    private static String positionName(int value) {
        String positionString = Integer.toString(value);
        // Only the nine single-bit codes have names, for example 16 writes "tail". Any other
        // value, such as 3 or 0, is written as its decimal text, "3" or "0".
        if (ControlFlags.flagA == 0) switch (value) {
            case 1:
                positionString = "shead";
                break;
            case 2:
                positionString = "head";
                break;
            case 4:
                positionString = "thead";
                break;

            case 8:
                positionString = "stail";
                break;
            case 16:
                positionString = "tail";
                break;
            case 32:
                positionString = "ttail";
                break;

            case 64:
                positionString = "scenter";
                break;
            case 128:
                positionString = "center";
                break;
            case 256:
                positionString = "tcenter";
                break;

            default:
                positionString = Integer.toString(value);
        }
        return positionString;
    }

    protected void writeModel(RotatedDiscreteEdgeLabelModel model, XmlWriter writer, GraphContext context) {
        writer.startElement("RotatedDiscreteEdgeLabelModel", "http://www.yworks.com/xml/graphml");
        // angle and autoRotationEnabled are always written. autoFlippingEnabled appears only when
        // it is true, and candidateMask is written as a plain number.
        writer.writeAttribute("angle", model.getAngle());
        writer.writeAttribute("autoRotationEnabled", model.isAutoRotationEnabled());
        if (ControlFlags.flagA == 0) {
            if (model.isAutoFlippingEnabled()) {
                writer.writeAttribute("autoFlippingEnabled", true);
            }
            writer.writeAttribute("candidateMask", model.getCandidateMask());
            writer.writeAttribute("distance", model.getDistance());
            writer.writeAttribute("positionRelativeToSegment", model.isPositionRelativeToSegment());
            writer.endElement();        }
    }
}

    public static class RotatedSliderEdgeLabelModelWriter implements ItemWriter {

        public static boolean enabled;

        public void write(WriteContext context) throws WriteException {
            int flagA = ControlFlags.flagA;
            Object item = context.getItem();


            // Uses the same dispatch as the discrete writer: a RotatedSliderEdgeLabelModel is
            // written and the method returns, while a RotatedSliderEdgeLabelModel.Parameter is
            // written as a parameter element.
            boolean matches = item instanceof RotatedSliderEdgeLabelModel;
            if (flagA == 0) {
                if (matches) {

                    writeModel((RotatedSliderEdgeLabelModel) item, context.getXmlWriter(), context.getContext());

                    context.setHandled(true);

                    if (ControlFlags.flagB != 0) {
                        matches = item instanceof RotatedSliderEdgeLabelModel.Parameter;
                    } else return;
                }
                else {
                    matches = item instanceof RotatedSliderEdgeLabelModel.Parameter;
                }
            }
            if (matches) {

                writeParameter((RotatedSliderEdgeLabelModel.Parameter) item, context.getXmlWriter(), context.getContext());
                context.setHandled(true);
            }
        }

        protected void writeParameter(RotatedSliderEdgeLabelModel.Parameter parameter, XmlWriter writer, GraphContext context) {
            writer.startElement("RotatedSliderEdgeLabelModelParameter", "http://www.yworks.com/xml/graphml");
            // ratio, segment and invertingSign are written as the raw values the parameter
            // returns.
            writer.writeAttribute("ratio", parameter.getRatio());
            writer.writeAttribute("segment", parameter.getSegment());
            writer.writeAttribute("invertingSign", parameter.getInvertingSign());
            writer.endElement();

        }

        protected void writeModel(RotatedSliderEdgeLabelModel model, XmlWriter writer, GraphContext context) {

            writer.startElement("RotatedSliderEdgeLabelModel", "http://www.yworks.com/xml/graphml");
            writer.writeAttribute("angle", model.getAngle());
            writer.writeAttribute("autoRotationEnabled", model.isAutoRotationEnabled());
            if (ControlFlags.flagA == 0) {
                if (model.isAutoFlippingEnabled()) {
                    writer.writeAttribute("autoFlippingEnabled", true);
                }
                writer.writeAttribute("distance", model.getDistance());
                writer.writeAttribute("distanceRelativeToEdge", model.getDistanceRelativeToEdge());
                // The mode is written as a name through this class's own positionName, which takes
                // a byte.
                writer.writeAttribute("mode", positionName(model.getMode()));
                writer.endElement();            }
        }

        private static String positionName(byte mode) {
            String positionString = Byte.toString(mode);
            // Modes 0 to 2 have names, so mode 1 writes "side_slider". Any other mode is written
            // as its decimal text, for example "5".
            if (ControlFlags.flagA == 0) switch (mode) {
                case 0:
                    positionString = "center_slider";
                    break;
                case 1:
                    positionString = "side_slider";
                    break;
                case 2:
                    positionString = "single_side_slider";
                    break;
                default:
                    positionString = Byte.toString(mode);
            }
            return positionString;
        }
    }

 public static class SmartEdgeLabelModelWriter implements ItemWriter {
        public static int state;

        public void write(WriteContext context) throws WriteException {
             int flagA = ControlFlags.flagA;
             Object object = context.getItem();
             // Uses the same dispatch as the two writers above: a SmartEdgeLabelModel is written
             // and the method returns, while a SmartEdgeLabelModel.Parameter becomes a parameter
             // element.
             boolean modelNotEmpty = object instanceof SmartEdgeLabelModel;
            if (flagA == 0) {
             if (modelNotEmpty) {

                 writeModel((SmartEdgeLabelModel) object, context.getXmlWriter(), context.getContext());
                 context.setHandled(true);
                 if (ControlFlags.flagB != 0) {
                     modelNotEmpty = object instanceof SmartEdgeLabelModel.Parameter;
                 } else {
                     return;
                 }
             }
              else {
                 modelNotEmpty = object instanceof SmartEdgeLabelModel.Parameter;
             }
            }
            if (modelNotEmpty) {
                writeParameter((SmartEdgeLabelModel.Parameter) object, context.getXmlWriter(), context.getContext());
                context.setHandled(true);
            }
        }

     protected void writeParameter(SmartEdgeLabelModel.Parameter parameter, XmlWriter writer, GraphContext context) {
         writer.startElement("SmartEdgeLabelModelParameter", "http://www.yworks.com/xml/graphml");
         writer.writeAttribute("segment", parameter.getSegment());
         writer.writeAttribute("ratio", parameter.getRatio());
         writer.writeAttribute("distance", parameter.getDistance());
         writer.writeAttribute("distanceToCenter", parameter.getDistanceToCenter());
         // Only position is turned into a name. segment, ratio, the two distances and angle are
         // written as raw values.
         writer.writeAttribute("position", positionName(parameter.getPosition()));
         writer.writeAttribute("angle", parameter.getAngle());
         writer.endElement();
     }

     protected void writeModel(SmartEdgeLabelModel model, XmlWriter writer, GraphContext context) {
         writer.startElement("SmartEdgeLabelModel", "http://www.yworks.com/xml/graphml");
         writer.writeAttribute("defaultAngle", model.getDefaultAngle());
         writer.writeAttribute("defaultDistance", model.getDefaultDistance());
         // autoFlippingEnabled appears only when it is true, as in the rotated model writers.
         writer.writeAttribute("autoRotationEnabled", model.isAutoRotationEnabled());
         if (ControlFlags.flagA == 0) {
             if (model.isAutoFlippingEnabled()) {
                 writer.writeAttribute("autoFlippingEnabled", true);
             }
             writer.endElement();         }
       }

     private static String positionName(byte position) {
         String positionString = Byte.toString(position);
         // 0 writes "center", 1 writes "right" and 2 writes "left". Any other code, such as 3, is
         // written as its decimal text.
         if (ControlFlags.flagA == 0) switch (position) {
             case 0:
                 positionString = "center";
                 break;
             case 1:
                 positionString = "right";
                 break;
             case 2:
                 positionString = "left";
                 break;
             default:
                 positionString = Byte.toString(position);
         }
         return positionString;
     }
    }
}

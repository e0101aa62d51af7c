/*
 * One reader serves eight element names, all under the same namespace. deserializeElement
 * dispatches on the local name to build label models, their parameters and placement descriptors
 * from attributes, and any other name falls through to readLabel, which builds a TextBlock.
 * Enumerated attributes go through flags, which ORs the codes of names separated by "|" and also
 * accepts plain integers. Label type names go through LabelTypeNames, where an unknown name gives
 * 0. Numeric attributes use BaseEdgeSerializer.number, so an absent one reads as 0.
 */
package app.graphml.creation;

import a.chart.PreferredPlacementDescriptor;
import a.chart.RotatedDiscreteEdgeLabelModel;
import a.chart.RotatedSliderEdgeLabelModel;
import a.io.common.LabelTypeNames;
import app.geom.Rect;
import app.graphml.parse.DeserializationContext;
import app.graphml.parse.ElementDeserializer;
import app.graphml.parse.ParseException;
import geometry.SmartEdgeLabelModel;
import geometry.TextBlock;

import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads what EdgeLabelWriter writes: EdgeLabel, SmartEdgeLabelModel, RotatedDiscreteEdgeLabelModel
 * and RotatedSliderEdgeLabelModel with their parameters, and PreferredPlacementDescriptor.
 */
public class EdgeLabelReader implements ElementDeserializer {

  /** Registers this reader for its elements. */
  public void register( DeserializationContext context ) {
    // EdgeLabel is registered but not tested in deserializeElement; it reaches readLabel by
    // falling through every check.
    String[] names = { "EdgeLabel", "SmartEdgeLabelModel", "SmartEdgeLabelModelParameter", "PreferredPlacementDescriptor",
        "RotatedDiscreteEdgeLabelModel", "RotatedDiscreteEdgeLabelModelParameter", "RotatedSliderEdgeLabelModel",
        "RotatedSliderEdgeLabelModelParameter" };
    for ( int i = 0; i < names.length; i++ ) {
      context.registerElementDeserializer(PolyLineEdgeSerializer.YFILES_GRAPHML_NS, names[i], this);
    }
  }

  public Object deserializeElement( Element e, DeserializationContext context ) throws ParseException {
    String name = e.getLocalName();
    if ( "SmartEdgeLabelModel".equals(name) ) {
      SmartEdgeLabelModel model = new SmartEdgeLabelModel();
      model.setDefaultAngle(BaseEdgeSerializer.number(e, "defaultAngle"));
      model.setDefaultDistance(BaseEdgeSerializer.number(e, "defaultDistance"));
      // Boolean.valueOf is true only for "true" in any case, so an absent attribute gives false.
      model.setAutoRotationEnabled(Boolean.valueOf(e.getAttribute("autoRotationEnabled")).booleanValue());
      model.setAutoFlippingEnabled(Boolean.valueOf(e.getAttribute("autoFlippingEnabled")).booleanValue());
      return model;
    }
    if ( "SmartEdgeLabelModelParameter".equals(name) ) {
      // The segment is read as a double and truncated by the cast, so "2.7" gives 2. For position,
      // "right|left" gives 1|2 = 3, and "anywhere" gives 0, the same as "center".
      return new SmartEdgeLabelModel.Parameter((int) BaseEdgeSerializer.number(e, "segment"),
          BaseEdgeSerializer.number(e, "ratio"), BaseEdgeSerializer.number(e, "distance"),
          Boolean.valueOf(e.getAttribute("distanceToCenter")).booleanValue(),
          (byte) flags(e, "position", new String[]{"center", "right", "left"}, new int[]{0, 1, 2}),
          BaseEdgeSerializer.number(e, "angle"));
    }
    if ( "RotatedDiscreteEdgeLabelModel".equals(name) ) {
      return new RotatedDiscreteEdgeLabelModel();
    }
    if ( "RotatedDiscreteEdgeLabelModelParameter".equals(name) ) {
      // The positions are single bits, so "head|tail" gives 2|16 = 18.
      return new RotatedDiscreteEdgeLabelModel.Parameter(flags(e, "position",
          new String[]{"shead", "head", "thead", "stail", "tail", "ttail", "scenter", "center", "tcenter"},
          new int[]{1, 2, 4, 8, 16, 32, 64, 128, 256}));
    }
    if ( "RotatedSliderEdgeLabelModel".equals(name) ) {
      return new RotatedSliderEdgeLabelModel((byte) flags(e, "mode",
          new String[]{"center_slider", "side_slider", "single_side_slider"}, new int[]{0, 1, 2}));
    }
    if ( "RotatedSliderEdgeLabelModelParameter".equals(name) ) {
      return new RotatedSliderEdgeLabelModel.Parameter((int) BaseEdgeSerializer.number(e, "segment"),
          BaseEdgeSerializer.number(e, "ratio"), Boolean.valueOf(e.getAttribute("invertingSign")).booleanValue());
    }
    if ( "PreferredPlacementDescriptor".equals(name) ) {
      PreferredPlacementDescriptor p = new PreferredPlacementDescriptor();
      // Each field ORs its own names, so placement "source|center" gives 1|4 = 5. The byte cast
      // keeps only the low eight bits of a numeric part, so "256" gives 0.
      p.setPlacement((byte) flags(e, "placement", new String[]{"source", "target", "center"}, new int[]{1, 2, 4}));
      p.setSide((byte) flags(e, "side", new String[]{"on_edge", "left", "right"}, new int[]{8, 16, 32}));
      p.setSideReference((byte) flags(e, "sideReference",
          new String[]{"relative_to_edge_flow", "absolute_left_in_north", "absolute_right_in_north"}, new int[]{1, 2, 4}));
      p.setAngle(BaseEdgeSerializer.number(e, "angle"));
      p.setAngleReference((byte) flags(e, "angleReference", new String[]{"absolute", "relative_to_edge_flow"}, new int[]{1, 2}));
      // An absent rotation or offset gives 0, which is neither "co" (1) nor "counter" (2).
      p.setAngleRotation((byte) flags(e, "angleRotationOnRightSide", new String[]{"co", "counter"}, new int[]{1, 2}));
      p.setAngleOffset((byte) flags(e, "angleOffsetOnRightSide", new String[]{"0", "180"}, new int[]{1, 2}));
      p.setDistance(BaseEdgeSerializer.number(e, "distance"));
      p.setFrozen(Boolean.valueOf(e.getAttribute("frozen")).booleanValue());
      return p;
    }
    return readLabel(e, context);
  }

  private TextBlock readLabel( Element e, DeserializationContext context ) throws ParseException {
    TextBlock label = new TextBlock();
    String modelName = e.getAttribute("modelName");
    // "custom" maps to 127 directly; an absent or unlisted model name gives 0.
    label.setModelType("custom".equals(modelName) ? 127 : code(LabelTypeNames.models, modelName));
    label.setPosition(code(LabelTypeNames.positions, e.getAttribute("modelPosition")));
    label.setPlacementCode(code(LabelTypeNames.placements, e.getAttribute("preferredPlacement")));
    label.setDistance(BaseEdgeSerializer.number(e, "distance"));
    label.setRatio(BaseEdgeSerializer.number(e, "ratio"));
    label.setBounds(new Rect(BaseEdgeSerializer.number(e, "x"), BaseEdgeSerializer.number(e, "y"),
        BaseEdgeSerializer.number(e, "width"), BaseEdgeSerializer.number(e, "height")));
    // Only the exact value "false" hides the label; an absent attribute leaves it visible.
    label.setVisible(!"false".equals(e.getAttribute("visible")));
    StringBuffer text = new StringBuffer();
    // Text is joined from the direct text and CDATA children in order, including whitespace
    // between child elements. Each other element that is neither LabelModel nor ModelParameter is
    // passed to setData in turn.
    for ( Node child = e.getFirstChild(); child != null; child = child.getNextSibling() ) {
      if ( child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE ) {
        text.append(child.getNodeValue());
      } else if ( "LabelModel".equals(child.getLocalName()) ) {
        label.setLabelModel(context.readObject(child));
      } else if ( "ModelParameter".equals(child.getLocalName()) ) {
        label.setModelParameter(context.readObject(child));
      } else if ( child.getNodeType() == Node.ELEMENT_NODE ) {
        label.setData(context.deserialize(context, child, Object.class));
      }
    }
    // hasText="false" forces empty text even when text children are present.
    label.setText("false".equals(e.getAttribute("hasText")) ? "" : text.toString());
    return label;
  }

  private static byte code( Map names, String name ) {
    Byte code = LabelTypeNames.codeOf(names, name);
    // A null from codeOf, meaning the name is not in the map, becomes 0.
    return code == null ? 0 : code.byteValue();
  }

  /** The sum of the codes of the names joined by "|"; "anywhere" and an absent value are 0. */
  private static int flags( Element e, String attribute, String[] names, int[] codes ) throws ParseException {
    String value = e.getAttribute(attribute);
    // An absent attribute arrives as an empty string and gives 0, like "anywhere".
    if ( value.length() == 0 || "anywhere".equals(value) ) {
      return 0;
    }
    // The pipe is escaped because split takes a regex. Trailing empty parts are dropped, so
    // "head|" gives just head, but "head||tail" leaves an empty middle part, which then throws.
    String[] parts = value.split("\\|");
    int result = 0;
    for ( int i = 0; i < parts.length; i++ ) {
      int j = 0;
      while ( j < names.length && !names[j].equals(parts[i]) ) {
        j++;
      }
      if ( j == names.length ) {
        // A part matching no name must be an integer and is ORed in as it stands, so "head|5"
        // gives 2|5 = 7. Digits past the int range pass the pattern, but Integer.parseInt then
        // throws NumberFormatException.
        if ( !parts[i].matches("-?\\d+") ) {
          throw new ParseException("Unknown " + attribute + " " + parts[i]);
        }
        result |= Integer.parseInt(parts[i]);
      } else {
        // OR makes repeats harmless: "head|head" gives 2.
        result |= codes[j];
      }
    }
    return result;
  }
}

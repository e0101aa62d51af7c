package examples;

import app.altelio.PortConstraintConfigurator;
import app.chart.label.PortConstraintFactory;
import app.chart.label.PortConstraintKeys;
import app.geom.Point;
import app.graph.ArcIterator;
import app.graph.Edge;
import app.graph.Vertex;
import app.ui.ItemGroup;
import geometry.Canvas;

/**
 * Runs the port-constraint module of the 001_app library on a small drawing: first taking the sides from the
 * drawn ports, then with sides entered for the edges at a selected node, printing the constraints after each.
 */
public class PortConstraintsExample {
  public static void main(String[] args) {
    Canvas drawing = new Canvas();
    Vertex top = drawing.createNode(), bottom = drawing.createNode(), right = drawing.createNode();
    drawing.setSize(top, 30, 30);
    drawing.setSize(bottom, 30, 30);
    drawing.setSize(right, 30, 30);
    drawing.setLocation(bottom, 0, 100);
    drawing.setLocation(right, 100, 0);
    Edge down = drawing.createEdge(top, bottom), across = drawing.createEdge(top, right);
    drawing.setSourcePoint(down, new Point(15, 30));
    drawing.setTargetPoint(down, new Point(15, 100));
    drawing.setSourcePoint(across, new Point(30, 15));
    drawing.setTargetPoint(across, new Point(100, 15));

    PortConstraintConfigurator module = new PortConstraintConfigurator();
    module.start(drawing);
    print("from the sketch", drawing);

    ItemGroup options = module.getOptionHandler();
    options.getItem("CONFIGURATION_METHOD").setValue("ENTER_MANUALLY");
    options.getItem("SIDE_AT_SOURCE").setValue("WEST");
    options.getItem("SIDE_AT_TARGET").setValue("ANYSIDE");
    options.getItem("SOURCE_PORT_FIXED").setValue(Boolean.TRUE);
    options.getItem("SPHERE_OF_ACTION").setValue("SELECTED_NODES");
    drawing.setSelected(right, true);
    module.start(drawing);
    print("entered for the edges at the selected node " + right, drawing);
  }

  private static void print(String title, Canvas drawing) {
    System.out.println(title + ":");
    for (ArcIterator c = drawing.edges(); c.ok(); c.next()) {
      Edge e = c.edge();
      System.out.println("  " + e + "  source " + text(drawing.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY).get(e))
          + ", target " + text(drawing.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY).get(e)));
    }
  }

  private static String text(Object constraint) {
    PortConstraintFactory p = (PortConstraintFactory) constraint;
    String side = p.isAny() ? "any" : p.isNorth() ? "north" : p.isSouth() ? "south" : p.isEast() ? "east" : "west";
    return side + (p.isStrong() ? " (fixed)" : "");
  }
}

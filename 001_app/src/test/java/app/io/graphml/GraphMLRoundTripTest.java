/*
 * Builds one drawing with ports, a curved bend and labels on three label models, writes it as
 * GraphML, reads it back and writes again. The test checks fragments of the first text, the state
 * restored on the read canvas, and that writing the read canvas reproduces the first text exactly,
 * with a third pass equal as well. A second test checks that an edge naming an undeclared node
 * fails to parse.
 */
package app.io.graphml;

import static org.junit.jupiter.api.Assertions.*;

import a.chart.PreferredPlacementDescriptor;
import a.chart.RotatedDiscreteEdgeLabelModel;
import a.chart.RotatedSliderEdgeLabelModel;
import app.graph.Edge;
import app.graph.Vertex;
import geometry.BaseEdge;
import geometry.Canvas;
import geometry.NodePort;
import geometry.PolylineEdge;
import geometry.PortGeometry;
import geometry.SmartEdgeLabelModel;
import geometry.TextBlock;
import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import org.junit.jupiter.api.Test;

class GraphMLRoundTripTest {

    private static Canvas sample() {
        // The configuration name must be registered before a port uses it, and again before the
        // reader accepts it.
        NodePort.addConfiguration("C");
        Canvas canvas = new Canvas();
        Vertex n0 = canvas.createNodeWithSize(40, 40);
        Vertex n1 = canvas.createNodeWithSize(40, 40);
        canvas.setLocation(n1, 100, 0);
        NodePort p0 = new NodePort();
        p0.setConfiguration("C");
        p0.setSelected(true);
        p0.setGeometry(new PortGeometry(5, 0));
        canvas.getConfig(n0).addPort(p0);
        NodePort p1 = new NodePort();
        p1.setGeometry(new PortGeometry(-20, 0));
        canvas.getConfig(n1).addPort(p1);
        PolylineEdge drawing = new PolylineEdge();
        drawing.setCurved(true);
        // One bend at (60, 50); the curved flag is written as a smoothed BendStyle.
        drawing.addBend(60, 50);
        TextBlock label = new TextBlock("A");
        label.setModelType((byte) 127);
        label.setLabelModel(new SmartEdgeLabelModel());
        label.setModelParameter(new SmartEdgeLabelModel.Parameter(0, 0.5, 3, false, (byte) 1, 0));
        PreferredPlacementDescriptor placement = new PreferredPlacementDescriptor();
        placement.setSide((byte) 24);
        label.setData(placement);
        drawing.addLabel(label);
        TextBlock discrete = new TextBlock("D");
        discrete.setModelType((byte) 127);
        discrete.setLabelModel(new RotatedDiscreteEdgeLabelModel());
        discrete.setModelParameter(new RotatedDiscreteEdgeLabelModel.Parameter(4));
        drawing.addLabel(discrete);
        TextBlock slider = new TextBlock("S");
        slider.setModelType((byte) 127);
        slider.setLabelModel(new RotatedSliderEdgeLabelModel((byte) 1));
        slider.setModelParameter(new RotatedSliderEdgeLabelModel.Parameter(1, 0.25, true));
        drawing.addLabel(slider);
        canvas.createEdge(n0, n1, drawing);
        drawing.setSourcePort(p0);
        // Both ends get a port: p0 with configuration C, selection and offset (5, 0) on n0, p1
        // with offset (-20, 0) on n1.
        drawing.setTargetPort(p1);
        return canvas;
    }

    private static String write(Canvas canvas) throws Exception {
        StringWriter out = new StringWriter();
        // Written to a string so tests can search the text and feed it back to read().
        new GraphMLWriter().write(canvas, out);
        return out.toString();
    }

    private static Canvas read(String text) throws Exception {
        Canvas canvas = new Canvas();
        new GraphMLReader().read(new ByteArrayInputStream(text.getBytes("UTF-8")), canvas);
        return canvas;
    }

    @Test
    void writtenDocumentReadsBackToTheSameDrawing() throws Exception {
        String first = write(sample());
        assertTrue(first.contains("<key id=\"d0\" for=\"port\" yfiles.type=\"portgraphics\""), first);
        assertTrue(first.contains("<y:Graphics configuration=\"C\" selected=\"true\""), first);
        assertTrue(first.contains("<y:PortGeometry dx=\"5.0\" dy=\"0.0\""), first);
        // Both ports are written as p0, each being the first port of its own node.
        assertTrue(first.contains("sourceport=\"p0\" targetport=\"p0\""), first);
        assertTrue(first.contains("<y:BendStyle smoothed=\"true\""), first);
        assertTrue(first.contains("<y:EdgeLabel modelName=\"custom\" preferredPlacement=\"anywhere\""), first);
        assertTrue(first.contains("<y:PreferredPlacementDescriptor placement=\"anywhere\" side=\"on_edge|left\""), first);
        assertTrue(first.contains("<y:SmartEdgeLabelModelParameter segment=\"0\" ratio=\"0.5\" distance=\"3.0\""), first);

        // Reading back must restore the node position, the curved flag and bend, the source port's
        // configuration, selection, offset and owner, and each label's parameter fields.
        Canvas read = read(first);
        assertEquals(2, read.nodeCount());
        assertEquals(100, read.getConfig(read.getNodeArray()[1]).getX());
        Edge e = read.getEdgeArray()[0];
        BaseEdge drawing = read.getBaseEdge(e);
        assertTrue(((PolylineEdge) drawing).getCurved());
        assertEquals(1, drawing.bendCount());
        NodePort port = drawing.getSourcePort();
        // The read port must belong to the read source node's config, not merely carry equal
        // values.
        assertSame(read.getConfig(e.source()), port.getConfig());
        assertEquals("C", port.getConfiguration());
        assertTrue(port.isSelected());
        assertEquals(5, port.getGeometry().getDx());
        TextBlock label = drawing.getLabel(0);
        assertEquals("A", label.getText());
        assertEquals(0.5, ((SmartEdgeLabelModel.Parameter) label.getModelParameter()).getRatio());
        assertEquals(24, ((PreferredPlacementDescriptor) label.getData()).getSide());
        assertEquals(4, ((RotatedDiscreteEdgeLabelModel.Parameter) drawing.getLabel(1).getModelParameter()).getPosition());
        RotatedSliderEdgeLabelModel.Parameter slider = (RotatedSliderEdgeLabelModel.Parameter) drawing.getLabel(2).getModelParameter();
        assertEquals(1, ((RotatedSliderEdgeLabelModel) drawing.getLabel(2).getLabelModel()).getMode());
        assertEquals(1, slider.getSegment());
        assertEquals(0.25, slider.getRatio());
        assertTrue(slider.getInvertingSign());

        String second = write(read);
        // Writing the read canvas must match the first text character for character, and a further
        // read and write must keep it, so nothing drifts over repeated passes.
        assertEquals(first, second);
        assertEquals(second, write(read(second)));
    }

    @Test
    void unknownNodeOfAnEdgeIsAParseError() throws Exception {
        // b is never declared as a node, so resolving the edge's target fails.
        String text = "<graphml xmlns=\"" + GraphMLReader.GRAPHML_NS + "\"><graph edgedefault=\"directed\">"
            + "<node id=\"a\"/><edge source=\"a\" target=\"b\"/></graph></graphml>";
        try {
            read(text);
            fail();
        } catch (app.graphml.parse.ParseException e) {
            assertEquals("Unknown node b", e.getMessage());
        }
    }
}

/*
 * Tests canvas tools with mouse input built by hand in a headless run. The first test covers a
 * click selector that hands the clicked node to a thread blocked on it. The second covers a
 * connect tool whose drag moves a node port and the attached edge end, inside an update that ends
 * on release.
 */
package geometry;

import static org.junit.jupiter.api.Assertions.*;

import app.geom.Point;
import app.graph.Edge;
import app.graph.Vertex;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import org.junit.jupiter.api.Test;

class ToolsTest {
    static {
        System.setProperty("java.awt.headless", "true");
    }

    @Test
    void clickSelectorHandsTheClickedNodeToTheWaitingThread() throws Exception {
        Canvas canvas = new Canvas();
        final Vertex node = canvas.createNodeWithSize(30, 30);
        final ClickSelector tool = new ClickSelector();
        tool.setView(new CanvasView(canvas));
        // A one-element array carries the result out of the anonymous thread; join makes the write
        // visible here.
        final Vertex[] result = new Vertex[1];
        Thread waiter = new Thread() {
            public void run() {
                result[0] = tool.awaitClickedNode();
            }
        };
        waiter.start();
        // Waits until the thread is blocked in awaitClickedNode, so the presses below arrive while
        // it waits.
        while (waiter.getState() != Thread.State.WAITING) {
            Thread.sleep(5);
        }
        tool.mousePressedLeft(10, 10);
        tool.mouseReleasedLeft(15, 10);
        waiter.join(200);
        // The pointer moved 5 pixels between press and release, so the thread is expected to be
        // still blocked after 200 ms.
        assertTrue(waiter.isAlive(), "a drag is no click");
        tool.mousePressedLeft(10, 10);
        // A half-pixel move counts as a click and releases the waiting thread with the node under
        // (10, 10).
        tool.mouseReleasedLeft(10.5, 10.5);
        waiter.join(5000);
        assertSame(node, result[0]);
    }

    /**
     * Calls the first registered listener directly instead of posting to the event queue, so each
     * event is handled before send returns.
     */
    private static void send(CanvasView view, int id, int x, int y) {
        MouseEvent e = new MouseEvent(view, id, 0, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1);
        if (id == MouseEvent.MOUSE_DRAGGED) {
            view.getMouseMotionListeners()[0].mouseDragged(e);
        } else if (id == MouseEvent.MOUSE_PRESSED) {
            view.getMouseListeners()[0].mousePressed(e);
        } else {
            view.getMouseListeners()[0].mouseReleased(e);
        }
    }

    @Test
    void connectToolMovesAPortAndItsEdgeEnds() {
        Canvas canvas = new Canvas();
        Vertex a = canvas.createNodeWithSize(40, 40);
        Vertex b = canvas.createNodeWithSize(40, 40);
        canvas.setLocation(b, 200, 0);
        NodePort port = new NodePort();
        canvas.getConfig(a).addPort(port);
        Edge e = canvas.createEdge(a, b);
        canvas.getBaseEdge(e).setSourcePort(port);
        CanvasView view = new CanvasView(canvas);
        view.setViewPoint(-100, -100);
        ConnectTool tool = new ConnectTool(new ToolContext(view));

        // The drag moves the pointer by (+10, −20). The release point (130, 100) offset by the
        // view point (−100, −100) is (30, 0), where the port and edge start are expected.
        send(view, MouseEvent.MOUSE_PRESSED, 120, 120);
        send(view, MouseEvent.MOUSE_DRAGGED, 125, 110);
        assertTrue(canvas.isUpdating());
        send(view, MouseEvent.MOUSE_RELEASED, 130, 100);

        assertFalse(canvas.isUpdating());
        assertEquals(new Point(30, 0), port.getGeometry().getLocationModel().toPoint(port, port.getGeometry()));
        assertEquals(30, canvas.getBaseEdge(e).getStartPoint().getX());
        assertEquals(0, canvas.getBaseEdge(e).getStartPoint().getY());
        assertEquals(0, view.getMode());

        send(view, MouseEvent.MOUSE_PRESSED, 0, 0);
        send(view, MouseEvent.MOUSE_RELEASED, 0, 0);
        // A later click at the origin and a releaseAtCursor must leave the edge start where the
        // drag put it.
        tool.releaseAtCursor();
        assertEquals(30, canvas.getBaseEdge(e).getStartPoint().getX());
    }
}

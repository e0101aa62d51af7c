package geometry;

import app.graph.Vertex;

public class ClickSelector extends BaseTool{


		double pressX, pressY;

		Vertex clickedNode;
	    boolean dragging;

	    // STATE_WAITING: a caller waits for a clicked node
	    // STATE_ARMED:   a caller waits for the next click release
	    // STATE_READY:   nobody is waiting
	    private static final int
	    	STATE_WAITING = 0,
	    	STATE_ARMED = 1,
	    	STATE_READY = 2;

	    private int state = STATE_READY;

		public void mousePressedLeft(double x, double y){
			pressX = x;
			pressY = y;
		}

		// a release closer than 2 units to the press point counts as a click
		private boolean isWithinClickRadius(double x, double y){
			double xdiff = pressX - x;
			double ydiff = pressY - y;
			return (
				(xdiff * xdiff + ydiff * ydiff < 0) ||
		   (Math.sqrt(xdiff * xdiff + ydiff * ydiff) < 2));
		}

		private synchronized void resetState(){
			try{
			state = STATE_READY;
			// notifyAll wakes every thread blocked in awaitClickedNode or awaitRelease so each can
			// recheck state.
			notifyAll();
			}catch(Exception e){e.printStackTrace(System.err);}
		}

		/**
		 * Synchronized so state changes and notifyAll run under the same monitor the waiting
		 * methods hold.
		 */
		public synchronized void mouseReleasedLeft(double x, double y){
		  if (isWithinClickRadius(x, y)){

		    switch(state){

		    	case STATE_WAITING:
			      // Only a release inside the click radius reaches here; a miss leaves clickedNode
			      // null and the state unchanged.
			      clickedNode = new HitResult(graph, x, y, true, 4).getVertex();
			      // keep waiting until a click actually hits a node
			      if (clickedNode != null){
			    	  resetState();
			      }
			      break;

		    	case STATE_ARMED: resetState(); break;
		    }
		}
		}

		// blocks until a click on a node has been released
		public synchronized Vertex awaitClickedNode(){

			state = STATE_WAITING;

			// The loop guards against spurious wakeups: it ends only once a release has found a
			// node and resetState has set STATE_READY.
			while (state != STATE_READY){
				try{
					wait();
				}catch(Exception e){
					System.out.println("bummer! getClickedNode. " + e);
				}
			}

			return clickedNode;
		}

		// blocks until the next click has been released
		public synchronized void awaitRelease(){
		  // Entering this state overwrites any pending STATE_WAITING.
		  state = STATE_ARMED;
		  while (state != STATE_READY){
		    try{
		      wait();
		    }catch(Exception e){
		      e.printStackTrace(System.err);
		    }
		  }
		}


}

package app.layout.partition;

import app.layout.layered.core.LayerContext;

/**
 * Told when a layered layout starts and ends.
 */
public interface LayoutCallback
{
  void init( LayerContext context );

  void finish();

  /** When in the layout the callback wants to be called. */
  int getCallTime();
}

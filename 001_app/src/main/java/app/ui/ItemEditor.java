package app.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;

/**
 * Abstract base class for the editors that are applied
 * to <code>ConfigStore</code> items.
 */
public abstract class ItemEditor implements ToolContext, PropertySource,
  Editable {
 
  public static final String ENABLED = "enabled";    //NOI18N
  public static final String VALUE = "value";        //NOI18N
  public static final String VALUE_UNDEFINED = "valueUndefined"; //NOI18N
  public static final String AUTO_COMMIT = "autoCommit";  //NOI18N
  public static final String AUTO_ADOPT = "autoAdopt";  //NOI18N
  
  ConfigStore context;
  private boolean autoCommit;
  private boolean autoAdopt;
  private final ObservableBean changeSupport;
  
  /**
   * Ctor. establishes the context and reads the initial
   * auto-commit and auto-adopt flags from it.
   * @param ctx base context
   */
  protected ItemEditor(ConfigStore ctx) {
    this.context = ctx;
    changeSupport = new ObservableBean(this);
    // Only Boolean.TRUE turns the flag on. A null or any other stored value leaves it false.
    autoCommit = Boolean.TRUE.equals(ctx.get("ItemEditor.autoCommit"));  //NOI18N
    autoAdopt = Boolean.TRUE.equals(ctx.get("ItemEditor.autoAdopt"));  //NOI18N
  }
  
  /**
   * Returns the current context.
   */
  public ConfigStore getContext() {
    return context;
  }
  
  /**
   * Returns <code>true</code> if changes should be committed
   * to the context as soon as they are made.
   */
  public boolean isAutoCommit() {
    return autoCommit;
  }
  
  /**
   * Sets a flag as to whether changes should be committed
   * to the context as soon as they are made.
   */
  public void setAutoCommit(boolean b) {
    // Setting the flag to its current value fires no event.
    if (autoCommit == b) {
      return;
    }
    boolean old = autoCommit;
    autoCommit = b;
    firePropertyChange(AUTO_COMMIT, ValueEquality.valueOf(old), ValueEquality.valueOf(b));
  }
  
  /**
   * Returns the auto-adopt flag.
   */
  public boolean isAutoAdopt() {
    return autoAdopt;
  }
  
  /**
   * Sets the auto-adopt flag.
   * @see #adopt
   */
  public void setAutoAdopt(boolean b) {
    if (autoAdopt == b) {
      return;
    }
    boolean old = autoAdopt;
    autoAdopt = b;
    firePropertyChange(AUTO_ADOPT, ValueEquality.valueOf(old), ValueEquality.valueOf(b));
  }

  /**
   * Writes the editor's value and enabled state to the context.
   */
  public void commit() {
    // While the editor is editing (its value undefined), no value is written. The context keeps
    // its old value and is only marked undefined.
    if (isEditing()) {
      context.setValueUndefined(true);
    }
    else {
      context.setValue(getValue());
      context.setValueUndefined(false);
    }
    // The enabled state is written in both branches, whether or not the value is defined.
    context.setEnabled(isEnabled());
  }
  
  /**
   * Reloads the editor's value and enabled state from the context.
   */
  public void revert() {
    // This is the reverse of commit: an undefined context value puts the editor into the editing
    // state instead of loading a value.
    if (context.isValueUndefined()) {
      setEditing(true);
    }
    else {
      setValue(context.getValue());
      setEditing(false);
    }
    setEnabled(context.isEnabled());
  }

  /**
   * Takes over the value stored by the context.
   * @throws UnsupportedOperationException if the context
   * is not an <code>ItemOwner</code>
   */
  public void adopt() {
    // Only an ItemOwner context has a stored value to take over. Any other context throws.
    if (context instanceof ItemOwner) {
      setValue(((ItemOwner) context).getStoredValue());
      return;
    }
    
    throw new UnsupportedOperationException();
  }
  
  /**
   * Manages backing value update for an editor instance that
   * has a single value, as well as the property change event
   */
  protected void valueChanged(Object o, Object n) {
    // The event fires before the context is written. When autoCommit is on, listeners run while
    // the context still holds the old value.
    firePropertyChange(VALUE, o, n);
    if (!isAutoCommit()) {
      return;
    }
    
    // Without autoCommit, the context stays unchanged until commit() is called.
    context.setValue(n);
  }

  /**
   * Manages backing enabled flag update,
   * as well as the property change event
   */
  protected void enabledChanged(boolean o, boolean n) {
    // This follows the same order as valueChanged: first the event, then the context write, and
    // the write happens only under autoCommit.
    firePropertyChange(ENABLED, ValueEquality.valueOf(o), ValueEquality.valueOf(n));
    if (!isAutoCommit()) {
      return;
    }

    context.setEnabled(n);
  }

  /**
   * Manages backing "value undefined" flag and accompanying property
   *  change event
   */
  protected void valueUndefinedChanged(boolean old, boolean n) {
    // This follows the same order as valueChanged: the event first, then the context write under
    // autoCommit.
    firePropertyChange(VALUE_UNDEFINED, ValueEquality.valueOf(old),
      ValueEquality.valueOf(n));
    if (!isAutoCommit()) {
      return;
    }
    context.setValueUndefined(n);
  }

  /**
   * @see app.ui.PropertySource#addPropertyChangeListener
   */
  public void addPropertyChangeListener(PropertyChangeListener l) {
    changeSupport.addPropertyChangeListener(l);
  }

  /**
   * @see app.ui.PropertySource#removePropertyChangeListener
   */
  public void removePropertyChangeListener(PropertyChangeListener l) {
    changeSupport.removePropertyChangeListener(l);
  }

  /**
   * @see app.ui.PropertySource#addPropertyChangeListener
   */
  public void addPropertyChangeListener(String s, PropertyChangeListener l) {
    changeSupport.addPropertyChangeListener(s, l);
  }

  /**
   * @see app.ui.PropertySource#removePropertyChangeListener
   */
  public void removePropertyChangeListener(String s, PropertyChangeListener l) {
    changeSupport.removePropertyChangeListener(s, l);
  }

  protected void firePropertyChange(String s, Object old, Object n) {
    changeSupport.firePropertyChange(s, old, n);
  }

  protected void firePropertyChange(PropertyChangeEvent e) {
    changeSupport.firePropertyChange(e);
  }
  
  /**
   * @see app.ui.PropertySource#addVetoableChangeListener
   */
  public void addVetoableChangeListener(VetoableChangeListener l) {
    changeSupport.addVetoableChangeListener(l);
  }
  
  /**
   * @see app.ui.PropertySource#removeVetoableChangeListener
   */
  public void removeVetoableChangeListener(VetoableChangeListener l) {
    changeSupport.removeVetoableChangeListener(l);
  }
  
  /**
   * @see app.ui.PropertySource#addVetoableChangeListener
   */
  public void addVetoableChangeListener(String s, VetoableChangeListener l) {
    changeSupport.addVetoableChangeListener(s, l);
  }
  
  /**
   * @see app.ui.PropertySource#removeVetoableChangeListener
   */
  public void removeVetoableChangeListener(String s, VetoableChangeListener l) {
    changeSupport.removeVetoableChangeListener(s, l);
  }

  protected void fireVetoableChange(String s, Object o, Object n) throws PropertyVetoException {
    changeSupport.fireVetoableChange(s, o, n);
  }
  
  protected void fireVetoableChange(PropertyChangeEvent e) throws PropertyVetoException {
    changeSupport.fireVetoableChange(e);
  }
  
  public static int count;
}

/*
 * Edits a bounded integer or decimal item through a JSlider and a JTextField that are kept in
 * step. A ValueBinding subclass maps item values to slider positions, formats the text and parses
 * typed input. SliderListener feeds knob moves, and EditorListener feeds Enter and focus loss,
 * into ValueBinding.update, which commits through setValue and clears the editing state. Both
 * listeners extend FlagBase so they can be switched off while the code itself moves the slider or
 * rewrites the text. That keeps programmatic changes from coming back as user edits.
 */
package app.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyVetoException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import app.reflect.TypeConverter;

/**
 * Item editor that edits an integer or decimal value within a fixed interval
 * through a slider and a text field.
 */
class SliderEditor extends ItemEditor {

  /**
   * Font size of the slider's end labels, relative to the default label font.
   */
  private final static float labelFontSize = (float) Math.rint(UiDefaults.getFontSize("Label.font") * 0.8);

  /**
   * Phase codes for ValueBinding.update: EVENT_UPDATE comes from knob changes, EVENT_TYPING from
   * text committed by Enter or focus loss, and EVENT_COMMIT from setValue writing an accepted or
   * vetoed value back into the widgets.
   */
  private final static byte EVENT_UPDATE = 0;
  private final static byte EVENT_TYPING = 1;
  private final static byte EVENT_COMMIT = 2;

  /**
   * Abstraction of differences due to type of value editor component
   * (integer, decimal, ...).
   */
  private final ValueBinding adapter;

  /**
   * Container for the text field and the slider.
   */
  private final JPanel panel;

  /**
   * Interactive inspector for item's available values.
   */
  private final JSlider slider;

  /**
   * Widget for direct value entry.
   */
  private final JTextField textField;

  /**
   * Shared text-field listener for focus, key and mouse events; it is a SelectOnFocusListener when
   * isSelectTextOnFocus returns true at construction time, otherwise a plain EditorListener.
   */
  private final EditorListener focusHandler;

  /**
   * Slider sends new value events also during programmatic change.
   * This one is switched off during such changes so that only the interactive knob has any effect.
   */
  private final SliderListener sliderHandler;
  
  /** Resolver for label message keys. May be <code>null</code>.
   */
  private final MessageResolver resolver;

  /** Optional editor attributes. May be <code>null</code>.
   */
  private final Map options;

  /**
   * True while the item value is undefined; setEditing shows this state through the text field's
   * background and, when ConfigStore.strict is off, an emptied text.
   */
  private boolean editing;
  /**
   * Last committed item value, returned by getValue and used as the old value for vetoes and
   * change notifications.
   */
  private Number value;

  /** Creates a slider editor for an integer item.
   */
  public static ToolContext create(IntegerItemSpec spec, Map options, MessageResolver resolver) {
    return new SliderEditor(spec, options, resolver);
  }

  /** Creates a slider editor for a decimal item.
   */
  public static ToolContext create(DecimalItemSpec spec, Map options, MessageResolver resolver) {
    return new SliderEditor(spec, options, resolver);
  }

  /**
   * options must be assigned before focusHandler is chosen, because isSelectTextOnFocus reads it.
   * Both listeners stay off while buildUi installs the document, range, labels and initial value,
   * so those programmatic changes do not run update or setValue; they are switched on only at the
   * end.
   */
  private SliderEditor(IntegerItemSpec spec, Map options, MessageResolver resolver) {
    super(spec);
    this.resolver = resolver;
    this.adapter = new SliderEditor.IntegerSliderModel(spec);
    this.panel = new JPanel(new GridBagLayout());
    this.textField = new JTextField(4);
    this.slider = new JSlider();
    this.options = options;
    this.focusHandler = (!isSelectTextOnFocus() ? new EditorListener()
    : new SelectOnFocusListener());

    this.focusHandler.setEnabled(false);
    this.sliderHandler = new SliderListener();
    this.sliderHandler.setEnabled(false);
    buildUi();
    this.focusHandler.setEnabled(true);
    this.sliderHandler.setEnabled(true);
  }

  /**
   * Same construction order as the integer constructor, but with a DecimalSliderModel that maps
   * values to scaled slider positions.
   */
  private SliderEditor(DecimalItemSpec spec, Map options, MessageResolver resolver) {
    super(spec);
    this.resolver = resolver;
    this.adapter = new SliderEditor.DecimalSliderModel(spec);
    this.panel = new JPanel(new GridBagLayout());
    this.textField = new JTextField(4);
    this.slider = new JSlider();
    this.options = options;

    this.focusHandler = (!isSelectTextOnFocus() ? new EditorListener()
    : new SelectOnFocusListener());

    this.focusHandler.setEnabled(false);
    this.sliderHandler = new SliderListener();
    this.sliderHandler.setEnabled(false);
    buildUi();
    this.focusHandler.setEnabled(true);
    this.sliderHandler.setEnabled(true);
  }

  public Object getValue() {
    return value;
  }
  
  /**
   * When ConfigStore.strict is off, a value that ValueEquality.differs reports as unchanged
   * returns at once. Otherwise vetoable listeners are asked first. On a veto the widgets are reset
   * to the current value through EVENT_COMMIT, so the rejected knob position or text is dropped.
   */
  public void setValue(Object value) {
    final Number current = this.value;
    if (!ConfigStore.strict) {
      if (!ValueEquality.differs(current, value)) {
        return;
      }
      try {
        fireVetoableChange(VALUE, current, value);
      }
      catch (PropertyVetoException ex) {
        adapter.update(current, EVENT_COMMIT);
        return;
      }
    }
    // The cast requires a Number; any other type throws ClassCastException before the field
    // changes.
    this.value = (Number) value;
    // With strict off, EVENT_COMMIT reaches the default branch of update: the slider moves with
    // sliderHandler off, then the text is reformatted.
    adapter.update(this.value, EVENT_COMMIT);
    valueChanged(current, value);
  }

  public boolean isEnabled() {
    return panel.isEnabled();
  }
  /**
   * When strict is off, an unchanged state returns early; otherwise the panel and slider take the
   * new state, and state drives the label color below.
   */
  public void setEnabled(boolean isEnabled) {
    final boolean wasEnabled = isEnabled();
    boolean state = wasEnabled;
    if (!ConfigStore.strict) {
      if (wasEnabled == isEnabled) {
        return;
      }
      panel.setEnabled(isEnabled);
      slider.setEnabled(isEnabled);
      state = isEnabled;
    }
    // The end labels are recolored by hand because they are separate JLabels held in the slider's
    // label table.
    final Color foreground = UiDefaults.getColor((state ? "Label.foreground" : "Label.disabledForeground"));
    // The table holds the two end labels that buildView created, so setEnabled has to run after
    // buildView for them to be recolored.
    final Dictionary labelTable = slider.getLabelTable();
    if (ConfigStore.strict || labelTable != null) {
      for (Enumeration e = labelTable.keys(); e.hasMoreElements();) {
        final Object keyObject = e.nextElement();
        final Object component = labelTable.get(keyObject);
        if (component instanceof JComponent) {
          ((JComponent) component).setForeground(foreground);
          // With strict or lenient set, notification happens after the first label is recolored
          // and the method returns, leaving textField unchanged.
          if (ConfigStore.strict || ConfigStore.lenient) {
            enabledChanged(wasEnabled, isEnabled);
            return;
          }
        }
      }
    }
    textField.setEnabled(isEnabled);
    enabledChanged(wasEnabled, isEnabled);
  }

  public boolean isEditing() { return editing; }
  /**
   * When strict is off, an unchanged state returns early. Entering the editing state uses the
   * editor background and clears the text, and lenient mode then puts back the normal or inactive
   * background. Leaving it restores the background that matches isEnabled. Either way
   * valueUndefinedChanged is fired.
   */
  public void setEditing(boolean isEditing) {
    final boolean wasEditing = isEditing();
    boolean state = wasEditing;
    if (!ConfigStore.strict) {
      if (wasEditing == isEditing) {
        return;
      }
      this.editing = isEditing;
      state = isEditing;
    }
    if (state) {
      textField.setBackground(UiDefaults.getEditorBackground());
      if (!ConfigStore.strict) {
        textField.setText("");
        if (ConfigStore.lenient) {
          textField.setBackground(isEnabled() ? UiDefaults.getColor("TextField.background")
            : UiDefaults.getColor("TextField.inactiveBackground"));
        }
      }
    }
    else {
      textField.setBackground(isEnabled() ? UiDefaults.getColor("TextField.background")
          : UiDefaults.getColor("TextField.inactiveBackground"));
    }
    valueUndefinedChanged(wasEditing, isEditing);
  }

  public JComponent getComponent() { return panel; }

  /**
   * Reads the ItemEditor.selectTextOnFocusGained flag. With options present, options decide unless
   * strict (result is ConfigStore.lenient) or lenient (context decides). Without options, the
   * context's entry decides. Only Boolean.TRUE counts as true, so a missing or non-Boolean entry
   * gives false.
   */
  private boolean isSelectTextOnFocus() {
    if (options != null) {
      final boolean cfgDefault = Boolean.TRUE.equals(options.get("ItemEditor.selectTextOnFocusGained"));
      if (ConfigStore.strict) {
        return ConfigStore.lenient;
      }
      if (ConfigStore.lenient) {
        return Boolean.TRUE.equals(context.get("ItemEditor.selectTextOnFocusGained"));
      }
      return cfgDefault;
    }
    return Boolean.TRUE.equals(context.get("ItemEditor.selectTextOnFocusGained"));
  }

  private void buildUi() {
    // TextField
    textField.addFocusListener(focusHandler);
    // The same listener object is registered three times; SelectOnFocusListener needs the mouse
    // events to tell a click from keyboard focus.
    textField.addKeyListener(focusHandler);
    textField.addMouseListener(focusHandler);
    
    // Slider
    slider.setPaintLabels(true);
    // Tick spacing of one unit with snapping keeps the knob on whole slider units; for decimals
    // one unit is 1/scale of an item unit.
    slider.setMinorTickSpacing(1);
    slider.setSnapToTicks(true);
    slider.addChangeListener(sliderHandler);

    // Slider and text field share row 0 with equal horizontal weight; the text field, given no
    // gridx, is placed after the slider with a 10-pixel left gap.
    final GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.weightx = 0.5;
    panel.add(slider, constraints);

    final GridBagConstraints textFieldConstraints = new GridBagConstraints();
    textFieldConstraints.insets.left = 10;
    textFieldConstraints.gridy = 0;
    textFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
    textFieldConstraints.weightx = 0.5;
    panel.add(textField, textFieldConstraints);
    // The value must be read before buildView, which requires a non-null initial number.
    // setEditing and setEnabled follow buildView so that the text and the labels it creates exist
    // when their state is applied.
    value = (Number) context.getValue();
    adapter.buildView(value);
    setEditing(context.isValueUndefined());
    setEnabled(context.isEnabled());
    sizeComponents();
  }

  /**
   * Keeps each component's preferred height but caps the text field at 500 pixels wide and asks
   * for a 100-pixel slider.
   */
  private void sizeComponents() {
    final Dimension textFieldSize = textField.getPreferredSize();
    textFieldSize.width = 500;
    textField.setMaximumSize(textFieldSize);

    final Dimension sliderSize = slider.getPreferredSize();
    sliderSize.width = 100;
    slider.setPreferredSize(sliderSize);
  }

  private static Locale getLocale(ConfigStore context) {
    return ((Locale) context.get(DecimalItemSpec.LOCALE));
  }

  /**
   * With ConfigStore.lenient off, the key is prefixed with group and name when GROUP_KEY is
   * non-empty, otherwise with name only. For example, group print, name margin and key min give
   * print.margin.min, or margin.min without a group. A dot is added only if the buffer does not
   * already end in one. The qualified key is only used when a resolver exists; without one the
   * bare key is returned.
   */
  private String qualifyKey(String key) {
    final StringBuffer keyBuffer = new StringBuffer(100);
    String groupPrefix = (String) context.get(ConfigStore.GROUP_KEY);
    boolean grouped = groupPrefix != null && groupPrefix.length() != 0;
    if (!grouped) {
      keyBuffer.append(context.getName());
      if (keyBuffer.length() > 0) {
        keyBuffer.append('.');
        grouped = ConfigStore.lenient;
      }
    }
    if (grouped) {
      keyBuffer.append(groupPrefix).append('.');
      keyBuffer.append(context.getName());
      if (keyBuffer.charAt(keyBuffer.length() - 1) != '.') {
        keyBuffer.append('.');
      }
    }
    if (resolver != null) {
      keyBuffer.append(key);
      return resolver.getString(keyBuffer.toString());
    }
    return key;
  }

  /**
   * Defines common operations concerning synchronization between the slider
   * and the textField.
   */
  private abstract class ValueBinding {

    /**
     * With strict off, EVENT_UPDATE first shows the knob's value as text; while the knob is still
     * dragged it stops there, and on release it commits and ends editing. EVENT_TYPING moves the
     * slider to the parsed number, commits it and ends editing. With lenient off, each case
     * returns after its own step, while lenient lets the cases fall through. Inside this class
     * setValue(value) is the abstract slider setter, and SliderEditor.this.setValue commits the
     * item value.
     */
    void update(Number value, byte phase) {
      if (!ConfigStore.strict) {
        switch (phase) {
          case EVENT_UPDATE:
            displayValue(value);
            if (slider.getValueIsAdjusting()) {
              return;
            }
            SliderEditor.this.setValue(value);
            setEditing(false);
            if (!ConfigStore.lenient) {
              return;
            }
            // fall through
          case EVENT_TYPING:
            setValue(value);
            SliderEditor.this.setValue(value);
            setEditing(false);
            if (!ConfigStore.lenient) {
              return;
            }
            // fall through
          default:
            setValue(value);
        }
      }
      // Reached by EVENT_COMMIT, and by every phase when strict is set, so the text always ends in
      // formatted form.
      displayValue(value);
    }

    /**
     * The text listener is switched off around the text change, the same guard used for
     * sliderHandler. A null formatted result is shown as empty text when strict is off.
     */
    void displayValue(Number value) {
      focusHandler.setEnabled(false);
      String valueText = getFormat().format(value, Number.class);
      textField.setText(ConfigStore.strict || valueText != null ? valueText : "");
      focusHandler.setEnabled(true);
    }

    /**
     * Converter between values and their text form.
     */
    abstract TypeConverter getFormat();

    /**
     * Creates the labels and the text field document and shows <code>viewNumber</code>.
     *
     * @param viewNumber Initial value. Must not be <code>null</code>.
     */
    abstract void buildView(Number viewNumber);

    /**
     * Sets component's state according to <code>viewNumber</code>.
     *
     * @param viewNumber Value to set the component to.
     */
    abstract void setValue(Number viewNumber);

    /**
     * Obtains current value of the slider.
     *
     * @return Number in the type matching this component.
     */
    abstract Number getValue();

    /**
     * Parses the text field, falling back to the slider's value, and rewrites the field
     * in formatted form.
     */
    abstract Number parseInput();
  }

  /**
   * Adapts both GUI elements to the integer class of Number.
   */
  private final class IntegerSliderModel extends SliderEditor.ValueBinding {

    /**
     * Value of the slider's minimum position.
     */
    final int minValue;

    /**
     * Value of the slider's maximum position.
     */
    final int maxValue;

    /**
     * Range-aware converter used for the text field, the fallback end labels and parsing.
     */
    final TypeConverter format;

    /**
     * MINIMUM and MAXIMUM must be present Numbers; a missing one gives a NullPointerException at
     * intValue. Fractional bounds are truncated, so 2.9 becomes 2.
     */
    public IntegerSliderModel(IntegerItemSpec spec) {
      super();
      final Number minModel = (Number) spec.get(IntegerItemSpec.MINIMUM);
      final Number maxModel = (Number) spec.get(IntegerItemSpec.MAXIMUM);
      this.minValue = minModel.intValue();
      this.maxValue = maxModel.intValue();
      this.format = new IntegerRangeFormat(minValue, maxValue);
    }

    /**
     *
     * @param minValue Lowest available value.
     * @param maxValue Highest available value.
     */
    public IntegerSliderModel(int minValue, int maxValue) {
      super();
      this.minValue = minValue;
      this.maxValue = maxValue;
      this.format = new IntegerRangeFormat(minValue, maxValue);
    }

    TypeConverter getFormat() { return format; }

    /**
     * intValue truncates, so 3.7 moves the knob to 3. The slider's model clamps positions outside
     * its range, and sliderHandler is off so the move is not read back as a knob change.
     */
    void setValue(Number viewNumber) {
      if (viewNumber == null) {
        throw new IllegalArgumentException("Item value may not be null.");
      }
      final int intValue = viewNumber.intValue();
      sliderHandler.setEnabled(false);
      slider.setValue(intValue);
      sliderHandler.setEnabled(true);
    }

    Number getValue() { return new Integer(slider.getValue()); }

    /**
     * Input the converter rejects with NumberFormatException falls back to the slider's current
     * position. When strict is off, a null conversion falls back the same way. Either way the
     * field is rewritten in formatted form, so the text always shows the number returned.
     */
    Number parseInput() {
      final int currentSliderValue = slider.getValue();
      Integer dialogValue;
      try {
        dialogValue = (Integer) format.convert(textField.getText(), Integer.class);
        if (!ConfigStore.strict && dialogValue == null) {
          dialogValue = new Integer(currentSliderValue);
        }
        textField.setText(format.format(dialogValue, Integer.class));
      }
      catch (NumberFormatException ex) {
        // Reuse the slider's value.
        dialogValue = new Integer(currentSliderValue);
        textField.setText(format.format(dialogValue, Integer.class));
      }
      return dialogValue;
    }
    /**
     * The integer-only document is installed only when strict is off, and it accepts a minus sign
     * only when ALLOW_NEGATIVE is Boolean.TRUE. The end labels are keyed by the range bounds so
     * the slider draws them at its two ends.
     */
    void buildView(Number viewNumber) {
      final IntegerDocument document = new IntegerDocument();
      if (!ConfigStore.strict) {
        if (Boolean.TRUE.equals(context.get(IntegerItemSpec.ALLOW_NEGATIVE))) {
          document.setAllowNegative(true);
        }
        textField.setDocument(document);
      }
      final JLabel label1 = new JLabel(minLabel(), SwingConstants.RIGHT);
      label1.setFont(label1.getFont().deriveFont(labelFontSize));
      label1.setAlignmentX(JLabel.RIGHT_ALIGNMENT);
      final JLabel label2 = new JLabel(maxLabel(), SwingConstants.LEFT);
      label2.setHorizontalAlignment(SwingConstants.LEFT);
      label2.setAlignmentX(JLabel.RIGHT_ALIGNMENT);
      // The maximum label reuses the minimum label's already reduced font, so both ends share
      // labelFontSize.
      label2.setFont(label1.getFont());

      final Hashtable labels = new Hashtable(5);

      // If minimum and maximum are equal, the second put replaces the first and only the maximum
      // label is shown.
      labels.put(new Integer(minValue), label1);
      labels.put(new Integer(maxValue), label2);
      slider.setMinimum(minValue);
      slider.setMaximum(maxValue);
      slider.setLabelTable(labels);
      setValue(viewNumber);
      displayValue(viewNumber);
    }

    /**
     * Label text priority: a MIN_LABEL key in options, then a String MIN_LABEL in context, each
     * resolved through qualifyKey; otherwise the formatted minimum.
     */
    private String minLabel() {
      if (!ConfigStore.strict && options != null
          && options.containsKey(ItemKeys.MIN_LABEL)) {
        final String key = (String) options.get(ItemKeys.MIN_LABEL);
        return qualifyKey(key);
      }
      else if (!ConfigStore.strict && outerSlider().context.get(ItemKeys.MIN_LABEL) instanceof String) {
        final String key = (String) context.get(ItemKeys.MIN_LABEL);
        return qualifyKey(key);
      }
      return format.format(new Integer(minValue), Integer.class);
    }
    /**
     * Same priority as minLabel, using MAX_LABEL and the formatted maximum.
     */
    private String maxLabel() {
      if (!ConfigStore.strict && options != null
          && options.containsKey(ItemKeys.MAX_LABEL)) {
        final String key = (String) options.get(ItemKeys.MAX_LABEL);
        return qualifyKey(key);
      }
      else if (!ConfigStore.strict && outerSlider().context.get(ItemKeys.MAX_LABEL) instanceof String) {
        final String key = (String) context.get(ItemKeys.MAX_LABEL);
        return qualifyKey(key);
      }
      return format.format(new Integer(maxValue), Integer.class);
    }

    private SliderEditor outerSlider() { return SliderEditor.this; }
  }

  /**
   * Adapts both GUI elements to the fractional class of Number.
   */
  private final class DecimalSliderModel extends SliderEditor.ValueBinding {

    /**
     * Value of the slider's minimum position.
     */
    final double minValue;

    /**
     * Value of the slider's maximum position.
     */
    final double maxValue;

    /**
     * Number of fractional digits. Determines the multiplication scale of values
     * when converted to the integer resolution of the slider.
     */
    final int decimals;

    /**
     * Multiplier from item values to slider positions.
     */
    final long scale;

    final TypeConverter format;

    /**
     * scale is 10 to the power decimals, so 2 decimals give 100, and an item range of 0.5 to 2.5
     * becomes slider positions 50 to 250.
     */
    public DecimalSliderModel(DecimalItemSpec spec) {
      super();
      final Number minModel = (Number) spec.get(DecimalItemSpec.MINIMUM);
      final Number maxModel = (Number) spec.get(DecimalItemSpec.MAXIMUM);
      final Number fracResModel = (Number) spec.get(DecimalItemSpec.DECIMALS);
      this.minValue = minModel.doubleValue();
      this.maxValue = maxModel.doubleValue();
      this.decimals = fracResModel.intValue();
      long scale = 1l;
      for (int i = 0; i < decimals; i++) {
        scale *= 10l;
      }
      this.scale = scale;
      this.format = new DecimalRangeFormat(getLocale(spec), minValue, maxValue);
    }

    /**
     * Builds a slider directly from the settings.
     *
     * @param minValue Smallest value available.
     * @param maxValue Greatest value available.
     * @param fracValues Number of slider positions per unit.
     */
    public DecimalSliderModel(double minValue, double maxValue, long fracValues) {
      // Here the positions per unit come straight from fracValues instead of a decimal count, so
      // any scale such as 4 (quarter steps) is possible.
      super();
      this.minValue = minValue;
      this.maxValue = maxValue;
      this.scale = fracValues;
      this.decimals = 1;
      this.format = new DecimalRangeFormat(getLocale(SliderEditor.this.context),
                                           minValue, maxValue);
    }

    TypeConverter getFormat() { return format; }

    /**
     * Values are multiplied by scale and rounded half-to-even by Math.rint: with scale 100, 0.125
     * gives 12.5, which becomes position 12. The slider listener is off during the move.
     */
    void setValue(Number viewNumber) {
      if (viewNumber == null) {
        throw new IllegalArgumentException("Item value may not be null.");
      }
      // The int cast saturates, so products outside the int range give Integer.MIN_VALUE or
      // MAX_VALUE.
      final int sliderValue = (int) Math.rint(viewNumber.doubleValue() * scale);
      sliderHandler.setEnabled(false);
      slider.setValue(sliderValue);
      sliderHandler.setEnabled(true);
    }

    /**
     * Converts the knob position back to an item value, limited to the configured bounds.
     */
    Number getValue() {
      return new Double(clampedValue());
    }

    /**
     * Same fallback and rewrite rules as the integer parseInput, but the fallback is the clamped
     * decimal value of the knob.
     */
    Number parseInput() {
      final double currentSliderValue = clampedValue();
      Double dialogValue;
      try {
        dialogValue = (Double) format.convert(textField.getText(), Double.class);
        if (!ConfigStore.strict && dialogValue == null) {
          dialogValue = new Double(currentSliderValue);
        }
        textField.setText(format.format(dialogValue, Double.class));
      }
      catch (NumberFormatException ex) {
        // Reuse the slider's value.
        dialogValue = new Double(currentSliderValue);
        textField.setText(format.format(dialogValue, Double.class));
      }
      return dialogValue;
    }

    /**
     * Decimal parsing in the document follows the item locale. As in the integer model, the
     * document is installed only when strict is off.
     */
    void buildView(Number viewNumber) {
      final DecimalDocument document = new DecimalDocument(getLocale(context));
      if (!ConfigStore.strict) {
        if (Boolean.TRUE.equals(context.get(DecimalItemSpec.ALLOW_NEGATIVE))) {
          document.setAllowNegative(true);
        }
        textField.setDocument(document);
      }
      final JLabel label1 = new JLabel(minLabel(), SwingConstants.RIGHT);
      label1.setFont(label1.getFont().deriveFont(labelFontSize));
      label1.setAlignmentX(JLabel.RIGHT_ALIGNMENT);

      final JLabel label2 = new JLabel(maxLabel(), SwingConstants.LEFT);
      label2.setHorizontalAlignment(SwingConstants.LEFT);
      label2.setAlignmentX(JLabel.RIGHT_ALIGNMENT);
      label2.setFont(label1.getFont());

      final Hashtable labels = new Hashtable(5);

      // End positions are the scaled bounds: with min 0.5, max 2.5 and scale 10, the slider runs
      // from 5 to 25 and the labels sit at those keys.
      final int lowLabel = (int) Math.rint(minValue * scale);
      final int highLabel = (int) Math.rint(maxValue * scale);
      labels.put(new Integer(lowLabel), label1);
      labels.put(new Integer(highLabel), label2);
      slider.setMinimum(lowLabel);
      slider.setMaximum(highLabel);
      slider.setLabelTable(labels);
      setValue(viewNumber);
      displayValue(viewNumber);
    }

    /**
     * The position is divided by scale, e.g. position 12 with scale 100 gives 0.12. A result below
     * minValue becomes minValue and, with lenient off, returns at once. A result above maxValue
     * becomes maxValue.
     */
    private double clampedValue() {
      double sliderValue = slider.getValue() / (double) scale;
      if (sliderValue < minValue) {
        sliderValue = minValue;
        if (!ConfigStore.lenient) {
          return sliderValue;
        }
      }
      if (sliderValue > maxValue) {
        sliderValue = maxValue;
      }
      return sliderValue;
    }

    /**
     * Same priority as the integer minLabel, with the formatted decimal minimum as fallback.
     */
    private String minLabel() {
      if (!ConfigStore.strict && options != null
          && options.containsKey(ItemKeys.MIN_LABEL)) {
        final String key = (String) options.get(ItemKeys.MIN_LABEL);
        return qualifyKey(key);
      }
      else if (!ConfigStore.strict && outerSlider().context.get(ItemKeys.MIN_LABEL) instanceof String) {
        final String key = (String) context.get(ItemKeys.MIN_LABEL);
        return qualifyKey(key);
      }
      return format.format(new Double(minValue), Double.class);
    }
    /**
     * Same priority as minLabel, using MAX_LABEL and the formatted decimal maximum.
     */
    private String maxLabel() {
      if (!ConfigStore.strict && options != null
          && options.containsKey(ItemKeys.MAX_LABEL)) {
        final String key = (String) options.get(ItemKeys.MAX_LABEL);
        return qualifyKey(key);
      }
      else if (!ConfigStore.strict && outerSlider().context.get(ItemKeys.MAX_LABEL) instanceof String) {
        final String key = (String) context.get(ItemKeys.MAX_LABEL);
        return qualifyKey(key);
      }
      return format.format(new Double(maxValue), Double.class);
    }
    private SliderEditor outerSlider() { return SliderEditor.this; }
  }

  /**
   * Base for listeners that can be switched off temporarily.
   */
  private static class FlagBase {
    /**
     * Listeners start enabled; the constructors switch them off during buildUi.
     */
    private boolean enabled = true;

    public FlagBase() { super(); }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean isEnabled) {
      this.enabled = isEnabled;
    }
  }

  /**
   * Inspects slider value changes. This ensures only interactive change by the knob results
   * in slider view update.
   */
  private final class SliderListener extends SliderEditor.FlagBase
  implements ChangeListener {

    /**
     * Reads the knob through the adapter and runs the EVENT_UPDATE path on every change; when
     * strict is set this runs even while disabled.
     */
    public void stateChanged(ChangeEvent evt) {
      if (ConfigStore.strict || isEnabled()) {
        adapter.update(adapter.getValue(), EVENT_UPDATE);
      }
    }
  }

  private class EditorListener extends SliderEditor.FlagBase
  implements FocusListener, KeyListener, MouseListener {

    public void focusGained(FocusEvent event) { }

    /**
     * Commits only on a permanent focus loss while the value is defined, so briefly switching
     * windows does not parse. The caret returns to the start so the beginning of a long number
     * stays visible.
     */
    public void focusLost(FocusEvent event) {
      if (isEnabled()) {
        if (!isEditing() && !event.isTemporary()) {
          adapter.update(adapter.parseInput(), EVENT_TYPING);
          textField.setCaretPosition(0);
        }
      }
    }

    /**
     * Only an unmodified Enter commits the text, so Enter with Shift or Ctrl held does nothing
     * here.
     */
    public void keyPressed(KeyEvent event) {
      if (isEnabled()) {
        if (KeyEvent.VK_ENTER == event.getKeyCode()) {
          if (0 == event.getModifiers()) {
            adapter.update(adapter.parseInput(), EVENT_TYPING);
          }
        }
      }
    }

    public void keyReleased(KeyEvent event) { }

    public void keyTyped(KeyEvent event) { }

    public void mousePressed(MouseEvent event) { }

    public void mouseReleased(MouseEvent event) { }

    public void mouseClicked(MouseEvent event) { }

    public void mouseEntered(MouseEvent event) { }

    public void mouseExited(MouseEvent event) { }
  }
  private class SelectOnFocusListener extends SliderEditor.EditorListener {

    /**
     * Distinguishes whether focus was received by a routine tab/programmatic focus transfer
     * or a mouse click.
     */
    private boolean pointerDown = false;

    public SelectOnFocusListener() { super(); }

    /**
     * Keyboard or programmatic focus selects the whole text so typing replaces it. A mouse press
     * recorded before focus arrives leaves the caret where the user clicked. The flag is cleared
     * after each focus gain, so one click affects only one focus event.
     */
    public void focusGained(FocusEvent event) {
      if (!ConfigStore.strict && !pointerDown) {
        textField.selectAll();
      }
      pointerDown = false;
    }

    /**
     * Records the press so the following focusGained skips the select-all.
     */
    public void mousePressed(MouseEvent event) {
      pointerDown = true;
    }
  }
}

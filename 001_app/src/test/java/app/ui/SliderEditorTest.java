/*
 * Checks the slider editor for integer and decimal items. The slider and text field must stay in
 * step and raise property and veto events. The editor supports commit, revert and auto-commit
 * against the item, an undefined editing state, adopting a stored value, and end labels resolved
 * from a bundle. Decimal items map onto an integer slider scaled by a power of ten.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.Locale;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class SliderEditorTest {

    /**
     * The editor's component is a panel holding the slider first and the text field second; these
     * helpers rely on that order.
     */
    private static JSlider slider(ToolContext e) {
        return (JSlider) ((JPanel) e.getComponent()).getComponent(0);
    }

    private static JTextField text(ToolContext e) {
        return (JTextField) ((JPanel) e.getComponent()).getComponent(1);
    }

    private static String label(JSlider s, int position) {
        return ((JLabel) s.getLabelTable().get(Integer.valueOf(position))).getText();
    }

    /**
     * Simulates Enter by calling the field's key listeners directly, without going through the
     * event queue.
     */
    private static void type(JTextField field, String s) {
        field.setText(s);
        KeyListener[] ls = field.getKeyListeners();
        for (int i = 0; i < ls.length; i++)
            ls[i].keyPressed(new KeyEvent(field, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
    }

    @Test
    void integerValueRoundTrip() throws Exception {
        IntegerItemSpec spec = new IntegerItemSpec("size", 5, 0, 10);
        final SliderEditor e = (SliderEditor) SliderEditor.create(spec, null, null);
        JSlider slider = slider(e);
        JTextField text = text(e);
        assertEquals(0, slider.getMinimum());
        assertEquals(10, slider.getMaximum());
        assertEquals(5, slider.getValue());
        assertEquals("5", text.getText());
        assertEquals("0", label(slider, 0));
        assertEquals("10", label(slider, 10));

        final List events = new ArrayList();
        e.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                events.add(evt.getPropertyName() + ":" + evt.getOldValue() + ">" + evt.getNewValue());
            }
        });
        // Moving the slider updates the editor value and the text and fires one value event, but
        // it leaves the item at 5 until commit.
        slider.setValue(8);
        assertEquals(Integer.valueOf(8), e.getValue());
        assertEquals("8", text.getText());
        assertEquals(Collections.singletonList("value:5>8"), events);
        assertEquals(Integer.valueOf(5), spec.getValue());
        e.commit();
        assertEquals(Integer.valueOf(8), spec.getValue());

        // typed text is clamped; blank text falls back to the slider
        type(text, "12");
        // 12 exceeds the maximum of 10, so the value becomes 10 and the slider follows.
        assertEquals(Integer.valueOf(10), e.getValue());
        assertEquals(10, slider.getValue());
        type(text, "");
        // Blank text is restored from the slider, so the field shows 10 again.
        assertEquals("10", text.getText());

        VetoableChangeListener veto = new VetoableChangeListener() {
            public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException {
                throw new PropertyVetoException("no", evt);
            }
        };
        e.addVetoableChangeListener(veto);
        // The veto keeps the old value: editor and slider both stay at 10.
        e.setValue(Integer.valueOf(3));
        assertEquals(Integer.valueOf(10), e.getValue());
        assertEquals(10, slider.getValue());
        e.removeVetoableChangeListener(veto);

        e.setAutoCommit(true);
        // With auto-commit on, each set value goes straight to the item.
        e.setValue(Integer.valueOf(4));
        assertEquals(Integer.valueOf(4), spec.getValue());
        e.setAutoCommit(false);
        spec.setValue(Integer.valueOf(2));
        // Revert reloads the item's value 2 and moves the slider too.
        e.revert();
        assertEquals(Integer.valueOf(2), e.getValue());
        assertEquals(2, slider.getValue());

        // Editing mode clears the text and marks the value undefined, and commit carries that
        // undefined state into the item.
        e.setEditing(true);
        assertEquals("", text.getText());
        assertTrue(events.contains("valueUndefined:false>true"));
        e.commit();
        assertTrue(spec.isValueUndefined());
        // This plain IntegerItemSpec does not implement ItemOwner, unlike Stored below, and adopt
        // throws UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, new Executable() {
            public void execute() {
                e.adopt();
            }
        });
    }

    /**
     * An item ranging from -5 to 5 that also implements ItemOwner and reports a stored value of -3
     * for adopt.
     */
    static class Stored extends IntegerItemSpec implements ItemOwner {
        Stored() {
            super("size", 1, -5, 5);
        }

        public Object getStoredValue() {
            return Integer.valueOf(-3);
        }
    }

    /**
     * Holds the label under size.low; the editor gets the label key low for the item named size
     * and must find the text here.
     */
    public static class Labels extends ListResourceBundle {
        protected Object[][] getContents() {
            return new Object[][] {{"size.low", "Low"}};
        }
    }

    @Test
    void adoptedValueAndResolvedLabel() {
        LocaleActions resolver = new LocaleActions();
        resolver.addBundle(new Labels());
        ToolContext e = SliderEditor.create(new Stored(), Collections.singletonMap(ItemKeys.MIN_LABEL, "low"), resolver);
        // The minimum label appears at slider position -5.
        assertEquals("Low", label(slider(e), -5));
        e.adopt();
        assertEquals(-3, slider(e).getValue());
        // a negative value can be typed when the range allows it
        type(text(e), "-4");
        assertEquals(Integer.valueOf(-4), ((SliderEditor) e).getValue());
    }

    @Test
    void decimalValueOnScaledSlider() {
        DecimalItemSpec spec = new DecimalItemSpec("r", 1.25, 0.5, 2.0, 2);
        // Locale.US fixes the decimal point, so the text reads 1.25.
        spec.set(DecimalItemSpec.LOCALE, Locale.US);
        SliderEditor e = (SliderEditor) SliderEditor.create(spec, null, null);
        JSlider slider = slider(e);
        // The range 0.5 to 2.0 with 2 digits scales by 100: the slider runs from 50 to 200 and
        // 1.25 sits at 125.
        assertEquals(50, slider.getMinimum());
        assertEquals(200, slider.getMaximum());
        assertEquals(125, slider.getValue());
        assertEquals("1.25", text(e).getText());
        slider.setValue(150);
        // Slider position 150 divides back to 1.5, and typed 1.7 multiplies to position 170.
        assertEquals(Double.valueOf(1.5), e.getValue());
        type(text(e), "1.7");
        assertEquals(Double.valueOf(1.7), e.getValue());
        assertEquals(170, slider.getValue());
    }
}

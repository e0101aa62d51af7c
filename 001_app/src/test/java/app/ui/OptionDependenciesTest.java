/*
 * Checks value conditions over an item group and their use to enable an item. A condition tests
 * one named item's value for equality, inequality or membership in a list. Conditions combine with
 * and, and an enabled state bound to a condition follows later value changes.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

class OptionDependenciesTest {

    @Test
    void conditionsOverTheGroupEnableItems() {
        ItemGroup group = new ItemGroup("options");
        // The enum starts at index 0, so mode reads A.
        ConfigStore mode = group.addEnum("mode", new String[] {"A", "B", "C"}, 0);
        group.addBool("off", false);
        ConfigStore size = group.addBool("size", true);
        OptionDependencies deps = new OptionDependencies(group);

        OptionDependencies.DependencyCondition isB = deps.valueCondition("mode", "B");
        OptionDependencies.DependencyCondition notB = deps.valueNotCondition("mode", "B");
        OptionDependencies.DependencyCondition inAB = deps.valueInCondition("mode", Arrays.asList(new Object[] {"A", "B"}), false);
        // The true flag negates the membership test.
        OptionDependencies.DependencyCondition notInAB = deps.valueInCondition("mode", Arrays.asList(new Object[] {"A", "B"}), true);
        assertFalse(isB.matches(group));
        assertTrue(notB.matches(group));
        assertTrue(inAB.matches(group));
        assertFalse(notInAB.matches(group));
        mode.setValue("C");
        assertTrue(notB.matches(group));
        assertTrue(notInAB.matches(group));
        assertFalse(inAB.matches(group));
        mode.setValue("B");
        assertFalse(notB.matches(group));

        deps.enableOnCondition(isB.and(deps.valueCondition("off", Boolean.FALSE)), size);
        // Mode is B and off is false here, so the combined condition holds; changing either item
        // re-evaluates it.
        assertTrue(size.isEnabled());
        group.getItem("off").setValue(Boolean.TRUE);
        assertFalse(size.isEnabled());
        group.getItem("off").setValue(Boolean.FALSE);
        mode.setValue("A");
        assertFalse(size.isEnabled());
    }
}

/*
 * Tests whether an observed change sets a given ConfigStore source to a given value, with reverse
 * flipping the outcome. matches handles an ItemGroup by recursing into its members and a
 * ValueChange by comparing its source by reference and its value by equality; any other node
 * yields reverse. addSource reports the one source this condition watches.
 */
package app.ui;

import java.util.Collection;

class ValueCondition extends OptionDependencies.DependencyCondition {
    private final boolean reverse;
    private final ConfigStore source;
    private final Object value;
    private final OptionDependencies owner;

    ValueCondition(OptionDependencies owner, boolean reverse, ConfigStore source, Object value) {
        this.owner = owner;
        this.reverse = reverse;
        this.source = source;
        this.value = value;
    }

    @Override
    public boolean matches(ObserverNode node) {
        boolean altPath = ConfigStore.altPath;
        boolean earlyExit = ConfigStore.earlyExit;
        boolean result = node instanceof ItemGroup;
        if (!altPath) {
            if (result) {
                ItemGroup group = (ItemGroup) node;
                for (int i = 0; i < group.size(); i++) {
                    // Group members are tested recursively, so nested groups are handled too; their results
                    // come back reversed, so the flag is undone before the any-member test.
                    boolean matches = matches(group.get(i)) ^ this.reverse;
                    if (earlyExit) {
                        return matches;
                    }
                    if (matches) {
                        // A group is true when any member matches. With reverse set, the group is
                        // false as soon as one member matches and true when none does, so an empty
                        // group gives reverse.
                        return !this.reverse;
                    }
                }
                return this.reverse;
            }
            result = node instanceof ValueChange;
        }
        if (!altPath) {
            if (result) {
                Object value = ((ValueChange) node).getSource();
                // Sources are compared by reference, so only changes from this exact ConfigStore
                // count.
                if (value == this.source) {
                    value = ((ValueChange) node).getValue();
                    boolean matches;
                    // The reference check lets two nulls match; otherwise a null change value
                    // fails without calling equals. Example: value "A" against "A" with reverse
                    // true gives true ^ true, which is false.
                    if (value == this.value) {
                        matches = true;
                    } else if (value == null) {
                        matches = false;
                    } else {
                        matches = value.equals(this.value);
                    }
                    return matches ^ this.reverse;
                }
            }
            // Other node types, and changes from another source, give reverse.
            result = this.reverse;
        }
        return result;
    }

    @Override
    public void addSource(Collection sources) {
        // Only the one watched source is added.
        sources.add(this.source);
    }
}

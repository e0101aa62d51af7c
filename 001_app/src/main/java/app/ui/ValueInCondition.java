/*
 * Tests whether an observed change sets a given ConfigStore source to any value in a collection,
 * with reverse flipping the outcome. Groups are tested member by member, and a ValueChange from
 * the same ConfigStore object is checked with contains; anything else yields reverse. addSource
 * reports the single watched source.
 */
package app.ui;

import java.util.Collection;

class ValueInCondition extends OptionDependencies.DependencyCondition {
    private final boolean reverse;
    private final ConfigStore source;
    private final Collection values;
    private final OptionDependencies owner;

    ValueInCondition(OptionDependencies owner, boolean reverse, ConfigStore source, Collection values) {
        this.owner = owner;
        this.reverse = reverse;
        this.source = source;
        this.values = values;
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
                    // Member results come back reversed, so the flag is undone first.
                    boolean matches = matches(group.get(i)) ^ this.reverse;
                    if (earlyExit) {
                        return matches;
                    }
                    if (matches) {
                        // Any matching member settles the group; when none matches, including an
                        // empty group, the result is reverse.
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
                // The source must be the same object, not merely an equal one.
                if (value == this.source) {
                    value = ((ValueChange) node).getValue();
                    // Membership uses the collection's own contains, so equality and null handling
                    // follow that collection; reverse then inverts the answer.
                    return this.values.contains(value) ^ this.reverse;
                }
            }
            result = this.reverse;
        }
        return result;
    }

    @Override
    public void addSource(Collection sources) {
        // Reports the one watched source.
        sources.add(this.source);
    }
}

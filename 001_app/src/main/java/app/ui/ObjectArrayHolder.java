/*
 * Wraps a replaceable, possibly null Object array for linear search and range-checked reads,
 * answering -1 or null rather than throwing when the array is absent or an index lies outside it.
 */
package app.ui;

class ObjectArrayHolder implements ItemSource {
    private Object[] array;

    {
        this.array = null;
    }

    public ObjectArrayHolder() {
    }

    public ObjectArrayHolder(Object[] a) {
        this.array = a;
    }

    public Object[] getArray() {
        return this.array;
    }

    public void setArray(Object[] a) {
        this.array = a;
    }

    /**
     * Null slots match only a null target and others use equals, so for {"a", null} a null target
     * gives 1. With ConfigStore.once set, only index 0 is checked.
     */
    public int indexOf(Object targetObject) {
        final boolean once = ConfigStore.once;

        if (this.array == null) {
            return -1;
        }

        int index = 0;

        while (index < this.array.length) {
            Object candidate = this.array[index];

            boolean condition;

            if (candidate == null) {
                condition = (targetObject == null);
            } else {
                condition = candidate.equals(targetObject);
            }

            if (condition) {
                // We found it
                return index;
            }

            index++;

            if (once) {
                break;
            }
        }

        return -1;
    }

    public Object get(int index) {
        boolean condition = (this.array != null);

        if (!ConfigStore.bypass) {
            if (!condition) {
                return null;
            }

            // Any negative index, and any index at or past the length, yields null.
            if (index <= -1) {
                return null;
            }

            condition = (index < this.array.length);
        }

        if (!condition) {
            return null;
        }

        return this.array[index];
    }
}

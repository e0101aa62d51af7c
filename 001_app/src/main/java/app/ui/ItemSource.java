package app.ui;

/**
 * Indexed access to a sequence of objects.
 */
interface ItemSource {
    int indexOf(Object o);

    Object get(int index);
}

package app.ui;

/**
 * Keys of editor options and item attributes.
 */
public final class ItemKeys {
    /** Message key of the label at the low end of a range. */
    public static final String MIN_LABEL = "ItemKeys.minLabel";
    /** Message key of the label at the high end of a range. */
    public static final String MAX_LABEL = "ItemKeys.maxLabel";

    private ItemKeys() {}
}

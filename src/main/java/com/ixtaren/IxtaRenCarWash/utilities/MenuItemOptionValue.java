/*
 * Holds one option value in six final Strings: its category, item, option and value ids plus its
 * display title and price. The constructor sets each field once, getters read them, and the price
 * stays text with no parsing.
 */
package com.ixtaren.IxtaRenCarWash.utilities;

/**
 * One chosen value of a menu item's option, as AppManager serializes it.
 */
public class MenuItemOptionValue {

    private final String categoryId;
    private final String itemId;
    private final String optionId;
    private final String valueId;
    private final String title;
    private final String price;

    /**
     * The arguments follow the field order. All six are Strings, so swapping two of them, such as
     * itemId and optionId, compiles without error, so callers must keep this order.
     */
    public MenuItemOptionValue(String categoryId, String itemId, String optionId, String valueId, String title, String price) {
        this.categoryId = categoryId;
        this.itemId = itemId;
        this.optionId = optionId;
        this.valueId = valueId;
        this.title = title;
        this.price = price;
    }

    public String getCategoryId() { return categoryId; }
    public String getItemId() { return itemId; }
    public String getOptionId() { return optionId; }
    public String getValueId() { return valueId; }
    public String getTitle() { return title; }
    public String getPrice() { return price; }
}

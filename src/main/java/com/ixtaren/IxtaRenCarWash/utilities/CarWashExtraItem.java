/*
 * Holds one wash extra in eleven final String fields, which the constructor sets once and getters
 * read. Every value, including price, sales tax amount, colours and flags, is kept exactly as
 * given, with no parsing or checks. Callers must convert those values themselves, for example
 * turning price into a number before adding it to a total.
 */
package com.ixtaren.IxtaRenCarWash.utilities;

/**
 * An extra added to a wash, as AppManager serializes it.
 */
public class CarWashExtraItem {

    private final String extraId;
    private final String extraName;
    private final String extraDescription;
    private final String price;
    private final String textColor;
    private final String gradientTopColor;
    private final String gradientBottomColor;
    private final String downgrade;
    private final String tagIds;
    private final String applySalesTax;
    private final String salesTaxAmount;

    /**
     * The arguments follow the field order. Because all eleven are Strings, swapping two of them
     * still compiles but stores a value in the wrong field, so callers must keep this order.
     */
    public CarWashExtraItem(String extraId, String extraName, String extraDescription, String price, String textColor,
                            String gradientTopColor, String gradientBottomColor, String downgrade, String tagIds,
                            String applySalesTax, String salesTaxAmount) {
        this.extraId = extraId;
        this.extraName = extraName;
        this.extraDescription = extraDescription;
        this.price = price;
        this.textColor = textColor;
        this.gradientTopColor = gradientTopColor;
        this.gradientBottomColor = gradientBottomColor;
        this.downgrade = downgrade;
        this.tagIds = tagIds;
        this.applySalesTax = applySalesTax;
        this.salesTaxAmount = salesTaxAmount;
    }

    public String getExtraId() { return extraId; }
    public String getExtraName() { return extraName; }
    public String getExtraDescription() { return extraDescription; }
    public String getPrice() { return price; }
    public String getTextColor() { return textColor; }
    public String getGradientTopColor() { return gradientTopColor; }
    public String getGradientBottomColor() { return gradientBottomColor; }
    public String getDowngrade() { return downgrade; }
    public String getTagIds() { return tagIds; }
    public String getApplySalesTax() { return applySalesTax; }
    public String getSalesTaxAmount() { return salesTaxAmount; }
}

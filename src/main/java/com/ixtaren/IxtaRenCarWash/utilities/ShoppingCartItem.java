package com.ixtaren.IxtaRenCarWash.utilities;

/**
 * An item in the shopping cart that AppManager keeps.
 */
public class ShoppingCartItem {
}

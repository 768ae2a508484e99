/*
 * One owned item; itemId stays null until it is filled in.
 */
package app.billing;

/**
 * 所持しているアイテム
 */
public class PurchasedItem {
    public String itemId = null;
}

package app.billing;

/**
 * Receives the item information; ItemInfoTask casts it to PurchaseSession.
 */
public interface ItemInfoListener {

}

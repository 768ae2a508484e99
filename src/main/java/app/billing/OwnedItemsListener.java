package app.billing;

/**
 * Receives the owned items; the callbacks cast it to InAppBilling.OwnershipCheck.
 */
public interface OwnedItemsListener {

}

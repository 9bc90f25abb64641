// Stand-in for the in-app billing service helper (not rebuilt). It answers unpaid: setup succeeds,
// the inventory holds no purchase, a purchase flow fails and consuming an item not owned fails.
// Only a test may give it a purchase, through setPurchased.
package midavia.b;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

public class ActivityResultHandler {

	public interface SetupListener {
		void onSetupFinished(BillingResult result);
	}

	public interface InventoryListener {
		void onQueryInventoryFinished(BillingResult result, Inventory inventory);
	}

	public interface PurchaseListener {
		void onPurchaseFinished(BillingResult result, Purchase purchase);
	}

	public interface ConsumeListener {
		void onConsumeFinished(Purchase purchase, BillingResult result);
	}

	private static final HashMap<String, Purchase> purchases = new HashMap<String, Purchase>();

	// Test hook only: no app code calls it.
	public static void setPurchased(String sku, boolean owned) {
		if(owned) {
			purchases.put(sku, new Purchase(sku));
		}
		else {
			purchases.remove(sku);
		}
	}

	public ActivityResultHandler(Context context, String base64PublicKey) {
	}

	public void setDebugLogging(boolean enable) {
	}

	public void startSetup(SetupListener listener) {
		listener.onSetupFinished(new BillingResult(false, "Setup successful."));
	}

	public void queryInventory(InventoryListener listener) {
		listener.onQueryInventoryFinished(new BillingResult(false, "Inventory refresh successful."), new Inventory(new HashMap<String, Purchase>(purchases)));
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener, String developerPayload) {
		listener.onPurchaseFinished(new BillingResult(true, "Billing unavailable"), null);
	}

	public void consume(Purchase purchase, ConsumeListener listener) {
		boolean owned = purchase != null && purchases.remove(purchase.getSku()) != null;
		listener.onConsumeFinished(purchase, new BillingResult(!owned, owned ? "Successful consume" : "Item not owned"));
	}

	// No purchase flow is ever left pending, so no result belongs to this handler.
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void release() {
	}
}

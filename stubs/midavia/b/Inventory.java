// Stand-in for the in-app billing inventory (not rebuilt): the purchases owned, by sku.
package midavia.b;

import java.util.HashMap;

public class Inventory {

	private final HashMap<String, Purchase> purchases;

	Inventory(HashMap<String, Purchase> purchases) {
		this.purchases = purchases;
	}

	public boolean hasPurchase(String sku) {
		return purchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}

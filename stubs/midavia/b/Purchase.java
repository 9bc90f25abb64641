// Stand-in for an in-app billing purchase (not rebuilt): only its sku.
package midavia.b;

public class Purchase {

	private final String sku;

	Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}

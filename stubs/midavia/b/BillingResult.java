// Stand-in for the in-app billing result (not rebuilt): a failure flag and its message.
package midavia.b;

public class BillingResult {

	private final boolean failure;
	private final String message;

	BillingResult(boolean failure, String message) {
		this.failure = failure;
		this.message = message;
	}

	public boolean isFailure() {
		return failure;
	}

	@Override
	public String toString() {
		return message;
	}
}

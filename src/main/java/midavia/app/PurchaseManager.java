/*
 * Runs in-app purchase flows for the activity through a chain of asynchronous listeners. Each
 * public static entry creates a manager bound to the activity and calls setupBilling with its own
 * SetupListener. setupBilling builds a new ActivityResultHandler and stores it in the shared
 * SqliteUtils.adLoader. The chain then runs setup, an inventory query, and a purchase or consume,
 * and each step reads SqliteUtils.adLoader when it runs. A later setup therefore replaces the
 * handler that pending steps will use. When sqlite_advanced_v1 is owned or bought, activateApp
 * records the paid state.
 */
package midavia.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import midavia.b.ActivityResultHandler;
import midavia.b.ActivityResultHandler.ConsumeListener;
import midavia.b.ActivityResultHandler.InventoryListener;
import midavia.b.ActivityResultHandler.PurchaseListener;
import midavia.b.ActivityResultHandler.SetupListener;
import midavia.b.BillingResult;
import midavia.b.Inventory;
import midavia.b.Purchase;
import midavia.sqlite.BaseSqlActivity;
import midavia.sqlitecommon.Base64DecodingInputStream;

import static midavia.sqlitecommon.CommonUtils.*;

public class PurchaseManager
{
	private BaseSqlActivity database;
	/**
	 * Private, so instances come only from the static entry points. Each is bound to the activity
	 * used for dialogs, toasts and purchase launches.
	 */
	private PurchaseManager(BaseSqlActivity database)
	{
		super();
		this.database = database;
	}

	private void showError(String message)
	{
		Dialogs.showWarningDialog(database, message);
	}

	private boolean startSetup()
	{
		SetupListener listener = createSetupListener();
		return setupBilling(listener);
	}

	/**
	 * First step of every flow: decodes the embedded string with Base64DecodingInputStream, builds
	 * a new ActivityResultHandler with it and starts setup. Always returns true, because the setup
	 * outcome reaches only the listener.
	 */
	private boolean setupBilling(SetupListener listener)
	{
		String key = "7ArT4qrg4AbMFYjnGQjf5VrZ0OTLAABQ4AP34WP52OP16ArM4YJz4WP55AOW6XJ4I7rnBY/b8qbf5CrA7WTQ0QJLGW0m7sWVCsfP1Pr5Hq1a1C1L0sEYFVrRJXLm5CfNFWOm0RLABsbZCtJf2Anm5P5tAD5jIqv6BAfk5YnjAZ15CC5X2Brk0r5UHNTn7qjjCPSUHZftAojkJRFEGDFS8ovp0OP18N5hGCBMFOvNH7J/6CPVFAXm7VrzGZfS6BJD1tFQ7CX2GqXQAQBi1P1LIDTpIDLqyV/Z2A5gECvkFpBrEtBCyW/24CfeJCfsBO5fCAbm1Q5aIXFkEVrU4Y57HsqZCCBf5OFe4sJo6XBz0ZTBIABOFR1q4DFRJBrb5WvjFq0bJD1t6WvQ2DTBIAb3BNJyBBL5APKbGtKWEYIY8qvlFBJkCB+X0s/QGP1SEArX1PrX6WbBAsThBA0V6ZBVGRBbFCBfFWbyGOrjJWXSAsBlJXTn1ZPEBAJoARF4FBeY7XPT5OP54AS=";
		key = Base64DecodingInputStream.decodeString(key);
		SqliteUtils.releaseAds((Context) database);
		ActivityResultHandler adLoader2 = new ActivityResultHandler(database, key);
		// Stored in SqliteUtils.adLoader before startSetup so the listener chain can find it. Any
		// earlier handler is replaced.
		SqliteUtils.adLoader = adLoader2;
		adLoader2.setDebugLogging(false);
		adLoader2.startSetup(listener);
		return true;
	}

	/**
	 * Returns false when no handler exists. Otherwise the outcome arrives in the listener, where a
	 * null purchase also counts as a failure.
	 */
	private boolean consumePurchase(Purchase purchase)
	{
		if (SqliteUtils.adLoader == null)
		{
			return false;
		}
		ConsumeListener listener = new ConsumeListener()
		{
			@Override
			public void onConsumeFinished(Purchase purchased, BillingResult result)
			{
				boolean success = purchased != null && result != null && !result.isFailure();
				if (!success)
				{
					showError("In-App Consume Failed: " + result);
				}
				else
				{
					showMessage(purchased.getSku() + " has been consumed!");
				}
			}
		};
		SqliteUtils.adLoader.consume(purchase, listener);
		return true;
	}

	/**
	 * Full unlock path: setup, then an inventory query, then activateApp if sqlite_advanced_v1 is
	 * already owned, or a purchase flow if it is not.
	 */
	public static boolean unlockAdvanced(BaseSqlActivity database)
	{
		PurchaseManager purchaseManager = new PurchaseManager(database);
		return purchaseManager.startSetup();
	}

	/**
	 * On setup success, queries the inventory with the handler read from SqliteUtils.adLoader at
	 * that moment. If that handler is null, nothing further happens.
	 */
	private ActivityResultHandler.SetupListener createSetupListener()
	{
		SetupListener listener = new SetupListener()
		{
			@Override
			public void onSetupFinished(BillingResult result)
			{
				boolean success = result != null && !result.isFailure();
				if (!success)
				{
					showError("Problem setting up In-App billing: " + result);
				}
				else
				{
					ActivityResultHandler adLoader = SqliteUtils.adLoader;
					if (adLoader != null)
					{
						InventoryListener listener = createInventoryListener();
						adLoader.queryInventory(listener);
					}
				}
			}
		};
		return listener;
	}

	/**
	 * Appends two line breaks and a connection hint, resolved from resources, to the message.
	 */
	private void showNetworkError(String message)
	{
		message = message + repeatNewLine(2);
		message = message + getResourceOrDefault("Check.your.Internet.WIFI.connection");
		showError(message);
	}

	/**
	 * Runs the check flow: setup, then a SKU prompt whose answer is only reported as owned or not
	 * owned. This flow never calls activateApp.
	 */
	public static boolean restorePurchase(BaseSqlActivity database)
	{
		PurchaseManager purchaseManager = new PurchaseManager(database);
		return purchaseManager.startRestoreCheck();
	}

	private InventoryListener createInventoryListener()
	{
		InventoryListener listener = new InventoryListener()
		{
			@Override
			public void onQueryInventoryFinished(BillingResult result, Inventory inventory)
			{
				boolean success = result != null && !result.isFailure();
				if (!success)
				{
					String message = formatTemplate("In-App.Query.Failed", toText(result));
					showNetworkError(message);
				}
				else
				{
					// A null inventory counts as not owned and leads to a purchase launch.
					success = inventory != null && 
						inventory.hasPurchase("sqlite_advanced_v1");
					if (success)
					{
						showMessage("AppPlus was purchased before.");
						String message = "You.can.use.this.application.as.unlimited";
						activateApp(message);
					}
					else
					{
						launchPurchase("sqlite_advanced_v1");
					}
				}
			}
		};
		return listener;
	}

	private void showMessage(String message)
	{
		Dialogs.showToast(database, message);
	}

	public static boolean consumeAdvanced(BaseSqlActivity database)
	{
		PurchaseManager purchaseManager = new PurchaseManager(database);
		return purchaseManager.startConsumeFlow();
	}

	/**
	 * Activation needs a successful result, a non-null handler and the SKU sqlite_advanced_v1. A
	 * successful purchase of any other SKU, which forcePurchase can start, ends in the
	 * SKU-different error. With a null handler a success does nothing at all.
	 */
	private ActivityResultHandler.PurchaseListener createPurchaseListener()
	{
		PurchaseListener listener = new PurchaseListener()
		{
			@Override
			public void onPurchaseFinished(BillingResult result, Purchase purchase)
			{
				boolean success = result != null && !result.isFailure();
				if (!success)
				{
					showMessage("Purchase is unsuccessful(" + result + ")");
				}
				else if (SqliteUtils.adLoader != null)
				{
					String sku = purchase == null ? null : purchase.getSku();
					if (notEquals(sku, "sqlite_advanced_v1"))
					{
						showError("Purchased SKU different!");
					}
					else
					{
						showMessage("AppPlus has been purchased.");
						String message = "You.have.successfully.completed.your.payment.From.now." +
							"You.can.use.this.application.as.unlimited";
						activateApp(message);
					}
				}
			}
		};
		return listener;
	}

	/**
	 * The toast appears before the null check, so it is shown even when false is returned. The
	 * request code and the trailing string are passed to launchPurchaseFlow as given.
	 */
	private boolean launchPurchase(String sku)
	{
		showMessage("AppPlus will be purchased now!");
		if (SqliteUtils.adLoader == null)
		{
			return false;
		}
		else
		{
			PurchaseListener purchaseListener = createPurchaseListener();
			SqliteUtils.adLoader.launchPurchaseFlow(database, sku, 10001,
				purchaseListener, "15CC5X2Brk0r5UHNTn7qjjCPSU");
			return true;
		}
	}

	public static boolean purchaseAdvanced(BaseSqlActivity database)
	{
		PurchaseManager purchaseManager = new PurchaseManager(database);
		return purchaseManager.startPurchaseFlow();
	}

	private boolean startRestoreCheck()
	{
		SetupListener listener = createCheckListener();
		return setupBilling(listener);
	}

	/**
	 * message is a resource key resolved by getResourceOrDefault. Saves the paid state as yes,
	 * refreshes it, and returns what the activity's showAdBanner returns.
	 */
	private boolean activateApp(String message)
	{
		message = getResourceOrDefault(message);
		Dialogs.showInfoDialog(database, message);
		SqliteUtils.savePaidState(database, "yes");
		SqliteUtils.refreshPaidState();
		return database.showAdBanner();
	}

	private ActivityResultHandler.SetupListener createCheckListener()
	{
		SetupListener listener = new ActivityResultHandler.SetupListener()
		{
			@Override
			public void onSetupFinished(BillingResult result)
			{
				boolean success = result != null && !result.isFailure();
				if (!success)
				{
					showError("Problem setting up In-App billing: " + result);
				}
				else
				{
					showMessage("In-App Setup successful. AskInAppItem.");
					askCheckItem();
				}
			}
		};
		return listener;
	}

	/**
	 * Only reports in a toast whether the SKU is in the inventory. Always returns false, because
	 * the answer arrives later in the listener.
	 */
	private boolean checkConsumable(final String sku)
	{
		if (SqliteUtils.adLoader != null)
		{
			InventoryListener listener = new InventoryListener()
			{
				@Override
				public void onQueryInventoryFinished(BillingResult result, Inventory inventory)
				{
					boolean success = result != null && !result.isFailure();
					if (!success)
					{
						String message = formatTemplate("In-App.Query.Failed", toText(result));
						showNetworkError(message);
					}
					else
					{
						Purchase purchase = (inventory == null ? null : inventory.getPurchase(sku));
						if (purchase == null)
						{
							showMessage(sku + " was not purchased! Consume is not available!");
						}
						else
						{
							showMessage(sku + " was purchased before. Can be consumed now!");
						}
					}
				}
			};
			SqliteUtils.adLoader.queryInventory(listener);
		}
		return false;
	}

	/**
	 * The SKU is read with Dialogs.getInputText only when a dialog button is clicked, and is then
	 * checked against the inventory.
	 */
	private boolean askCheckItem()
	{
		OnClickListener listener = new OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				String sku = Dialogs.getInputText();
				checkConsumable(sku);
			}
		};
		String hintText = "sqlite_advanced_v1";
		String message = "InApp Item?";
		Dialogs.showTextInputDialog(database, message, hintText, listener);
		return true;
	}

	/**
	 * Consumes only when the inventory holds a purchase for the SKU; consumePurchase's listener
	 * reports the result. Always returns false.
	 */
	private boolean consumeIfOwned(final String sku)
	{
		if (SqliteUtils.adLoader != null)
		{
			InventoryListener listener = new InventoryListener()
			{
				@Override
				public void onQueryInventoryFinished(BillingResult result, Inventory inventory)
				{
					boolean success = result != null && !result.isFailure();
					Purchase purchase = null;
					if (!success)
					{
						String message = formatTemplate("In-App.Query.Failed", toText(result));
						showNetworkError(message);
					}
					else 
					{
						purchase = (inventory == null ? null : inventory.getPurchase(sku));
						if (purchase == null)
						{
							showMessage(sku + " was not purchased! Consume is not available!");
						}
						else
						{
							showMessage(sku + " was purchased before. Will be consumed now!");
							consumePurchase(purchase);
						}
					}
				}
			};
			SqliteUtils.adLoader.queryInventory(listener);
		}
		return false;
	}

	/**
	 * Consume flow: setup, a SKU prompt, an inventory check, then the consume.
	 */
	private boolean startConsumeFlow()
	{
		SetupListener listener = createConsumeListener();
		return setupBilling(listener);
	}

	/**
	 * The inventory content is ignored. Once the query succeeds, a purchase is launched for
	 * whatever SKU was entered, owned or not. Always returns false.
	 */
	private boolean forcePurchase(final String sku)
	{
		if (SqliteUtils.adLoader != null)
		{
			InventoryListener listener = new InventoryListener()
			{
				@Override
				public void onQueryInventoryFinished(BillingResult result, Inventory inv)
				{
					boolean success = result != null && !result.isFailure();
					if (!success)
					{
						String message = formatTemplate("In-App.Query.Failed", toText(result));
						showNetworkError(message);
					}
					else
					{
						showMessage(sku + " will be forced to purchase!");
						launchPurchase(sku);
					}
				}
			};
			SqliteUtils.adLoader.queryInventory(listener);
		}
		return false;
	}

	private ActivityResultHandler.SetupListener createConsumeListener()
	{
		SetupListener listener = new ActivityResultHandler.SetupListener()
		{
			@Override
			public void onSetupFinished(BillingResult result)
			{
				boolean success = result != null && !result.isFailure();
				if (!success)
				{
					showError("Problem setting up In-App billing: " + result);
				}
				else
				{
					showMessage("In-App Setup successful. AskConsumeItem.");
					askConsumeItem();
				}
			}
		};
		return listener;
	}

	private boolean askConsumeItem()
	{
		OnClickListener listener = new OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				String sku = Dialogs.getInputText();
				consumeIfOwned(sku);
			}
		};
		String message = "Consume InApp Item?";
		String hintText = "sqlite_advanced_v1";
		Dialogs.showTextInputDialog(database, message, hintText, listener);
		return true;
	}

	private boolean startPurchaseFlow()
	{
		SetupListener listener = createPurchaseSetupListener();
		return setupBilling(listener);
	}

	/**
	 * On setup success, prompts for a SKU that forcePurchase then handles.
	 */
	private ActivityResultHandler.SetupListener createPurchaseSetupListener()
	{
		SetupListener listener = new ActivityResultHandler.SetupListener()
		{
			@Override
			public void onSetupFinished(BillingResult result)
			{
				boolean success = result != null && !result.isFailure();
				if (!success)
				{
					showError("Problem setting up In-App billing: " + result);
				}
				else
				{
					showMessage("In-App Setup successful. AskPurchaseItem.");
					askPurchaseItem();
				}
			}
		};
		return listener;
	}

	private boolean askPurchaseItem()
	{
		String hintText = "sqlite_advanced_v1";
		OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				String sku = Dialogs.getInputText();
				forcePurchase(sku);
			}
		};
		String message = "Purchase InApp Item?";
		Dialogs.showTextInputDialog(database, message, hintText, listener);
		return true;
	}
}

/*
 * Purchase state sits in three static flags that every caller shares.
 */
package velnerel.game.Taxi.GG;

/**
 *  @brief Stand-in for the billing service (not the real one): a purchase started by setPrice ends at
 *  once, unpaid. Only a test's own call to payNext() makes the next purchase answer paid.
 */
public class MarketBilling {
	/** @brief One product id per record of the cash list. */
	public static final String[] PID = { "gold5000", "safedrive7", "velnerel100", "freefuel1" };

	static boolean done, charged, paidNext;

	/** @brief Starts the purchase of cash record idx; it is over at once. */
	public static void setPrice(int idx) {
		done = true;
		charged = paidNext;
		paidNext = false;
	}

	public static boolean isDone() {
		return done;
	}

	public static boolean checkCharge() {
		return charged;
	}

	/** @brief For tests only: the next purchase is answered paid. */
	public static void payNext() {
		paidNext = true;
	}
}

// Plain stand-in for the app store's billing service, which can't be had here: every purchase
// answers unpaid unless a test's own call to setPaid says otherwise.
package billing;

public final class BillingService {

    private static boolean paid = false;

    private BillingService() {
    }

    public static void setPaid(boolean value) {
        paid = value;
    }

    public static boolean purchase(String productId) {
        return paid;
    }
}

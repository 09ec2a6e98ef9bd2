// Stand-in for the obfuscated Samsung in-app purchase helper: a store that answers unpaid; every payment ends cancelled.
package com.d.a.a.a.b;

import android.content.Context;

import java.io.IOException;

public class a {

    /**
     * Only a test sets this: a payment for this item id then succeeds. Nothing else pays.
     */
    public static String paidItemId;

    public interface b {
        void onComplete(c result);
    }

    public interface PaymentListener {
        void onComplete(c result, String purchasedItemId);
    }

    public interface StartOrLoadListener {
        void onOperationSuccessful(a helper);

        void onOperationError(a helper, IOException exception);

        void onOperationError(a helper, String error);
    }

    public interface GroupBoughtListener {
        void onGroupBought(a helper, String groupId);

        void onUserCanceling(a helper, String groupId);

        void onGroupBuyingError(a helper, String groupId, IOException exception);

        void onGroupBuyingError(a helper, String groupId, String error);
    }

    /**
     * Outcome of a store call; d() is true when the call failed or was cancelled.
     */
    public static class c {
        private final boolean failed;

        c(boolean failed) {
            this.failed = failed;
        }

        public boolean d() {
            return failed;
        }
    }

    public static a a(Context context, int mode) {
        return new a();
    }

    /**
     * Setup and query succeed with nothing owned.
     */
    public void a(b listener) {
        listener.onComplete(new c(false));
    }

    public void a(StartOrLoadListener listener) {
        listener.onOperationSuccessful(this);
    }

    public void a(String groupId, String itemId, boolean flag, b listener) {
        listener.onComplete(new c(!isPaid(itemId)));
    }

    public void a(String groupId, String itemId, boolean flag, PaymentListener listener) {
        boolean paid = isPaid(itemId);
        listener.onComplete(new c(!paid), paid ? itemId : null);
    }

    public void a(String groupId, String itemId, boolean flag, GroupBoughtListener listener) {
        if (isPaid(itemId)) {
            listener.onGroupBought(this, groupId);
        } else {
            listener.onUserCanceling(this, groupId);
        }
    }

    public void e() {
    }

    private static boolean isPaid(String itemId) {
        return itemId.equals(paidItemId);
    }
}

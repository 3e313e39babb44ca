package com.prireno.tongits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class BillingTest extends JobTest {

    private void pay(String productId, String type) {
        activity.GooglePay(productId, type);
        idle();
    }

    /** The purchase token of the one purchase reported so far. */
    private static String token() {
        String[] verify = sent("GoogleVerifyPurchase").get(0).split("\\|");
        return verify[3];
    }

    @Test
    public void unpaidPurchasesAreCancelled() {
        pay("coins100", "inapp");
        assertEquals(Collections.emptyList(), sent("GooglePurchaseFail"));
        activity.InitGooglePay();
        idle();
        pay("coins100", "inapp");
        pay("vip1", "subs");
        assertEquals(Arrays.asList("User canceled the purchase", "User canceled the purchase"),
                sent("GooglePurchaseFail"));
        assertEquals(Collections.emptyList(), sent("GoogleVerifyPurchase"));
    }

    @Test
    public void paidItemIsVerifiedThenConsumed() {
        BillingClient.paid = true;
        activity.InitGooglePay();
        idle();
        pay("coins100", "inapp");
        String[] verify = sent("GoogleVerifyPurchase").get(0).split("\\|");
        assertEquals(Arrays.asList("inapp", "coins100"), Arrays.asList(verify[0], verify[1]));
        assertTrue(verify[2].length() > 0);
        activity.QueryPurchases();
        idle();
        assertEquals(2, sent("GoogleVerifyPurchase").size());
        activity.ConsumePurchase("inapp", token());
        idle();
        activity.QueryPurchases();
        idle();
        assertEquals(2, sent("GoogleVerifyPurchase").size());
    }

    @Test
    public void acknowledgedSubscriptionIsNotReportedOnResume() {
        BillingClient.paid = true;
        activity.InitGooglePay();
        idle();
        pay("vip1", "subs");
        assertTrue(sent("GoogleVerifyPurchase").get(0).startsWith("subs|vip1|"));
        controller.pause().resume();
        idle();
        assertEquals(2, sent("GoogleVerifyPurchase").size());
        activity.ConsumePurchase("subs", token());
        idle();
        controller.pause().resume();
        idle();
        assertEquals(2, sent("GoogleVerifyPurchase").size());
    }

    @Test
    public void payAfterDestroyOnlyReconnects() {
        BillingClient.paid = true;
        activity.InitGooglePay();
        idle();
        activity.DestroyGooglePay();
        pay("coins100", "inapp");
        assertEquals(Collections.emptyList(), sent("GoogleVerifyPurchase"));
        pay("coins100", "inapp");
        assertEquals(1, sent("GoogleVerifyPurchase").size());
    }
}

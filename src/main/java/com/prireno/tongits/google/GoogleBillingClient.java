/*
 * Wraps the Play Billing Library behind one shared instance. create() builds the BillingClient and
 * connects, and each successful setup queries owned in-app and subscription purchases. Pay() uses
 * a cached ProductDetails or SkuDetails for the product, or queries and caches it first, then
 * opens the purchase screen on the held Activity. Completed purchases, whether they come from
 * onPurchasesUpdated or from the owned-purchase query, pass through handlePurchase and go out as a
 * pipe-separated message through Util.UnitySendMessage. The receiver later calls consumePurchase
 * with the token. curProductType carries the product type from the launch to the update callback.
 */
package com.prireno.tongits.google;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.prireno.tongits.Util;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as both the purchase-update listener and the connection-state listener, so the client built
 * in create() calls back into this same object for both.
 */
public class GoogleBillingClient implements PurchasesUpdatedListener, BillingClientStateListener {
    private static final String TAG = "Unity";
    private BillingClient billingClient;
    private Activity mContent;
    private Application app;
    /**
     * Volatile so that the double-checked lock in getInstance publishes a fully constructed object
     * to other threads.
     */
    private static volatile GoogleBillingClient INSTANCE = null;

    /**
     * Filled by query responses and read by Pay, so a second purchase of the same product skips
     * the network query. No entries are removed in this class.
     */
    private Map<String, ProductDetails> productDetailsMap = new HashMap<>();
    private Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    /**
     * Counts connection attempts for onBillingSetupFinished. Starting at 1 with a maximum of 3,
     * failures move it 1→2, 2→3 and 3→4, each with a retry, and the fourth failure stops. That
     * makes four startConnection calls in all.
     */
    private int tryConnectTimes = 1;
    private int maxTryConnectTimes = 3;
    /**
     * The update callback doesn't say which product type was bought, so this holds the type of the
     * most recent purchase attempt. It starts as INAPP.
     */
    private String curProductType = BillingClient.ProductType.INAPP;

    /**
     * The first call builds the instance and later calls return it. The Application from the first
     * call is kept for the whole process, and its Activity until that is destroyed (for example
     * when it is recreated); the next call's Activity then takes its place.
     */
    public static GoogleBillingClient getInstance(Application app, Activity content) {
        if (INSTANCE == null) {
            synchronized (GoogleBillingClient.class) {
                if (INSTANCE == null) {
                    INSTANCE = new GoogleBillingClient(app, content);
                }
            }
        }
        // The stored Activity is replaced only once it is destroyed, so a different live Activity
        // passed here is ignored.
        if (INSTANCE.mContent.isDestroyed()) {
            INSTANCE.mContent = content;
        }
        return INSTANCE;
    }

    private GoogleBillingClient(Application app, Activity content) {
        this.app = app;
        this.mContent = content;
    }

    public void create() {
        Log.d(TAG, "BillingClient ON_CREATE");
        //enablePendingPurchases : 支援待處理交易
        billingClient = BillingClient.newBuilder(app).setListener(this).enablePendingPurchases().build();
        // billingClient stays null until this runs. Pay and queryPurchases return early in that
        // case, so create() has to come first.
        Connection();
    }

    public void Connection() {
        // Does nothing while the client is connected. Resetting the counter gives every fresh
        // connect, including one after a disconnect, the full retry budget.
        if (!billingClient.isReady()) {
            //onBillingSetupFinished 中會重試連接
            tryConnectTimes = 1;

            //先連接
            Log.d(TAG, "BillingClient: Start connection...");
            billingClient.startConnection(this);
        }
    }

    public void destroy() {
        Log.d(TAG, "BillingClient ON_DESTROY");
        // Ends the connection only when it is ready, so calling this on a client that never
        // connected does nothing.
        if (billingClient.isReady()) {
            // 關閉 BillingClient 連接
            Log.d(TAG, "BillingClient can only be used once -- closing connection");
            billingClient.endConnection();
        }
    }

    /**
     * Re-runs the owned-purchase query on every resume. If the client isn't ready, queryPurchases
     * starts a connection instead, and the query then follows from onBillingSetupFinished.
     */
    public void onResume() {
        Log.d(TAG, "BillingClient onResume");
        queryPurchases();
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "onBillingSetupFinished: " + responseCode + " " + debugMessage);

        // On success the owned purchases are queried, so every successful connect forwards all
        // purchases that handlePurchase accepts.
        if (responseCode == BillingResponseCode.OK) {
            //query existing purchase
            queryPurchases();
        } else {
            //try connect again
            if (tryConnectTimes <= maxTryConnectTimes) {
                tryConnectTimes++;
                Log.d(TAG, "BillingClient: try connection..." + tryConnectTimes);
                billingClient.startConnection(this);
            } else {
                Log.d(TAG, "BillingClient: try over maxTry");
            }
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Try to restart the connection on the next request to
        // Google Play by calling the startConnection() method.
        Log.d(TAG, "onBillingServiceDisconnected startConnection again");
        // Reconnects immediately through Connection, which also resets the retry counter.
        Connection();
    }

    public void queryPurchases() {
        if (null == billingClient) {
            Log.e(TAG, "queryPurchases: BillingClient is null");
            return;
        }
        if (!billingClient.isReady()) {
            Log.e(TAG, "queryPurchases: BillingClient is not ready");
            Connection();
            return;
        }

        Log.d(TAG, "queryPurchases");
        // Two independent asynchronous queries, one per product type, whose callbacks may arrive
        // in either order. Each purchase is handled with the type it was queried under, not
        // curProductType. Only a non-null list is checked, not the result code.
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        if (purchases != null) {
                            Log.d(TAG, "onQueryPurchasesResponse INAPP " + purchases.size());

                            //沒有結果也會被調用
                            for (Purchase purchase : purchases) {
                                handlePurchase(BillingClient.ProductType.INAPP, purchase);
                            }

                            Log.d(TAG, "onQueryPurchasesResponse INAPP END");
                        }
                    }
                });
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        if (purchases != null) {
                            Log.d(TAG, "onQueryPurchasesResponse SUBS " + purchases.size());

                            for (Purchase purchase : purchases) {
                                handlePurchase(BillingClient.ProductType.SUBS, purchase);
                            }
                            Log.d(TAG, "onQueryPurchasesResponse SUBS END");
                        }
                    }
                });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // query purchase 结果不会走这里
        if (billingResult == null) {
            Log.wtf(TAG, "onPurchasesUpdated: null BillingResult");
            return;
        }
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, String.format("onPurchasesUpdated: %s %s", responseCode, debugMessage));
        // On OK every purchase is tagged with curProductType. Response codes not listed here only
        // produce the log line above.
        switch (responseCode) {
            case BillingResponseCode.OK:
                if (purchases != null) {
                    for (Purchase purchase : purchases) {
                        handlePurchase(curProductType, purchase);
                    }
                }
                break;
            case BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");
                NotifyMessage("User canceled the purchase");
                break;
            case BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.i(TAG, "onPurchasesUpdated: The user already owns this item");
                NotifyMessage("The user already owns this item");
                break;
            case BillingResponseCode.DEVELOPER_ERROR:
                NotifyMessage("Developer error");
                Log.e(TAG, "onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
                );
                break;
        }
    }

    /**
     * In-app purchases in the PURCHASED state are forwarded every time they are seen.
     * Subscriptions are forwarded only while unacknowledged, so after consumePurchase acknowledges
     * one, later queries skip it. Pending or unspecified states are skipped until a later query or
     * update shows them purchased.
     */
    void handlePurchase(String productType, Purchase purchase) {
        if (purchase == null) {
            return;
        }
        Log.d(TAG, "handlePurchase orderId " + purchase.getOrderId() + " token " + purchase.getPurchaseToken() + " state " + purchase.getPurchaseState());

        // 警告：应用程序应始终在交付或激活用户购买的产品之前验证购买信息
        if (productType.equals(BillingClient.ProductType.INAPP)) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                //0:未指定 1:購買 2:等待處理
                //Purchase 已回傳對象, 未在 Google Play Console 確認與消耗也會走到這裡, 除非ConsumeResponseListener出現OK才算真正支付購買
                GoogleVerifyPurchase("inapp", purchase);
            }
        } else if (productType.equals(BillingClient.ProductType.SUBS)) {
            // 確認購買項目
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                GoogleVerifyPurchase("subs", purchase);
            }
        }
    }

    public void queryProductDetails(String productId, String productType) {
        Log.d(TAG, "queryProductDetails productId " + productId + " productType " + productType);
        // 构建请求参数
        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(ImmutableList.of(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(productId)
                                .setProductType(productType)
                                .build()))
                .build();
        // 将请求发出去
        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult,
                                                         List<ProductDetails> productDetailsList) {
                        // 检查 billingResult
                        // 检查商品明细列表
                        if (billingResult == null) {
                            Log.wtf(TAG, "onSkuDetailsResponse: null BillingResult");
                            return;
                        }
                        int responseCode = billingResult.getResponseCode();
                        String debugMessage = billingResult.getDebugMessage();
                        Log.i(TAG, "onProductDetailsResponse: " + responseCode + " " + debugMessage);
                        // The response comes back later, so Pay has already returned before the
                        // purchase screen opens. Listed failure codes reach the host as "ERROR
                        // <code> <message>"; any other code is sent as "ResponseCode <code>
                        // <message>".
                        switch (responseCode) {
                            case BillingResponseCode.OK:
                                if (productDetailsList != null) {
                                    Log.i(TAG, "productDetailsList : count " + productDetailsList.size());
                                    for (ProductDetails productDetail : productDetailsList) {
                                        Log.i(TAG, "productDetailsList : " + productDetail.getProductId() + " " + productDetail.getProductType());
                                        // Every returned product is cached, but the flow is
                                        // launched only for the ID that was asked for.
                                        productDetailsMap.put(productDetail.getProductId(), productDetail);
                                        if (productDetail.getProductId().equals(productId)) {
                                            //可在此以 productDetails 启动结账流程。
                                            launchBillingFlow(productDetail);
                                        }
                                    }
                                } else {
                                    Log.i(TAG, "onProductDetailsResponse: Not Found ProductDetails");
                                }
                                break;
                            case BillingResponseCode.USER_CANCELED:
                                NotifyMessage("USER_CANCELED");
                                break;
                            case BillingResponseCode.SERVICE_UNAVAILABLE:
                            case BillingResponseCode.BILLING_UNAVAILABLE:
                            case BillingResponseCode.ITEM_UNAVAILABLE:
                            case BillingResponseCode.DEVELOPER_ERROR:
                            case BillingResponseCode.ERROR:
                            case BillingResponseCode.SERVICE_DISCONNECTED:
                                NotifyMessage("ERROR " + responseCode + " " + debugMessage);
                                break;
                            default:
                                NotifyMessage("ResponseCode " + responseCode + " " + debugMessage);
                                break;
                        }
                    }
                }
        );
    }


    /**
     * Sets curProductType from the product itself before launching, so onPurchasesUpdated tags the
     * result with the right type. The purchase screen is launched whether or not the readiness
     * check passes.
     */
    public int launchBillingFlow(ProductDetails productDetails) {
        if (billingClient.isReady()) {

        } else {
            Log.e(TAG, "launchBillingFlow: BillingClient is not ready");
        }
        curProductType = productDetails.getProductType();
        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList;
        Log.i(TAG, "launchBillingFlow: productId " + productDetails.getProductId() + " productType " + curProductType);
        // A non-null list of subscription offers marks a subscription, and the first offer's token
        // is used. One-time products return null here and need no offer token.
        if (productDetails.getSubscriptionOfferDetails() != null) {
            //Subs
            //取第一個優惠的 offerToken
            ProductDetails.SubscriptionOfferDetails offerDetails = productDetails.getSubscriptionOfferDetails().get(0);
            String offerToken = offerDetails.getOfferToken();
            Log.i(TAG, "launchBillingFlow: offerToken " + offerToken);

            productDetailsParamsList = ImmutableList.of(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .setOfferToken(offerToken)
                            .build());
        } else {
            //一次性購買
            productDetailsParamsList =
                    ImmutableList.of(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetails)
                                    .build());
        }

        //給定可以在Google Play上購買的物品
        BillingFlowParams billingFlowParams =
                BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();


        // Launch the billing flow
        BillingResult billingResult = billingClient.launchBillingFlow(mContent, billingFlowParams);
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();

        Log.d(TAG, "launchBillingFlow: BillingResponse " + responseCode + " " + debugMessage);
        switch (responseCode) {
            case BillingResponseCode.OK:
                Log.d(TAG, "launchBillingFlow: " + "启动购买成功");
                break;
        }
        // The code tells only whether the screen launched; the outcome of the purchase arrives
        // later through onPurchasesUpdated.
        return responseCode;
    }

    /**
     * When the client isn't ready, this starts a connection and returns without buying. Nothing
     * retries the purchase, so the caller has to call Pay again.
     */
    public void Pay(String productId, String productType) {
        if (null == billingClient) {
            Log.e(TAG, "Pay: BillingClient is null");
            return;
        }
        if (!billingClient.isReady()) {
            Log.e(TAG, "Pay: BillingClient is not ready");
            Connection();
            return;
        }
        Log.d(TAG, "Pay: productId " + productId + " productType " + productType);
        // Set here as well as in launchBillingFlow because the SkuDetails path never updates it,
        // and onPurchasesUpdated relies on it.
        curProductType = productType;
        //支援 "fff" 功能時走 ProductDetails 流程, 否則走 SkuDetails 流程
        if (billingClient.isFeatureSupported("fff").getResponseCode() == BillingResponseCode.OK) {
            // When the feature check passes, the ProductDetails path is used; otherwise the legacy
            // SkuDetails path is taken. Each path has its own cache.
            ProductDetails purchaseProduct = productDetailsMap.get(productId);
            if (purchaseProduct == null) {
                Log.d(TAG, "Pay: purchase no exist");
                //没有查到商品信息
                queryProductDetails(productId, productType);
            } else {
                Log.d(TAG, "Pay: purchase exist");
                launchBillingFlow(purchaseProduct);
            }
        } else {
            SkuDetails purchaseProduct = skuDetailsMap.get(productId);
            if (purchaseProduct == null) {
                Log.d(TAG, "Pay: sku no exist");
                querySkuDetailsAsync(productId, productType);
            } else {
                Log.d(TAG, "Pay: sku exist");
                launchBillingFlowSku(purchaseProduct);
            }
        }
    }

    /**
     * Builds payType|productId|orderId|token, for example "inapp|p1|<orderId>|<token>" for an
     * in-app product p1. Only the first product ID is sent, and it is empty when the list is null.
     */
    void GoogleVerifyPurchase(String payType, Purchase purchase) {
        String orderId = purchase.getOrderId();
        String token = purchase.getPurchaseToken();
        //PurchaseToken套件权杖，一个令牌值，代表特定产品套件与用户帐户的唯一组合
        List<String> skus = purchase.getProducts();
        String productId = skus != null ? skus.get(0) : "";

        //payType:skuType / productId / orderId / PurchaseToken
        Util.UnitySendMessage("GoogleVerifyPurchase", payType + "|" + productId + "|" + orderId + "|" + token);
    }

    /**
     * Every failure text goes to the host under one message name, with the detail carried only in
     * msg.
     */
    void NotifyMessage(String msg) {
        Util.UnitySendMessage("GooglePurchaseFail", msg);
    }

    /**
     * Mirrors queryProductDetails for the SkuDetails path. It caches each returned SkuDetails
     * under its SKU, launches the flow for the requested one and reports response codes in the
     * same two formats.
     */
    void querySkuDetailsAsync(String productId, String skuType) {
        List<String> SKUSList = new ArrayList<>();
        SKUSList.add(productId);

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder()
                .setSkusList(SKUSList)
                .setType(skuType);

        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        int responseCode = billingResult.getResponseCode();
                        String debugMessage = billingResult.getDebugMessage();
                        Log.i(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);

                        switch (responseCode) {
                            case BillingResponseCode.OK:
                                if (skuDetailsList != null) {
                                    Log.i(TAG, "productDetailsList : count " + skuDetailsList.size());
                                    for (SkuDetails productDetail : skuDetailsList) {
                                        Log.i(TAG, "productDetailsList : " + productDetail.getSku() + " " + productDetail.getType());
                                        skuDetailsMap.put(productDetail.getSku(), productDetail);
                                        if (productDetail.getSku().equals(productId)) {
                                            //可在此以 productDetails 启动结账流程。
                                            launchBillingFlowSku(productDetail);
                                        }
                                    }
                                } else {
                                    Log.i(TAG, "onProductDetailsResponse: Not Found ProductDetails");
                                }
                                break;
                            case BillingResponseCode.USER_CANCELED:
                                NotifyMessage("USER_CANCELED");
                                break;
                            case BillingResponseCode.SERVICE_UNAVAILABLE:
                            case BillingResponseCode.BILLING_UNAVAILABLE:
                            case BillingResponseCode.ITEM_UNAVAILABLE:
                            case BillingResponseCode.DEVELOPER_ERROR:
                            case BillingResponseCode.ERROR:
                            case BillingResponseCode.SERVICE_DISCONNECTED:
                                NotifyMessage("ERROR " + responseCode + " " + debugMessage);
                                break;
                            default:
                                NotifyMessage("ResponseCode " + responseCode + " " + debugMessage);
                                break;
                        }
                    }
                });
    }

    /**
     * Doesn't change curProductType and reads it only for the log, so it depends on Pay having set
     * it.
     */
    public int launchBillingFlowSku(SkuDetails skuDetail) {
        if (billingClient.isReady()) {

        } else {
            Log.e(TAG, "launchBillingFlowSku: BillingClient is not ready");
        }

        Log.i(TAG, "launchBillingFlowSku: productId " + skuDetail.getSku() + " productType " + curProductType);

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetail).build();

        // Launch the billing flow
        BillingResult billingResult = billingClient.launchBillingFlow(mContent, billingFlowParams);
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();

        Log.d(TAG, "launchBillingFlowSku: BillingResponse " + responseCode + " " + debugMessage);
        switch (responseCode) {
            case BillingResponseCode.OK:
                Log.d(TAG, "launchBillingFlowSku: " + "启动购买成功");
                break;
        }
        return responseCode;
    }

    /**
     * In-app purchases are consumed and subscriptions are acknowledged; any other payType does
     * nothing. Results are only logged. If either call fails, the purchase still matches
     * handlePurchase's conditions, so the next queryPurchases forwards it again.
     */
    public void consumePurchase(String payType, String purchaseToken) {
        if (payType.equals(BillingClient.ProductType.INAPP)) {
            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchaseToken)
                    .build();

            ConsumeResponseListener listener = new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    int response_code = billingResult.getResponseCode();
                    Log.d(TAG, "onConsumeResponse: " + response_code + " " + billingResult.getDebugMessage());
                    if (response_code == BillingResponseCode.OK) {
                        Log.i(TAG, "INAPP 消耗成功");
                    }
                }
            };
            billingClient.consumeAsync(consumeParams, listener);
        } else if (payType.equals(BillingClient.ProductType.SUBS)) {
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchaseToken)
                    .build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    int response_code = billingResult.getResponseCode();
                    Log.d(TAG, "handlePurchaseSub: " + response_code + " " + billingResult.getDebugMessage());
                    if (response_code == BillingResponseCode.OK) {
                        Log.i(TAG, "SUBS 消耗成功");
                    }
                }
            });
        }
    }


}

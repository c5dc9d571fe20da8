/*
 * Connects to Google Play Billing on construction, loads product details for the supplier's shop
 * items and writes regional prices back onto them. Purchases arrive through onPurchasesUpdated or
 * through re-queries in onResume, pass signature verification in handlePurchase, and are then
 * consumed or acknowledged. Only a successful consume or acknowledge notifies the observer and
 * sends analytics. productDetailsList is shared state filled by loadProducts and read by purchase
 * handling and requestPurchase, so a purchase cannot start until it is loaded. Failures go to the
 * observer's inAppError or inAppCanceled.
 */
package com.torromex.rupee.model.shop

import android.app.Activity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.torromex.rupee.delegates.Action
import com.torromex.rupee.model.Manager
import timber.log.Timber

class BillingClientHelper(
    private val activity: Activity,
    private val supplier: IPurchaseResolverDataSupplier,
    private val observer: IPurchaseObserver
) : PurchasesUpdatedListener {

    private val billingClient =
        BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build()

    private val serverValidKey = ServerValidationKey
    private val productDetailsList = ArrayList<ProductDetails>()
    /**
     * Counts reconnect attempts after a disconnection and is reset to 1 once setup succeeds.
     */
    private var connectionTry = 1

    init {
        startConnection()
    }

    private fun startConnection(): Unit = billingClient.startConnection(object : BillingClientStateListener {
        override fun onBillingServiceDisconnected() {
            // The increment happens after the comparison, so values 1, 2 and 3 reconnect, and the
            // fourth disconnect in a row (value 4) reports the error instead.
            if (connectionTry++ <= 3) startConnection()
            else observer.inAppError(EMPTY_APP_ID, Throwable("Connect failed. Try later"))
        }

        override fun onBillingSetupFinished(billingResult: BillingResult) {
            // Products load only on an OK setup; any other setup result neither retries nor
            // reports.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) loadProducts().also { connectionTry = 1 }
        }
    })

    private fun loadProducts() {
        val subsProducts = ArrayList<QueryProductDetailsParams.Product>()
        val inAppProducts = ArrayList<QueryProductDetailsParams.Product>()

        val shopItems = supplier.getShopItems()
        for (shopItem in shopItems) {
            val iapName = shopItem.iapName
            val isSubsProduct = shopItem.isSubscription

            // Items are split by their subscription flag so that subscriptions and one-time
            // products are queried separately.
            if (isSubsProduct) subsProducts.add(createProductForRequest(iapName!!, isSubsProduct))
            else inAppProducts.add(createProductForRequest(iapName!!, isSubsProduct))
        }

        val queryPurchaseProductParamsList = createProductParamsForRequest(subsProducts)
        val queryInAppProductParamsList = createProductParamsForRequest(inAppProducts)

        // The in-app query runs only after the subscription query succeeds, and the list is
        // replaced only when both succeed; any failure keeps the previous details and prices.
        billingClient.queryProductDetailsAsync(queryPurchaseProductParamsList) { subsBillingResult, subsProductDetailsList ->
            if (subsBillingResult.responseCode == BillingClient.BillingResponseCode.OK)
                billingClient.queryProductDetailsAsync(queryInAppProductParamsList) { inAppBillingResult, inAppProductDetailsList ->
                    if (inAppBillingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        productDetailsList.clear()
                        productDetailsList.addAll(subsProductDetailsList)
                        productDetailsList.addAll(inAppProductDetailsList)
                        updatePriceShopItemsByRegion()
                    }
                }
        }
    }

    private fun createProductForRequest(iapName: String, isSubsProduct: Boolean) =
        QueryProductDetailsParams.Product.newBuilder().setProductId(iapName)
            .setProductType(if (isSubsProduct) SUBS_PRODUCT else BillingClient.ProductType.INAPP).build()

    private fun createProductParamsForRequest(productsList: List<QueryProductDetailsParams.Product>) =
        QueryProductDetailsParams.newBuilder().setProductList(productsList).build()

    private fun updatePriceShopItemsByRegion() {
        val shopItems = supplier.getShopItems()

        for (shopItem in shopItems) {
            val iapName = shopItem.iapName
            val inAppProductDetail = productDetailsList.firstOrNull { it.productId == iapName }
            // The price comes from the one-time offer, otherwise from the first pricing phase of
            // the first subscription offer; an item with neither, or with no loaded details, keeps
            // its current overriddenPrice.
            val price = inAppProductDetail?.oneTimePurchaseOfferDetails?.formattedPrice
                ?: inAppProductDetail?.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull()?.formattedPrice
                ?: continue

            shopItem.overriddenPrice = price
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // An OK result with a null list is reported to the observer as an error.
                purchases?.forEach {
                    handlePurchase(it)
                } ?: observer.inAppError(EMPTY_APP_ID, Throwable("Purchases don't load. Try again."))
            }

            // Timeout, unavailable and disconnected results reconnect without notifying the
            // observer; a successful reconnect reruns loadProducts.
            BillingClient.BillingResponseCode.SERVICE_TIMEOUT -> startConnection()
            BillingClient.BillingResponseCode.USER_CANCELED -> observer.inAppCanceled()
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> startConnection()
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> startConnection()
            else -> observer.inAppError(EMPTY_APP_ID, Throwable(billingResult.responseCode.toString() + " ${billingResult.debugMessage}"))
        }
    }

    private fun handlePurchase(purchase: Purchase) {
        // Only PURCHASED purchases are processed; others are skipped here and can be picked up by
        // a later onResume query once purchased.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            // Details are matched on the purchase's first product only.
            val shopItemDetails = productDetailsList.firstOrNull { it.productId == purchase.products[0] }

            val isValid = Security.verifyPurchase(serverValidKey.pblckKey, purchase.originalJson, purchase.signature)

            // A purchase that fails verification is dropped with no observer callback.
            if (!isValid) return
            Timber.d("Verify OK")
            // Known non-subscription products are consumed so they can be bought again;
            // subscriptions, and purchases whose details are not loaded, are acknowledged instead
            // if not already acknowledged. For example, a consumable bought before loadProducts
            // finishes takes the acknowledge path.
            if (shopItemDetails != null && shopItemDetails.productType != SUBS_PRODUCT) consumeAsyncPurchase(purchase)
            else if (!purchase.isAcknowledged) acknowledgePurchase(purchase)
        }
    }

    private fun consumeAsyncPurchase(purchase: Purchase) {
        val consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()

        billingClient.consumeAsync(consumeParams, ConsumeResponseListener { billingResult, _ ->
            Timber.d("ConsumeAsync ${billingResult.responseCode}  ${billingResult.debugMessage}")
            // The observer and analytics hear of the purchase only after consumption succeeds; a
            // failed consume is just logged.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                observer.inAppComplete(purchase.products[0], purchase.originalJson, purchase.signature, null)
                sendPurchaseAnalytics(purchase)
            }
        })
    }

    private fun acknowledgePurchase(purchase: Purchase) {
        val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()

        billingClient.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
            Timber.d("AcknowledgePurchase ${billingResult.responseCode}")
            // The same rule as consumption applies: only an OK acknowledgement completes the
            // purchase.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                observer.inAppComplete(purchase.products[0], purchase.originalJson, purchase.signature, null)
                sendPurchaseAnalytics(purchase)
            }
        }
    }

    private fun sendPurchaseAnalytics(purchase: Purchase) {
        val shopItems = supplier.getShopItems()
        // Analytics get a null item when no shop item matches the purchase's first product.
        val item = shopItems.firstOrNull { it.iapName == purchase.products[0] }
        Manager.getAnalyticsManager().handlePurchase(purchase, item)
    }

    fun requestPurchase(itemIapName: String) {
        // Fails fast when details are not loaded yet or the name is unknown.
        val shopItemDetails = productDetailsList.firstOrNull { it.productId == itemIapName } ?: run {
            observer.inAppError(EMPTY_APP_ID, Throwable("Products don't load. Try again connect billing"))
            return
        }


        val productDetailsParamsList = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(shopItemDetails)
                .setOfferToken(shopItemDetails.subscriptionOfferDetails?.get(0)?.offerToken ?: EMPTY_OFFER_TOKEN).build()
        )

        val billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build()

        // The outcome arrives later through onPurchasesUpdated, not here.
        billingClient.launchBillingFlow(activity, billingFlowParams)
    }

    /**
     * Catches purchases completed while the activity was away; when disconnected, it reconnects
     * instead, which reloads products but does not query purchases.
     */
    fun onResume() =
        if (billingClient.connectionState == BillingClient.ConnectionState.CONNECTED) {
            queryPurchasesAsync(BillingClient.ProductType.INAPP)
            queryPurchasesAsync(SUBS_PRODUCT)
        } else startConnection()

    private fun queryPurchasesAsync(typeProduct: String) {
        val queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(typeProduct).build()

        billingClient.queryPurchasesAsync(queryPurchasesParams) { billingResult, purchases ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                purchases.forEach {
                    // Only unacknowledged PURCHASED entries are handled, so acknowledged
                    // subscriptions are not reported again on each resume.
                    if (it.purchaseState == Purchase.PurchaseState.PURCHASED && !it.isAcknowledged) handlePurchase(it)
                }
            }
        }
    }

    /**
     * Reports the first product of the first subscription purchase, or null when there is none; a
     * non-OK result calls nothing.
     */
    fun checkForSubscription(foundInApp: Action<String>) {
        val queryPurchaseParams = QueryPurchasesParams.newBuilder().setProductType(SUBS_PRODUCT).build()

        billingClient.queryPurchasesAsync(queryPurchaseParams) { billingResult, purchases ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK)
                if (purchases.isNotEmpty()) {
                    val productName = purchases.first().products
                    foundInApp(productName.first())
                } else foundInApp(null)
        }
    }

    /**
     * Ends the Play connection; a later onResume starts it again because the state is then no
     * longer CONNECTED.
     */
    fun onDestroyConnection() = billingClient.endConnection()
}

private const val EMPTY_APP_ID = ""
private const val EMPTY_OFFER_TOKEN = ""
/**
 * Matches BillingClient.ProductType.SUBS and serves both as a query type and to tell subscription
 * details apart.
 */
private const val SUBS_PRODUCT = "subs"

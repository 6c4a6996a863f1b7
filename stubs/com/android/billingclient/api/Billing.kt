// Stand-in for Play's billing library (version 1 API) and its store: every purchase is unpaid, and
// the purchase history holds only what is put into history.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

class BillingClient(private var listener: PurchasesUpdatedListener?) {
    object BillingResponse {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_NOT_OWNED = 8
    }

    object SkuType {
        const val SUBS = "subs"
    }

    fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
    fun build() = this

    fun startConnection(listener: BillingClientStateListener) = listener.onBillingSetupFinished(BillingResponse.OK)

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) =
        listener.onSkuDetailsResponse(BillingResponse.OK, params.skus.map { SkuDetails(it, params.type) })

    /**
     * Unlike Play Billing, which shows a purchase screen and reports the buyer's outcome later,
     * this stub immediately reports USER_CANCELED with a null purchase list and returns OK.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams) =
        BillingResponse.OK.also { listener?.onPurchasesUpdated(BillingResponse.USER_CANCELED, null) }

    fun queryPurchaseHistoryAsync(skuType: String, listener: PurchaseHistoryResponseListener) =
        listener.onPurchaseHistoryResponse(BillingResponse.OK, history.filter { it.type == skuType }.toMutableList())

    fun consumeAsync(purchaseToken: String, listener: ConsumeResponseListener) {
        val owned = history.removeAll { it.getPurchaseToken() == purchaseToken }
        listener.onConsumeResponse(if (owned) BillingResponse.OK else BillingResponse.ITEM_NOT_OWNED, purchaseToken)
    }

    companion object {
        val history = mutableListOf<Purchase>()
        fun newBuilder(context: Context) = BillingClient(null)
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResponseCode: Int)
    fun onBillingServiceDisconnected()
}

interface PurchasesUpdatedListener { fun onPurchasesUpdated(responseCode: Int, purchases: MutableList<Purchase>?) }

interface PurchaseHistoryResponseListener { fun onPurchaseHistoryResponse(responseCode: Int, purchasesList: MutableList<Purchase>?) }

fun interface SkuDetailsResponseListener { fun onSkuDetailsResponse(responseCode: Int, skuDetailsList: List<SkuDetails>?) }

fun interface ConsumeResponseListener { fun onConsumeResponse(responseCode: Int, purchaseToken: String) }

class BillingFlowParams {
    /**
     * The SKU and type are ignored here, whereas the real builder keeps them in the params.
     */
    fun setSku(sku: String) = this
    fun setType(type: String) = this
    fun build() = this

    companion object { fun newBuilder() = BillingFlowParams() }
}

class SkuDetailsParams {
    var skus = listOf<String>()
    var type = ""
    fun setSkusList(skus: List<String>) = apply { this.skus = skus }
    fun setType(type: String) = apply { this.type = type }
    fun build() = this

    companion object { fun newBuilder() = SkuDetailsParams() }
}

data class SkuDetails(val sku: String, val type: String)

data class Purchase(val sku: String, val type: String, private val purchaseToken: String) {
    fun getPurchaseToken() = purchaseToken
}

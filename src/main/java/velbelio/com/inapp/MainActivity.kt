/*
 * Drives one Google Play Billing subscription, "month10", from a single screen and writes each
 * asynchronous result into a text view. onCreate builds the client with this activity as the
 * purchase listener, starts the connection, and wires the button to the purchase flow. Only after
 * setup reports OK does it query the product details and the subscription purchase history. The
 * details callback launches the flow itself when the product appears, and each history entry goes
 * to consumeAsync.
 */
package velbelio.com.inapp

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.widget.Button
import android.widget.TextView

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams

import java.util.ArrayList

class MainActivity : AppCompatActivity(), PurchasesUpdatedListener {
    /**
     * Assigned in onCreate; any read before that throws UninitializedPropertyAccessException.
     */
    private lateinit var billingClient: BillingClient

    /**
     * Receives the outcome of flows started by invoke, showing the code and the list, which prints
     * as "null" when none is passed.
     */
    override fun onPurchasesUpdated(responseCode: Int, purchases: MutableList<Purchase>?) {
        val textView2 = findViewById<TextView>(R.id.textView2)
        textView2.text = "$responseCode : $purchases"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main)

        // Must run before connect() and before the button listener fires, since both read
        // billingClient.
        billingClient = BillingClient.newBuilder(this).setListener(this).build()

        connect()
        findViewById<Button>(R.id.button).setOnClickListener {
            invoke()
        }
    }

    private fun invoke() {
        // The returned value is only the immediate launch code; the purchase result arrives later
        // through onPurchasesUpdated.
        val launchBillingFlow
                = billingClient.launchBillingFlow(
                this,
                BillingFlowParams.newBuilder().setSku("month10").setType(BillingClient.SkuType.SUBS).build())
        Log.e("invoke", "responseCode :" + launchBillingFlow)
    }

    private fun connect() {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResponseCode: Int) {
                // Any other code leaves every view unchanged, and nothing here reconnects.
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    querySkuDetails()
                    queryPurchaseHistoryAsync()
                }
            }

            override fun onBillingServiceDisconnected() {
            }
        })
    }

    private fun queryPurchaseHistoryAsync() {
        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS,
                object : PurchaseHistoryResponseListener {
                    override fun onPurchaseHistoryResponse(responseCode: Int, purchasesList: MutableList<Purchase>?) {
                        // Each purchase overwrites textView3, so only the last one stays visible;
                        // an empty list leaves the view as it was.
                        if (responseCode == BillingClient.BillingResponse.OK && purchasesList != null) {
                            for (purchase in purchasesList) {
                                consumeAsync(purchase.getPurchaseToken())
                                val textView3 = findViewById<TextView>(R.id.textView3)
                                textView3.text = "$responseCode    queryPurchaseHistoryAsync   :  $purchase"
                            }
                        } else
                            findViewById<TextView>(R.id.textView3).text = " purchasesList == null  :  $responseCode"
                    }
                })
    }

    private fun consumeAsync(purchaseToken: String) {
        // The callback shows the response code and the token it reports.
        billingClient.consumeAsync(purchaseToken)
        { responseCode, outToken ->
            findViewById<TextView>(R.id.textView4).text = "$responseCode  consumeAsync  :  $outToken"
        }
    }

    private fun querySkuDetails() {
        val skuList = ArrayList<String>()
        skuList.add("month10")
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS)
        billingClient.querySkuDetailsAsync(params.build())
        { responseCode, skuDetailsList ->
            if (responseCode == BillingClient.BillingResponse.OK
                    && skuDetailsList != null) {
                // The view is overwritten on each pass and ends on the last entry; every entry
                // whose SKU equals "month10" calls invoke, so a duplicate would launch the flow
                // twice.
                for (skuDetails in skuDetailsList) {
                    findViewById<TextView>(R.id.textView).text = skuDetails.toString()
                    if ("month10" == skuDetails.sku) {
                        invoke()
                    }

                }
            }
        }

    }
}

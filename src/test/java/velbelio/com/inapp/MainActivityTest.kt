/*
 * Starts MainActivity under Robolectric against the billing stub and checks what its text views
 * show and what it logs for the subscription query, a purchase launch, and a history query whose
 * purchases are then consumed.
 */
package velbelio.com.inapp

import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Built lazily on first access, so a test can fill BillingClient.history before the activity
     * starts.
     */
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun startShowsSubscriptionAndUnpaidPurchase() {
        assertTrue(text(R.id.textView).contains("month10"))
        // Expects code 1 (USER_CANCELED) and a null list, which is what the stub's
        // launchBillingFlow reports.
        assertEquals("1 : null", text(R.id.textView2))
    }

    @Test
    fun buyButtonLaunchesUnpaidPurchase() {
        // Cleared so that the assertion proves the click rewrote it.
        activity.findViewById<TextView>(R.id.textView2).text = ""
        activity.findViewById<TextView>(R.id.button).performClick()
        assertEquals("1 : null", text(R.id.textView2))
        assertEquals("responseCode :0", ShadowLog.getLogsForTag("invoke").last().msg)
    }

    @Test
    fun historyShowsLastPurchaseAndConsumesAll() {
        val last = Purchase("month10", BillingClient.SkuType.SUBS, "t2")
        BillingClient.history += listOf(Purchase("month10", BillingClient.SkuType.SUBS, "t1"), last)
        assertEquals("0    queryPurchaseHistoryAsync   :  $last", text(R.id.textView3))
        assertEquals("0  consumeAsync  :  t2", text(R.id.textView4))
        assertTrue(BillingClient.history.isEmpty())
    }
}

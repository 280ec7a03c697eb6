package com.nordelia.viva.payment

import android.app.AlertDialog
import android.view.View
import app.bridge.SubscriptionLimitDialog
import app.util.AppUtils
import backend.RunningApp
import backend.RunningApp.idle
import backend.RunningApp.texts
import backend.RunningApp.waitFor
import backend.VivaBackend
import com.nordelia.viva.MainActivity
import com.nordelia.viva.R
import com.nordelia.viva.ResourceIds
import com.nordelia.viva.payment.ui.plans.SubscriptionPlansActivity
import com.nordelia.viva.payment.ui.PaymentActivity
import com.nordelia.viva.components.SuccessActivity
import android.widget.CheckBox
import android.app.Activity
import app.stripe.CustomerRepository
import com.nordelia.viva.payment.ui.billing.cancel.CancelSubscriptionActivity
import com.nordelia.viva.payment.ui.billing.history.BillingHistoryActivity
import android.widget.EditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Plans bought, cancelled and billed, from the device limit's upgrade, against the backend's billing. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class SubscriptionTest {
    private lateinit var backend: VivaBackend
    private lateinit var main: MainActivity

    @Before
    fun start() {
        backend = VivaBackend().start()
        main = RunningApp.start(backend)
        main.saveToken(backend.issueToken("ann@example.test"))
        AppUtils.setStringPref(main, "CustomerId", "customer-1")
        backend.addPlan("plan-free", 0, "plan_free")
        backend.addPlan("plan-plus", 499, "plan_plus")
    }

    @After
    fun stop() = backend.stop()

    /** The device limit's upgrade button opens the plans, cheapest first. */
    private fun plans(): SubscriptionPlansActivity {
        val limit = SubscriptionLimitDialog(main)
        limit.show()
        limit.findViewById<View>(ResourceIds.popupPrimaryButton).performClick()
        limit.dismiss()
        val plans = Robolectric.buildActivity(SubscriptionPlansActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val list = plans.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.subscription_plan_recyclerview)
        waitFor { list.adapter?.itemCount == 2 }
        return plans
    }

    @Test
    fun theFreePlanIsTakenAfterItsConfirmation() {
        val plans = plans()
        val list = plans.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.subscription_plan_recyclerview)
        RunningApp.row(list, 0).findViewById<View>(R.id.plan_button).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { backend.billingCustomers["customer-1"]?.get("planId")?.asString == "plan-free" }
        // cancelled, the free plan (never paid for) ends at once
        Robolectric.buildActivity(SubscriptionPlansActivity::class.java).setup()
        waitFor { CustomerRepository.getCustomer(main).subscriptionId == backend.billingCustomers["customer-1"]!!.get("subscriptionId").asString }
        while (shadowOf(main).nextStartedActivity != null) continue
        val cancel = Robolectric.buildActivity(CancelSubscriptionActivity::class.java).setup().get()
        shadowOf(cancel).receiveResult(shadowOf(cancel).nextStartedActivity, 1621, null)
        waitFor { shadowOf(cancel).nextStartedActivity?.component?.className == SuccessActivity::class.java.name }
        assertTrue(backend.billingCustomers["customer-1"]!!.get("endsAt").asLong <= System.currentTimeMillis())
    }

    /** A paid plan: the card goes to the billing service, which declines it until the test makes it pay. */
    @Test
    fun aPaidPlanIsDeclinedByDefaultAndBoughtWhereTheBillingServicePays() {
        val plans = plans()
        val list = plans.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.subscription_plan_recyclerview)
        RunningApp.row(list, 1).findViewById<View>(R.id.plan_button).performClick()
        val payment = Robolectric.buildActivity(PaymentActivity::class.java, shadowOf(plans).nextStartedActivity).setup().get()
        val confirm = payment.findViewById<View>(R.id.payment_button)
        waitFor { confirm.isEnabled }
        mapOf(R.id.payment_email_edittext to "ann@example.test", R.id.payment_address_edittext to "Via Roma 1",
            R.id.payment_postcode_edittext to "20100", R.id.payment_city_edittext to "Milano", R.id.payment_state_edittext to "IT",
            R.id.payment_card_widget to "4242 4242 4242 4242").forEach { (id, text) -> payment.findViewById<EditText>(id).setText(text) }
        val pay = {
            payment.findViewById<CheckBox>(R.id.payment_agreement1).isChecked = true
            payment.findViewById<CheckBox>(R.id.payment_agreement2).isChecked = true
            confirm.performClick()
        }
        pay()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(backend.billingCustomers["customer-1"]!!.has("card"))
        assertTrue(!backend.billingCustomers["customer-1"]!!.has("planId"))
        ShadowDialog.getLatestDialog().dismiss()

        backend.billingPays = true
        payment.findViewById<EditText>(R.id.payment_card_widget).setText("4242 4242 4242 4242")
        pay()
        waitFor { shadowOf(payment).nextStartedActivity?.component?.className == SuccessActivity::class.java.name }
        assertEquals("plan-plus", backend.billingCustomers["customer-1"]!!.get("planId").asString)
        assertEquals(1, backend.invoices.size)
    }

    /** A paid subscription cancelled after re-authentication ends a month on, and its invoice is in the history. */
    @Test
    fun aSubscriptionIsCancelledAfterReauthenticationAndItsInvoiceListed() {
        backend.billingPays = true
        val plans = plans()
        val list = plans.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.subscription_plan_recyclerview)
        RunningApp.row(list, 1).findViewById<View>(R.id.plan_button).performClick()
        val payment = Robolectric.buildActivity(PaymentActivity::class.java, shadowOf(plans).nextStartedActivity).setup().get()
        waitFor { payment.findViewById<View>(R.id.payment_button).isEnabled }
        mapOf(R.id.payment_email_edittext to "ann@example.test", R.id.payment_address_edittext to "Via Roma 1",
            R.id.payment_postcode_edittext to "20100", R.id.payment_city_edittext to "Milano", R.id.payment_state_edittext to "IT",
            R.id.payment_card_widget to "4242 4242 4242 4242").forEach { (id, text) -> payment.findViewById<EditText>(id).setText(text) }
        payment.findViewById<CheckBox>(R.id.payment_agreement1).isChecked = true
        payment.findViewById<CheckBox>(R.id.payment_agreement2).isChecked = true
        payment.findViewById<View>(R.id.payment_button).performClick()
        waitFor { backend.billingCustomers["customer-1"]!!.has("subscriptionId") }
        // the stored customer is read again, as the plans screen does on opening
        Robolectric.buildActivity(SubscriptionPlansActivity::class.java).setup()
        waitFor { CustomerRepository.getCustomer(main).subscriptionId == backend.billingCustomers["customer-1"]!!.get("subscriptionId").asString }

        // backing out of the re-authentication closes the screen; confirming cancels
        while (shadowOf(main).nextStartedActivity != null) continue
        val left = Robolectric.buildActivity(CancelSubscriptionActivity::class.java).setup().get()
        shadowOf(left).receiveResult(shadowOf(left).nextStartedActivity, Activity.RESULT_CANCELED, null)
        assertTrue(left.isFinishing)
        val cancel = Robolectric.buildActivity(CancelSubscriptionActivity::class.java).setup().get()
        shadowOf(cancel).receiveResult(shadowOf(cancel).nextStartedActivity, 1621, null)
        waitFor { shadowOf(cancel).nextStartedActivity?.component?.className == SuccessActivity::class.java.name }
        assertTrue(backend.billingCustomers["customer-1"]!!.has("endsAt"))

        // last year's invoice too: each year's header above its invoices, under the toolbar
        backend.invoices.add(0, com.google.gson.JsonObject().apply {
            addProperty("customerId", "customer-1"); addProperty("plan", "Plus"); addProperty("amount", 199); addProperty("currency", "eur")
            addProperty("created", java.time.ZonedDateTime.now().minusYears(1).toInstant().toEpochMilli())
        })
        val history = Robolectric.buildActivity(BillingHistoryActivity::class.java).setup().get()
        val years = history.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.billing_history_recycler)
        waitFor { years.adapter?.itemCount == 2 }
        idle()
        val shown = texts(history.window.decorView)
        val thisYear = java.time.Year.now().toString()
        val lastYear = java.time.Year.now().minusYears(1).toString()
        assertTrue(shown.toString(), shown.containsAll(listOf(thisYear, "Plus", lastYear)))
        assertEquals(history.getString(R.string.subscription_screen_billing_history_title), shown.first())
        val price = { amount: String -> shown.indexOfFirst { it.contains(amount) } }
        assertTrue(shown.toString(), shown.indexOf(thisYear) in 0 until price("4.99") && shown.indexOf(lastYear) in 0 until price("1.99"))
    }

    /** A subscribed customer who picks the free plan is asked to cancel the paid one, which ends a month on. */
    @Test
    fun theFreePlanWhileSubscribedCancelsThePaidOneAfterTheDialog() {
        backend.billingCustomers["customer-1"] = com.google.gson.JsonObject().apply {
            addProperty("stripeId", "cus_1"); addProperty("planId", "plan-plus"); addProperty("subscriptionId", "sub_1")
        }
        // its month was paid ten days ago
        val paid = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).minusDays(10)
        backend.invoices.add(com.google.gson.JsonObject().apply {
            addProperty("customerId", "customer-1"); addProperty("plan", "Plus"); addProperty("amount", 499); addProperty("currency", "eur")
            addProperty("created", paid.toInstant().toEpochMilli()); addProperty("subscriptionId", "sub_1")
        })
        val plans = plans()
        waitFor { CustomerRepository.getCustomer(main).subscriptionId == "sub_1" }
        val list = plans.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.subscription_plan_recyclerview)
        RunningApp.row(list, 0).findViewById<View>(R.id.plan_button).performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(main.getString(R.string.cancel_subscription_alert_title), texts(dialog.window!!.decorView).first { it.isNotEmpty() })
        dialog.findViewById<View>(ResourceIds.confirmButton).performClick()
        waitFor { backend.billingCustomers["customer-1"]!!.has("endsAt") }
        assertEquals(paid.plusMonths(1).toInstant().toEpochMilli(), backend.billingCustomers["customer-1"]!!.get("endsAt").asLong)
        waitFor { shadowOf(plans).nextStartedActivity?.component?.className == SuccessActivity::class.java.name }
    }
}

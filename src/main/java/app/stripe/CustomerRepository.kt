/*
 * Keeps one customer record in the private SharedPreferences file "StripePrefs" as flat string
 * keys and rebuilds it on read. saveCustomer writes each field, flattening the nested address into
 * four separate keys. loadCustomer reads those same keys back into a CustomerStripeAddress inside
 * a CustomerStripeObject, so any key renamed on one side must be renamed on the other. getCustomer
 * simply delegates to loadCustomer.
 */
package app.stripe

import android.content.Context
import com.nordelia.viva.payment.network.responses.CustomerStripeAddress
import com.nordelia.viva.payment.network.responses.CustomerStripeObject

class CustomerRepository {
    companion object {
        /**
         * Returns the companion object itself, so callers can reach these methods through
         * repository as well as directly.
         */
        val repository get() = this

        fun getCustomer(context: Context) = loadCustomer(context)

        fun loadCustomer(context: Context): CustomerStripeObject {
            val prefs = context.getSharedPreferences("StripePrefs", Context.MODE_PRIVATE)
            // A key that was never written loads as the empty-string default, so a customer that
            // was never saved comes back with "" in every field rather than failing.
            val stripeId = prefs.getString("stripeId", "")
            val stripeUserEmail = prefs.getString("stripeUserEmail", "")
            val currentPlanId = prefs.getString("currentPlanId", "")
            val currentPlanName = prefs.getString("currentPlanName", "")
            val currentSubscriptionId = prefs.getString("currentSubscriptionId", "")
            val stripeUserAddress = prefs.getString("stripeUserAddress", "")
            val stripeUserAddressPostCode = prefs.getString("stripeUserAddressPostCode", "")
            val stripeUserAddressCity = prefs.getString("stripeUserAddressCity", "")
            val stripeUserAddressCountry = prefs.getString("stripeUserAddressCountry", "")

            val last4digit = prefs.getString("last4digit", "")

            // The address object is always built, even when all four address keys are absent.
            val stripeCustomerAddress = CustomerStripeAddress(
                address = stripeUserAddress,
                city = stripeUserAddressCity,
                country = stripeUserAddressCountry,
                postCode = stripeUserAddressPostCode
            )
            val stripeCustomer = CustomerStripeObject(
                stripeId = stripeId,
                email = stripeUserEmail,
                planId = currentPlanId,
                planName = currentPlanName,
                subscriptionId = currentSubscriptionId,
                address = stripeCustomerAddress,
                card = last4digit
            )

            return stripeCustomer
        }

        fun saveCustomer(context: Context, stripeCustomer: CustomerStripeObject) {
            val editor = context.getSharedPreferences("StripePrefs", Context.MODE_PRIVATE).edit()
            editor.putString("stripeId", stripeCustomer.stripeId)
            editor.putString("stripeUserEmail", stripeCustomer.email)
            editor.putString("currentPlanId", stripeCustomer.planId)
            editor.putString("currentPlanName", stripeCustomer.planName)
            editor.putString("currentSubscriptionId", stripeCustomer.subscriptionId)

            // A null address gives null here, and SharedPreferences treats putString with null as
            // removing the key, so the next load returns "" for that field.
            editor.putString("stripeUserAddress", stripeCustomer.address?.address)
            editor.putString("stripeUserAddressPostCode", stripeCustomer.address?.postCode)
            editor.putString("stripeUserAddressCity", stripeCustomer.address?.city)
            editor.putString("stripeUserAddressCountry", stripeCustomer.address?.country)

            editor.putString("last4digit", stripeCustomer.card)
            // apply() commits to disk asynchronously but updates the in-memory preferences at
            // once, so a following loadCustomer in the same process already sees these values.
            editor.apply()
        }
    }

}

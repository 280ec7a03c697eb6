/*
 * Runs a wizard step that looks up a list of caller phone numbers and opens the system new-contact
 * screen prefilled with them as work numbers. Tapping the add button calls next(), which moves
 * INIT to LOADING. The LOADING transition launches addContacts, which ends in SUCCESS when numbers
 * were found or in UNEXPECTED when the list is empty. The methods share an int counter
 * "neverAskAgainContacts" in the "permissionScreens" preferences: fail raises it by one, a SUCCESS
 * transition sets it to 2, and shouldSkip compares it with THRESHOLD once and caches the answer.
 */
package com.nordelia.viva.wizard.permissions

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.provider.ContactsContract
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.nordelia.viva.R
import com.nordelia.viva.wizard.StepFragment
import com.nordelia.viva.wizard.runMain
import kotlinx.coroutines.delay
import app.util.AppCoroutines

class AutomatedCallsFragment : PermissionStepFragment() {

    /**
     * Stays null until shouldSkip first reads the preferences, then keeps that answer for this
     * instance, so later counter writes by fail or SUCCESS don't change shouldSkip here.
     */
    private var shouldSkipCache: Boolean? = null

    private suspend fun getVivaContactsList(): ArrayList<String> {
        // An empty result sends addContacts to the UNEXPECTED "not found" screen.
        val context = context ?: run {
            // No context to query with: wait briefly and report no contacts
            delay(1500L)
            return arrayListOf()
        }
        val repo = VivaCallersRepository()
        // A null answer from getInfo also becomes an empty list.
        return repo.getInfo(context)?.toArrayList() ?: arrayListOf()
    }

    private fun shouldNeverAskAgain(): Boolean {
        val prefs = activity?.getSharedPreferences("permissionScreens", Context.MODE_PRIVATE)
        val neverAskAgain = prefs?.getInt("neverAskAgainContacts", 0) ?: 0
        // Only an exact 1 counts: after one decline the counter is 1 and this is true, but at 0 or
        // 2 it is false.
        return neverAskAgain == 1
    }

    private fun toContentValues(phone: String): ContentValues {
        return ContentValues().apply {
            put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
            put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
            put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
        }
    }

    /**
     * The message is ignored and the step simply advances.
     */
    override fun onFailure(message: String) {
        autoNext()
    }

    /**
     * The counter goes 0 to 1 on the first decline and 1 to 2 on the second, reaching THRESHOLD;
     * the FAILURE state then lets next() return END.
     */
    override fun fail() {
        super.fail()
        // Count declined attempts; the step is skipped once THRESHOLD is reached
        activity?.getSharedPreferences("permissionScreens", Context.MODE_PRIVATE)?.let { prefs ->
            prefs.edit().putInt("neverAskAgainContacts", prefs.getInt("neverAskAgainContacts", 0) + 1).apply()
        }
        transition(StepFragment.State.FAILURE)
    }

    override val defaultTitle: String get() = getString(R.string.automated_calls_title)

    override fun initializeViews(parent: View) {
        showNextOnly()
        val title = parent.findViewById<AppCompatTextView>(R.id.vvi_title)
        title.text = defaultTitle

        val app = getString(R.string.app_name)
        val description = getString(R.string.automated_calls_description)
        parent.findViewById<AppCompatTextView>(R.id.vvi_text).text =
            String.format(description, app)

        parent.findViewById<AppCompatTextView>(R.id.vvi_add_contacts).apply {
            text = getString(R.string.automated_calls_add_contacts)
            setOnClickListener {
                next()
            }
        }
        parent.findViewById<ImageView>(R.id.vvi_image).apply {
            setImageResource(R.drawable.automated_calls)
        }

        // After exactly one recorded decline, the nodemaiz view is relabelled with the "don't show
        // me again" text.
        if (shouldNeverAskAgain()) {
            requireView().findViewById<TextView>(R.id.vvi_nodemaiz)?.text = getString(R.string.general_dont_show_me_again)
        }
    }

    /**
     * Reached when no caller numbers were found: this shows the image, texts and nodemaiz view,
     * hides the add button and progress views, and lets nodemaiz call quit().
     */
    override fun onUnexpectedState() {
        super.onUnexpectedState()
        showNextOnly()
        val parent = view ?: return
        arrayOf(
            parent.findViewById<ImageView>(R.id.vvi_image),
            parent.findViewById<AppCompatTextView>(R.id.vvi_text),
            parent.findViewById<AppCompatTextView>(R.id.vvi_title),
            parent.findViewById<View>(R.id.vvi_nodemaiz)
        ).forEach { it?.let(this::show) }

        arrayOf(
            parent.findViewById<View>(R.id.vvi_essential),
            parent.findViewById<View>(R.id.vvi_progress),
            parent.findViewById<AppCompatTextView>(R.id.vvi_add_contacts)
        ).forEach { it?.let(this::hide) }
        parent.findViewById<View>(R.id.vvi_nodemaiz)?.isEnabled = true
        parent.findViewById<View>(R.id.vvi_nodemaiz)?.setOnClickListener { quit() }

        val app2 = getString(R.string.app_name)
        parent.findViewById<TextView>(R.id.vvi_title)?.text = getString(R.string.automated_calls_not_found_title)
        parent.findViewById<TextView>(R.id.vvi_text)?.text = String.format(getString(R.string.automated_calls_not_found_text), app2)
    }

    override fun onLoading() {
        super.onLoading()
        val app = getString(R.string.app_name)
        view?.findViewById<TextView>(R.id.vvi_title)?.text = getString(R.string.automated_calls_loading_title)
        view?.findViewById<TextView>(R.id.vvi_text)?.text = String.format(getString(R.string.automated_calls_loading_text), app)
    }

    /**
     * INIT starts loading and stays on this step; SUCCESS or FAILURE reports END to the listener
     * and returns it; any other state returns NO_STEP.
     */
    override fun next(value: Any?): StepFragment.Step {
        return when (currentState) {
            StepFragment.State.INIT -> {
                transition(StepFragment.State.LOADING)
                PermissionStep.NO_STEP
            }
            StepFragment.State.SUCCESS, StepFragment.State.FAILURE -> {
                val next = PermissionStep.END
                listener?.onPermissionStep(next)
                next
            }
            else -> PermissionStep.NO_STEP
        }
    }

    override fun transition(state: StepFragment.State, title: String, text: String?) {
        when (state) {
            // Writing 2 makes shouldSkip true for later instances, since 2 >= THRESHOLD; the write
            // is left out when shouldSkip already returns true.
            StepFragment.State.SUCCESS -> if (!shouldSkip()) {
                activity?.getSharedPreferences("permissionScreens", Context.MODE_PRIVATE)
                    ?.edit()
                    ?.putInt("neverAskAgainContacts", 2)
                    ?.apply()
            }
            // The lookup starts before super.transition runs for LOADING.
            StepFragment.State.LOADING -> addContacts()
            else -> {}
        }
        super.transition(state, title, text)
    }

    /**
     * On the first call, this stores the comparison and then calls itself, so the second pass
     * returns the cached value.
     */
    override fun shouldSkip(): Boolean = shouldSkipCache.let {
        if (it == null) {
            val neverAskAgain = activity?.getSharedPreferences("permissionScreens", Context.MODE_PRIVATE)
                ?.getInt("neverAskAgainContacts", 0) ?: 0
            shouldSkipCache = neverAskAgain >= THRESHOLD
            return shouldSkip()
        }
        return it
    }

    private fun addContacts() {
        AppCoroutines.launch {
            val contacts = getVivaContactsList()
            // The fragment may have been detached during the suspending lookup, and getString and
            // startActivity below need it attached.
            if (!isAdded) return@launch
            if (contacts.isEmpty()) {
                runMain {
                    transition(StepFragment.State.UNEXPECTED)
                }
                return@launch
            }
            // Open the system "new contact" screen prefilled with the caller numbers
            val intent = Intent(Intent.ACTION_INSERT).apply {
                type = ContactsContract.Contacts.CONTENT_TYPE
                val app = getString(R.string.app_name)
                val name = getString(R.string.automated_calls_name)
                // Each number becomes one Phone data row, so three numbers give three work numbers
                // on a single contact.
                putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA,
                    contacts.map { toContentValues(it) }.toCollection(ArrayList())
                )
                // The name format gets the app name filled in, as the description text does.
                putExtra(ContactsContract.Intents.Insert.NAME, String.format(name, app))
                // the contacts app's key for going back once the contact is saved
                putExtra("finishActivityOnSaveCompleted", true)
            }
            startActivity(intent)
            runMain {
                // SUCCESS is set as soon as the contacts screen is started, without waiting for
                // the user to save.
                transition(StepFragment.State.SUCCESS)
            }
        }
    }

    companion object {

        const val TAG = "AutomatedCallsFragment"

        const val REQUEST_CODE = 51729

        @JvmStatic
        fun newInstance(): AutomatedCallsFragment {
            return AutomatedCallsFragment()
        }

        /**
         * Two declines, or one SUCCESS write of 2, reach this value and make shouldSkip true.
         */
        private const val THRESHOLD = 2
    }
}

/*
 * Collects the account details for sign-up (email, password, country, phone dial code plus number,
 * and time zone), validates them and stores them on the hosting SignUpActivity's shared customer
 * object before opening a contacts dialog. onCreate first copies any credentials passed in the
 * arguments onto that customer, so that onCreateView can fill in and hide the credential fields.
 * onCreateView loads dial codes from a bundled JSON asset and builds the three spinners, and
 * choosing a country moves the dial-code spinner to that country's code. The next button runs
 * validation and then submitSignUp, and a successful dialog result replaces this screen with the
 * verification fragment.
 */
package app.signup.accountinfo

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import app.signup.dialog.ContactsDialogFragment
import app.util.AuthHelper
import app.util.AppUtils as VivaUtils
import brand.BrandConfig
import com.google.gson.GsonBuilder
import com.nordelia.viva.R
import com.nordelia.viva.signUp.SignUpActivity
import com.nordelia.viva.signUp.models.CallingCode
import com.nordelia.viva.signUp.models.CallingCodeDeserializer
import com.nordelia.viva.signUp.models.Country
import java.io.InputStreamReader
import java.util.Locale
import java.util.TimeZone

class SignUpAccountInfoFragment : Fragment() {

    /**
     * Request code passed to the contacts dialog through setTargetFragment, and matched again in
     * onActivityResult.
     */
    private val targetRequestCode: Int = 1
    /**
     * The password fields are looked up by resource name at runtime and kept nullable, so every
     * later use goes through ?. or !!.
     */
    private var passwordEditText: EditText? = null
    private var confirmPasswordEditText: EditText? = null

    /**
     * Placeholder entry at index 0 of the country spinner, built in onCreateView; validateInputs
     * compares the selected item against it to detect that no country was chosen.
     */
    private lateinit var SPINNER_SELECT: String

    lateinit var emailEditText: EditText

    lateinit var countrySpinner: Spinner
    /**
     * Pairs of ISO code and display name, used to map a selected country name back to its code.
     */
    lateinit var countries: List<Country>

    lateinit var descriptionTextView: TextView

    lateinit var phoneEditText: EditText

    lateinit var dialCodesSpinner: Spinner
    lateinit var timezonesSpinner: Spinner

    lateinit var parentLayout: ConstraintLayout

    companion object {
        private val TAG: String = "signUpAccountInfoFragment"

        /**
         * Arguments are attached only when the bundle has no "barcode" key and either
         * containsCredentials accepts it or it carries an "errorStringId"; in every other case the
         * fragment starts with no arguments.
         */
        fun newInstance(bundle: Bundle?): SignUpAccountInfoFragment {
            val fragment = SignUpAccountInfoFragment()

            if (bundle != null && !bundle.containsKey("barcode") &&
                (TriggerAdapter.containsCredentials(bundle) || bundle.containsKey("errorStringId"))
            ) {
                fragment.setArguments(bundle)
            }

            return fragment
        }

    }

    /**
     * Both comparators use the natural string order with nulls first, so "12" sorts before "3"
     * because strings compare character by character.
     */
    class DialCodeComparator : Comparator<String?> {
        override fun compare(lhs: String?, rhs: String?): Int {
            return compareValues(lhs, rhs)
        }
    }

    class CountryNameComparator : Comparator<String?> {
        override fun compare(lhs: String?, rhs: String?): Int {
            return compareValues(lhs, rhs)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing key gives -1, so a tooltip is shown only for a real positive resource id.
        val errorStringId = arguments?.getInt("errorStringId", -1) ?: -1
        if (errorStringId > 0) {
            // When the credentials were passed in, the email field is hidden, so the tooltip gets
            // no anchor view.
            val anchorView = if (hasCredentials()) null else emailEditText
            (activity as SignUpActivity).showTooltip(
                anchorView,
                parentLayout,
                resources.getString(errorStringId)
            )
            // The key is removed so the same error isn't shown again when the view is recreated
            // from the retained arguments.
            arguments?.remove("errorStringId")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = arguments
        // This runs before onCreateView, so hasCredentials there already sees these values. The
        // single password is also stored as the confirmation, so the two hidden fields match.
        if (bundle != null && TriggerAdapter.containsCredentials(bundle)) {
            (activity as SignUpActivity).customer.email = bundle.getString("email")
            (activity as SignUpActivity).customer.password = bundle.getString("password")
            (activity as SignUpActivity).customer.passwordConfirm = bundle.getString("password")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_signup_account_info, container, false)

        descriptionTextView = view.findViewById(R.id.description_textview)

        emailEditText = view.findViewById(R.id.email_edittext)

        countrySpinner = view.findViewById(R.id.country_spinner)

        // getIdentifier resolves the id by name at runtime instead of through a compile-time R.id
        // constant.
        passwordEditText =
            view.findViewById(resources.getIdentifier("password_edittext", "id", requireActivity().packageName))

        confirmPasswordEditText =
            view.findViewById(resources.getIdentifier("confirm_password_edittext", "id", requireActivity().packageName))

        dialCodesSpinner = view.findViewById(R.id.dial_codes_spinner)

        phoneEditText = view.findViewById(R.id.mobile_edittext)

        timezonesSpinner = view.findViewById(R.id.timezone_spinner)

        parentLayout = view.findViewById(R.id.signupAccountInfoConstraint)

        val nextButton = view.findViewById<AppCompatButton>(R.id.next_button)
        val brandName = VivaUtils.getPref(context, "PartnerBrand")
        descriptionTextView.text =
            String.format(getString(R.string.signup_description), BrandConfig.getAppName(brandName))
        SPINNER_SELECT = String.format("-%s-", resources.getString(R.string.general_select))

        var skipToLoginButton = view.findViewById<TextView>(R.id.skip_to_login_button)

        VivaUtils.getPref(context, "PartnerBrand")
        val hideKeyboardOnFocusLossListener =
            VivaUtils.hideKeyboardOnFocusLoss(context, view)
        // Any field that was not found is null and is skipped by the safe call.
        listOf<EditText?>(emailEditText, passwordEditText, confirmPasswordEditText, phoneEditText)
            .forEach { it?.onFocusChangeListener = hideKeyboardOnFocusLossListener }

        if (hasCredentials()) {
            // credentials are already set in SignUpActivity#customer,
            // so the credential fields are filled in and hidden.
            emailEditText.setText((activity as SignUpActivity).customer.email)
            // The hidden fields are still filled in, so validateInputs finds them non-empty and
            // matching.
            passwordEditText?.setText((activity as SignUpActivity).customer.password)
            confirmPasswordEditText?.setText((activity as SignUpActivity).customer.passwordConfirm)
            // Hide the email, password and confirm password layouts completely
            view.findViewById<LinearLayout>(
                resources.getIdentifier(
                    "emailEditTextLayoutContainer",
                    "id",
                    requireActivity().packageName
                )
            ).visibility =
                View.GONE
            view.findViewById<LinearLayout>(
                resources.getIdentifier(
                    "passwordEditTextLayoutContainer",
                    "id",
                    requireActivity().packageName
                )
            ).visibility =
                View.GONE
            view.findViewById<LinearLayout>(
                resources.getIdentifier(
                    "confirmEditTextLayoutContainer",
                    "id",
                    requireActivity().packageName
                )
            ).visibility =
                View.GONE
        }

        val inputStream = requireContext().assets.open("calling-codes.json")
        val jsonReader = InputStreamReader(inputStream)
        val gson = GsonBuilder().registerTypeAdapter(CallingCode::class.java, CallingCodeDeserializer()).create()
        // The reader is closed by use once Gson has parsed the whole array, with
        // CallingCodeDeserializer building each element.
        val callingCodes: List<CallingCode> = jsonReader.use { reader ->
            gson.fromJson(
                reader,
                Array<CallingCode>::class.java
            )
        }.toList()
        val ids = TimeZone.getAvailableIDs()
        // Zones that use daylight time, plus the device's own zone, are offered in the spinner.
        val defaultZoneId = TimeZone.getDefault().id
        // The device's own zone is kept even if it has no daylight time, so the getPosition call
        // below can find it among the listed IDs.
        val withDSTids =
            ids.filter { id -> TimeZone.getTimeZone(id).useDaylightTime() || id == defaultZoneId }.toTypedArray()

        val timezonesAdapter =
            ArrayAdapter(
                requireContext(),
                R.layout.spinner_list_item,
                withDSTids
            ).also {
                it.setDropDownViewResource(R.layout.signup_spinner_dropdown_item)
            }
        timezonesSpinner.adapter = timezonesAdapter
        timezonesSpinner.setSelection(
            timezonesAdapter.getPosition(TimeZone.getDefault().id)
        )

        // Calling-code values are sorted as plain strings; if several share one value, indexOf
        // below picks the first occurrence.
        val dialCodes = callingCodes.map { callingCode -> callingCode.value }
            .sortedWith(DialCodeComparator())

        dialCodesSpinner.adapter =
            ArrayAdapter(
                requireContext(),
                R.layout.spinner_list_item,
                dialCodes
            ).also {
                it.setDropDownViewResource(R.layout.signup_spinner_dropdown_item)
            }

        try {
            // Selects the first calling code whose dataCodes contain the locale's country. If none
            // matches, casting the null result throws a NullPointerException, and the catch falls
            // back to position 0.
            dialCodesSpinner.setSelection(
                dialCodes.indexOf((callingCodes.firstOrNull { callingCode ->
                    callingCode.dataCodes.contains(resources.configuration.locale.country)
                } as CallingCode).value)
            )
        } catch (e: NullPointerException) {
            dialCodesSpinner.setSelection(0)
        }

        // Names come from displayCountry in the default locale, so they are matched against the
        // configuration locale's displayCountry below.
        countries = Locale.getISOCountries().map { Country(it, Locale("", it).displayCountry) }

        val countryNames = countries.map(Country::countryName).sortedWith(CountryNameComparator())
            .toMutableList()
        // The placeholder goes in after sorting, so it always stays at position 0.
        countryNames.add(0, SPINNER_SELECT)

        countrySpinner.adapter =
            ArrayAdapter(
                requireContext(),
                R.layout.spinner_list_item,
                countryNames
            ).also {
                it.setDropDownViewResource(R.layout.signup_spinner_dropdown_item)
            }

        // indexOf returns -1 when the locale's country name isn't listed, and that case maps to
        // the placeholder at 0. The false argument turns off the selection animation.
        countrySpinner.setSelection(countryNames.indexOf(resources.configuration.locale.displayCountry).let {
            if (it > 0) { it } else { 0 }
        }, false)
        countrySpinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
                // Selecting the placeholder matches no country, so the dial-code spinner is left
                // unchanged; the same happens when no calling code lists the country or its value
                // isn't among the dial codes.
                val countryCode = countries.firstOrNull { c -> c.countryName == parent?.getItemAtPosition(position) }
                val selectedCallingCode = countryCode?.let { c -> callingCodes.firstOrNull {cc -> cc.dataCodes.contains(c.countryCode) } }
                selectedCallingCode?.let { ccn -> dialCodes.indexOf(ccn.value).takeIf { i -> i >= 0 }?.also { index -> dialCodesSpinner.setSelection(index) }}
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {

            }

        }

        nextButton.setOnClickListener { view -> submitSignUp(view) }

        return view
    }

    /**
     * True only for a partner sign-up whose customer already has a non-empty email and password;
     * this decides both whether the fields are hidden and whether the password rules are checked.
     */
    private fun hasCredentials(): Boolean {
        val signupActivity = activity as SignUpActivity
        return (
                signupActivity.isPartnerSignUp()
                        && !signupActivity.customer.email.isNullOrEmpty()
                        && !signupActivity.customer.password.isNullOrEmpty()
                )
    }

    private fun submitSignUp(view: View) {
        // Values are read before validation, but nothing is stored unless validateInputs returns
        // true.
        val email = emailEditText.text.toString()
        val country =
            countrySpinner.selectedItem.toString()
        val password = passwordEditText!!.text.toString()
        val passwordConfirm = confirmPasswordEditText!!.text.toString()
        val phoneCode =
            dialCodesSpinner.selectedItem.toString()
        val phone = phoneEditText.text.toString()
        val timezone =
            timezonesSpinner.selectedItem.toString()

        // Check the input value
        if (!validateInputs()) {
            return
        }

        val customer = (activity as SignUpActivity).customer

        // Validation has already ruled out the placeholder, and every other name in the spinner
        // came from countries, so a match exists.
        val countryCode = (countries.firstOrNull { it.countryName == country } as Country).countryCode

        customer.email = email
        customer.country = countryCode
        customer.password = password
        customer.passwordConfirm = passwordConfirm
        // The dial code and the number are joined with no separator, so a dial code value followed
        // by "123" is stored as that value directly followed by 123.
        customer.phone = (phoneCode + phone)

        if ("viva" == "enel") {
            val subPartnerMap = HashMap<String, String>().apply {
                put("es", "enel-sp")
                put("it", "enel-it")
                put("ro", "enel-ro")
                put("br", "enel-br")
            }

            val lowerCountryCode = countryCode.lowercase(Locale.ROOT)
            customer.subPartner = if (subPartnerMap.containsKey(lowerCountryCode)) {
                subPartnerMap[lowerCountryCode]
            } else {
                // default sub partner for countries without a mapping
                subPartnerMap["it"]
            }
        }
        customer.timezone = timezone

        // The dialog reports back through onActivityResult because this fragment is set as its
        // target.
        val dialogFragment = ContactsDialogFragment.newInstance(customer)
        dialogFragment.setTargetFragment(this, targetRequestCode)
        dialogFragment.show(
            (activity as SignUpActivity).supportFragmentManager,
            SignUpAccountInfoFragment::class.java.simpleName
        )
    }

    // Validates the inputs and shows a tooltip on the first invalid field
    private fun validateInputs(): Boolean {
        // Fields are checked in this order and the first empty one gets the tooltip; fields that
        // were not found are skipped.
        val editTextFields = listOf<EditText?>(
            emailEditText,
            passwordEditText,
            confirmPasswordEditText,
            phoneEditText
        )
        val requiredMessage = resources.getString(R.string.required_field)

        editTextFields.forEach { editText ->
            editText?.let {
                if (AuthHelper.isEmpty(editText.text.toString())) {
                    // Whatever showTooltip returns becomes the validation result, and the checks
                    // stop at the first failure.
                    return (activity as SignUpActivity).showTooltip(
                        editText, parentLayout, requiredMessage
                    )
                }
            }
        }

        // A country still showing the placeholder counts as a missing required field.
        if (countrySpinner.selectedItem.toString() == SPINNER_SELECT) {
            return (activity as SignUpActivity).showTooltip(countrySpinner, parentLayout, requiredMessage)
        }

        if (!AuthHelper.isValidEmail(emailEditText.text.toString())) {
            return (activity as SignUpActivity).showTooltip(
                emailEditText,
                parentLayout,
                resources.getString(R.string.auth_validation_invalid_email)
            )
        }

        // The two fields are compared as strings, so if both fields are missing they compare equal
        // and the check passes.
        if (passwordEditText?.text.toString() != confirmPasswordEditText?.text.toString()) {
            return (activity as SignUpActivity).showTooltip(
                passwordEditText!!,
                parentLayout,
                resources.getString(R.string.auth_validation_password_unmatch)
            )
        }

        val isCredentialsSet = hasCredentials()

        // Password strength, and the rule that the password must not contain the email text, apply
        // only when the credentials were typed here rather than passed in. The email is known to
        // be non-empty at this point, so contains cannot match trivially on an empty string.
        if (
            !isCredentialsSet && (
                    !AuthHelper.isValidPassword(passwordEditText!!.text.toString())
                            || passwordEditText!!.text.contains(emailEditText.text.toString())
                    )
        ) {
            return (activity as SignUpActivity).showTooltip(
                passwordEditText!!,
                parentLayout,
                resources.getString(R.string.form_invalid_password_info)
            )
        }

        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only an OK result from the contacts dialog's own request moves on to verification; any
        // other result leaves this screen in place.
        if (requestCode == targetRequestCode && resultCode == Activity.RESULT_OK) {
            (context as SignUpActivity).replaceFragment(SignUpVerificationFragment())
        }
    }
}

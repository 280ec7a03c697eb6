package brand

import android.app.Activity
import android.content.Context
import android.view.View
import com.nordelia.viva.R

/**
 * What each partner brand changes in the app. The app ships one brand, so every brand name reads
 * the same values.
 */
object BrandConfig {
    /** A view that a brand adds to the login or energy-consent screen. */
    interface Item {
        fun createView(context: Context): View
        fun bind(activity: Activity)
    }

    class BetaFlags(private val signUp: Boolean, private val scan: Boolean, private val getSmartHome: Boolean) {
        fun isSignUpEnabled() = signUp
        fun isScanEnabled() = scan
        fun isGetSmartHomeEnabled() = getSmartHome
    }

    @JvmStatic
    val defaults: BrandConfig get() = this

    val menuItems: List<Item> = emptyList()
    val settingsItems: List<Item> = listOf(EnergyConsentItem())

    @JvmStatic
    fun getBetaFlags() = BetaFlags(signUp = true, scan = true, getSmartHome = true)

    @JvmStatic
    fun getAppName(brand: String?) = "Viva"

    /** The page that the brand's customers are sent to for help; only a legacy brand's takes the customer id (%s). */
    @JvmStatic
    fun getHelpUrl(brand: String?) = if (isLegacyBrand(brand)) "https://help.viva.example/?customer=%s" else "https://help.viva.example/"

    /** The brand's phone number for sales and customer service. */
    @JvmStatic
    fun getBrandSubtitle(brand: String?) = "+4721000000"

    /** A partner brand that the page named (setPartnerBrand) other than the app's own: its customers keep the partner's device limits and help pages. */
    @JvmStatic
    fun isLegacyBrand(brand: String?) = !brand.isNullOrEmpty() && brand != "viva"

    /** A file under assets/web/images/. */
    @JvmStatic
    fun getLogoName(brand: String?) = "logo.png"

    @JvmStatic
    fun getThemeResId(brand: String?) = R.style.AppTheme

    @JvmStatic
    fun getDeviceScreenThemeResId(brand: String?) = R.style.AppTheme
}

/*
 * Declares the backend's HTTP routes as a Retrofit interface, with a companion factory that builds
 * the OkHttp and Retrofit client behind it. Each method is a suspend call whose relative path
 * resolves against the base URL passed to create, and Gson turns JSON bodies into the declared
 * model types. Every request goes through one interceptor that reads the current token from the
 * MainActivity instance at send time, adds JSON and bearer headers, and after an exception retries
 * once as a cache-only request. Callers must get an instance from create before calling any route.
 */
package app.api

import com.nordelia.viva.MainActivity
import com.nordelia.viva.auth.network.requests.AuthenticateBody
import com.nordelia.viva.auth.network.requests.AuthenticateResendBody
import com.nordelia.viva.auth.network.requests.ForgotPasswordBody
import com.nordelia.viva.auth.network.requests.LoginBody
import com.nordelia.viva.auth.network.requests.PowerAuthenticationBody
import com.nordelia.viva.auth.network.requests.ReauthBody
import com.nordelia.viva.auth.network.responses.ForgotPasswordResponse
import com.nordelia.viva.auth.network.responses.ResendResponse
import com.nordelia.viva.devices.models.RemoveDevicesBody
import com.nordelia.viva.devices.models.RemoveDevicesResponse
import com.nordelia.viva.energy.network.requests.ZigbeeDeviceBody
import com.nordelia.viva.energy.network.responses.EnergyDataAggregatedResponse
import com.nordelia.viva.energy.network.responses.EnergyDataDaily
import com.nordelia.viva.events.ResendVerifyPhoneLinkBody
import com.nordelia.viva.events.RestLog
import com.nordelia.viva.iot.awsiot.models.RequestMqttCertificateResponse
import com.nordelia.viva.ipc.CameraObject
import com.nordelia.viva.ipc.DecryptP2pPwdBody
import com.nordelia.viva.ipc.DecryptP2pPwdResponse
import com.nordelia.viva.ipc.GetFwFileResponse
import com.nordelia.viva.ipc.GetFwVersionResponse
import com.nordelia.viva.ipc.IsA218UpgradingBody
import com.nordelia.viva.ipc.IsA218UpgradingResponse
import com.nordelia.viva.ipc.UploadSnapshotBody
import com.nordelia.viva.lge.AuthenticateResponse
import com.nordelia.viva.lge.DeviceProfile
import com.nordelia.viva.lge.GetDeviceIdsResponse
import com.nordelia.viva.lge.GetDeviceProfileBody
import com.nordelia.viva.lge.GetParamsResponse
import com.nordelia.viva.lge.LgAuthenticateBody
import com.nordelia.viva.lge.LoggedInResponse
import com.nordelia.viva.lge.SendCommandBody
import com.nordelia.viva.lge.SendCommandResponse
import com.nordelia.viva.login.models.LoginAuthenticateResponse
import com.nordelia.viva.login.models.LoginResponse
import com.nordelia.viva.main.network.requests.PartnerBody
import com.nordelia.viva.main.network.responses.RefreshTokenResponse
import com.nordelia.viva.network.models.Core
import com.nordelia.viva.payment.network.requests.AttachPaymentBody
import com.nordelia.viva.payment.network.requests.BillingHistoryBody
import com.nordelia.viva.payment.network.requests.CancelSubscriptionBody
import com.nordelia.viva.payment.network.requests.CustomerStripeBody
import com.nordelia.viva.payment.network.requests.EphemeralKeysBody
import com.nordelia.viva.payment.network.requests.SubscriptionPlanPaymentBody
import com.nordelia.viva.payment.network.requests.UpdateCustomerStripeBody
import com.nordelia.viva.payment.network.requests.UpdateSubscriptionBody
import com.nordelia.viva.payment.network.responses.BillingHistoryResponse
import com.nordelia.viva.payment.network.responses.CancelSubscriptionResponse
import com.nordelia.viva.payment.network.responses.CustomerStripeObject
import com.nordelia.viva.payment.network.responses.EphemeralKeysResponse
import com.nordelia.viva.payment.network.responses.PaymentResponse
import com.nordelia.viva.payment.network.responses.StripeResponse
import com.nordelia.viva.payment.network.responses.SubscriptionPlansResponse
import com.nordelia.viva.rulesEngine.model.RulesEngineDataModel
import com.nordelia.viva.rulesEngine.model.RulesEngineDataModelList
import com.nordelia.viva.rulesEngine.model.SupportedCommandsAndEventsList
import com.nordelia.viva.rulesEngine.network.request.ToogleRule
import com.nordelia.viva.rulesEngine.network.request.UserInfo
import com.nordelia.viva.rulesEngine.network.request.UserInfoWithRuleID
import com.nordelia.viva.rulesEngine.network.response.RulesResponse
import com.nordelia.viva.security.repository.InsuranceFlagBody
import com.nordelia.viva.security.repository.NsrUserInfoBody
import com.nordelia.viva.security.repository.WalletBody
import com.nordelia.viva.security.repository.WalletResponse
import com.nordelia.viva.signUp.models.Customer
import com.nordelia.viva.thermostat.network.SetThermostatZoneSettingsResponse
import com.nordelia.viva.thermostat.network.TempSettingsVPNLessBody
import com.nordelia.viva.wizard.permissions.TwilioInfo

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

import customers.CreateCustomerResponse

import logging.Logger2

import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Because each method returns Response<T>, a non-2xx status comes back as a value with
 * isSuccessful false and an errorBody, while connection or timeout failures are thrown from the
 * suspend call. Query parameters marked encoded = true are put into the URL as given, so callers
 * must pass values that are already URL-encoded; parameters without that flag are encoded by
 * Retrofit.
 */
interface VivaApi {

    // auth

    @POST("auth/v1/Login")
    suspend fun login(
        @Query("app.uid", encoded = true) uid: String,
        @Query("app.lang", encoded = true) lan: String,
        @Query("app.osver", encoded = true) vos: String,
        @Query("app.platform", encoded = true) platform: String,
        @Query("app.locale", encoded = true) locale: String,
        @Query("app.model", encoded = true) model: String,
        @Query("app.v", encoded = true) version: String,
        @Query("serial", encoded = true) serial: String,
        @Body body: LoginBody
    ): Response<LoginResponse>

    /**
     * Sends the serial as a query parameter and the credentials as the JSON body, and parses the
     * reply as LoginAuthenticateResponse rather than the LoginResponse returned by login.
     */
    @POST("auth/v1/Authenticate")
    suspend fun authenticate(
        @Query("serial", encoded = true) serial: String,
        @Body body: AuthenticateBody
    ): Response<LoginAuthenticateResponse>

    @POST("auth/v1/Forgot")
    suspend fun forgotPassword(@Body body: ForgotPasswordBody): Response<ForgotPasswordResponse>

    /**
     * Returns the raw ResponseBody, so Gson does not parse the reply and the caller reads it
     * directly.
     */
    @POST("auth/v1/Purge")
    suspend fun purgeAuthentication(@Body body: PartnerBody): Response<ResponseBody>

    /**
     * Uses the query keys exactly as written; the OS version goes under "app.osvar" here, while
     * login sends it as "app.osver".
     */
    @POST("auth/v1/Validate")
    suspend fun validateSession(
        @Query("app.locale", encoded = true) locale: String,
        @Query("app.model", encoded = true) model: String,
        @Query("app.v", encoded = true) version: String,
        @Query("app.osvar", encoded = true) osvar: String,
        @Query("app.lang", encoded = true) lang: String,
        @Body body: PartnerBody
    ): Response<RefreshTokenResponse>

    /**
     * Like purgeAuthentication, hands back the unparsed ResponseBody.
     */
    @POST("auth/v1/Reauth")
    suspend fun reauth(@Body body: ReauthBody): Response<ResponseBody>

    /**
     * Shares the auth/v1/Resend route with resendVerifyPhoneLink; the two differ only in body type
     * and in how the reply is parsed.
     */
    @POST("auth/v1/Resend")
    suspend fun resendAuthentication(@Body body: AuthenticateResendBody): Response<ResendResponse>

    /**
     * Callers may leave out the body, and a new ResendVerifyPhoneLinkBody() is sent. The reply is
     * typed Any, so Gson gives back its generic maps and lists rather than a model.
     */
    @POST("auth/v1/Resend")
    suspend fun resendVerifyPhoneLink(
        @Body body: ResendVerifyPhoneLinkBody = ResendVerifyPhoneLinkBody()
    ): Response<Any>

    /**
     * Sent as a POST with no body; the uid and v2 values go only in the query string, unencoded by
     * Retrofit.
     */
    @POST("client/mqttKeyPair")
    suspend fun requestMqttCertificate(
        @Query(value = "app.uid", encoded = true) uid: String,
        @Query(value = "v2", encoded = true) v2: String,
    ): Response<RequestMqttCertificateResponse>



    // customers

    @POST("v1/customers")
    suspend fun createCustomer(
        @Query(value = "dataVersion", encoded = true) dataVersion: String,
        @Query(value = "caller", encoded = true) caller: String,
        @Query(value = "app.uid", encoded = true) uid: String,
        @Query(value = "app.lang", encoded = true) lang: String,
        @Query(value = "ihd", encoded = true) ihd: Int,
        @Body body: Customer
    ): Response<CreateCustomerResponse>



    // devices

    @POST("app/v1/DisableDevices")
    suspend fun disableDevices(@Body body: RemoveDevicesBody):
            Response<RemoveDevicesResponse>





    // thermostat

    @POST("actions/set_thermostat_zone_settings")
    suspend fun setThermostatZoneSettings(
        @Query("app.uid") uid: String?,
        @Query("targetTemp") tempTarget: String?,
        @Query("zoneId") zoneId: String?,
        @Query("lastSetTimestamp") lastSetTimestamp: String?,
        @Query("power") power: String?,
        @Query("mode") mode: String?,
        @Query("fan") fan: String?,
        @Query("swing") swing: String?,
        @Query("keyPressed") keyPressed: String?
    ): Response<SetThermostatZoneSettingsResponse>

    /**
     * Sends the thermostat settings as a JSON body to the core Execute route instead of as query
     * parameters, and parses the reply into the same SetThermostatZoneSettingsResponse as the
     * query-based call.
     */
    @POST("core/V2017_02_24/Execute")
    suspend fun setThermostatZoneSettingsVpnless(
        @Body body: TempSettingsVPNLessBody?
    ): Response<SetThermostatZoneSettingsResponse>



    // stripe

    @POST("stripe/v1/CreateEphemeralKeys")
    suspend fun createEphemeralKeys(
        @Body body: EphemeralKeysBody
    ): Response<EphemeralKeysResponse>

    /**
     * createSubscription and updateSubscription both parse their replies into PaymentResponse, so
     * callers can handle the two results the same way.
     */
    @POST("stripe/v1/CreateSubscription")
    suspend fun createSubscription(
        @Body body: SubscriptionPlanPaymentBody
    ): Response<PaymentResponse>

    @POST("stripe/v1/UpdateSubscription")
    suspend fun updateSubscription(
        @Body body: UpdateSubscriptionBody
    ): Response<PaymentResponse>

    @POST("stripe/v1/UpdateCustomer")
    suspend fun updateStripeCustomer(
        @Body body: UpdateCustomerStripeBody
    ): Response<CustomerStripeObject>

    /**
     * getStripeCustomer and getSubscriptionPlans send the same CustomerStripeBody type; only the
     * route and the response model differ.
     */
    @POST("stripe/v1/GetCustomer")
    suspend fun getStripeCustomer(
        @Body body: CustomerStripeBody
    ): Response<CustomerStripeObject>

    @POST("stripe/v1/GetPlans")
    suspend fun getSubscriptionPlans(
        @Body body: CustomerStripeBody
    ): Response<SubscriptionPlansResponse>

    @POST("stripe/v1/CancelSubscription")
    suspend fun cancelSubscription(
        @Body body: CancelSubscriptionBody
    ): Response<CancelSubscriptionResponse>

    @POST("stripe/v1/BillingHistory")
    suspend fun getBillingHistory(
        @Body body: BillingHistoryBody
    ): Response<BillingHistoryResponse>

    /**
     * The reply is parsed into StripeResponse, not into the customer or subscription models used
     * by the other payment routes.
     */
    @POST("stripe/v1/AttachPayment")
    suspend fun attachPayment(
        @Body body: AttachPaymentBody
    ): Response<StripeResponse>



    // neosurance

    @POST("app/v1/SwitchInsurance")
    suspend fun switchInsurance(
        @Body body: InsuranceFlagBody
    ): Response<Any>

    /**
     * Sends WalletBody to the wallet route and parses the reply as WalletResponse.
     */
    @POST("neosurance/v1/GetWallet")
    suspend fun getWallet(@Body body: WalletBody): Response<WalletResponse>

    /**
     * Sent as POST, while getCoreCameraInfo and getCoreTwilioInfo reach the same GetCustomerInfo
     * route with GET. The payload is read as NsrUserInfoBody.Info inside a Core wrapper.
     */
    @POST("core/V2017_02_24/GetCustomerInfo")
    suspend fun getCoreNsrUserInfo(): Response<Core<NsrUserInfoBody.Info>>

    /**
     * getNsrUserInfo, getTwilioInfo and getCameraInfo send the same GET customer/info request with
     * the same uid; each reads a different model out of the same JSON reply.
     */
    @GET("customer/info")
    suspend fun getNsrUserInfo(
        @Query(value = "app.uid", encoded = true) uid: String,
    ): Response<NsrUserInfoBody.Info>



    // garnorex ipc

    @POST("garnorex-ipc/V1/UploadSnapshot")
    suspend fun uploadSnapshot(@Body body: UploadSnapshotBody): Response<Any>

    /**
     * Like getFwVersion, this is a POST with no body and no parameters, so the server can only
     * identify the caller by the Authorization header the interceptor adds.
     */
    @POST("garnorex-ipc/V1/GetFWFile")
    suspend fun getFwFile(): Response<GetFwFileResponse>

    @POST("garnorex-ipc/V1/GetFWVersion")
    suspend fun getFwVersion(): Response<GetFwVersionResponse>

    @POST("garnorex-ipc/V1/DecryptP2pPwd")
    suspend fun decryptP2pPwd(
        @Body body: DecryptP2pPwdBody
    ): Response<DecryptP2pPwdResponse>

    /**
     * Sends an IsA218UpgradingBody and parses an IsA218UpgradingResponse from the route that
     * reports whether the device has received the new firmware file.
     */
    @POST("garnorex-ipc/V1/HasDeviceReceivedNewFwFile")
    suspend fun hasDeviceReceivedNewFw(
        @Body body: IsA218UpgradingBody
    ): Response<IsA218UpgradingResponse>

    @GET("customer/info")
    suspend fun getTwilioInfo(
        @Query(value = "app.uid", encoded = true) uid: String,
    ): Response<TwilioInfo>

    /**
     * getCoreCameraInfo and getCoreTwilioInfo share this GET route and its Core wrapper, and
     * differ only in the payload type Gson fills.
     */
    @GET("core/V2017_02_24/GetCustomerInfo")
    suspend fun getCoreCameraInfo(): Response<Core<CameraObject.Info>>

    @GET("core/V2017_02_24/GetCustomerInfo")
    suspend fun getCoreTwilioInfo(): Response<Core<TwilioInfo>>

    @GET("customer/info")
    suspend fun getCameraInfo(
        @Query(value = "app.uid", encoded = true) uid: String,
    ): Response<CameraObject.Info>




    // lg

    @GET("lg-ac/v1/GetParams")
    suspend fun getParams(): Response<GetParamsResponse>

    /**
     * Takes LgAuthenticateBody and returns AuthenticateResponse from the lg-ac package, not the
     * app's own login types.
     */
    @POST("lg-ac/v1/Authenticate")
    suspend fun authenticateLg(
        @Body body: LgAuthenticateBody
    ): Response<AuthenticateResponse>

    @POST("lg-ac/v1/GetDeviceProfile")
    suspend fun getDeviceProfile(
        @Body body: GetDeviceProfileBody
    ): Response<DeviceProfile>

    @POST("lg-ac/v1/SendCommand")
    suspend fun sendLgCommand(@Body body: SendCommandBody): Response<SendCommandResponse>

    /**
     * A POST with no body whose LoggedInResponse comes back based on the request headers alone.
     */
    @POST("lg-ac/v1/LoggedIn")
    suspend fun loggedIn(): Response<LoggedInResponse>

    /**
     * getParams and getDeviceIds are the two lg-ac routes sent as GET; the others in this group
     * use POST.
     */
    @GET("lg-ac/v1/GetDeviceIds")
    suspend fun getDeviceIds(): Response<GetDeviceIdsResponse>






    // rules

    @POST("rules-engine/V1/ToggleRule")
    suspend fun toggleRule(@Body body: ToogleRule): Response<RulesResponse>

    /**
     * listRules and getProductRulesInfo send the same UserInfo body but parse different response
     * models.
     */
    @POST("rules-engine/V1/ListRules")
    suspend fun listRules(@Body body: UserInfo): Response<RulesEngineDataModelList>

    /**
     * createRule and editRule both post a full RulesEngineDataModel; deleteRule needs only
     * UserInfoWithRuleID.
     */
    @POST("rules-engine/V1/CreateRule")
    suspend fun createRule(@Body body: RulesEngineDataModel): Response<RulesResponse>

    @POST("rules-engine/V1/DeleteRule")
    suspend fun deleteRule(@Body body: UserInfoWithRuleID): Response<RulesResponse>

    @POST("rules-engine/V1/EditRule")
    suspend fun editRule(@Body body: RulesEngineDataModel): Response<RulesResponse>

    @POST("rules-engine/V1/GetProductRulesInfo")
    suspend fun getProductRulesInfo(
        @Body body: UserInfo
    ): Response<SupportedCommandsAndEventsList>


    // energy

    @POST("power/v1/GetEnergyData")
    suspend fun getEnergyData(): Response<EnergyDataDaily>

    /**
     * Posts PowerAuthenticationBody to the power route, but parses the reply into the same
     * LoginResponse type that login uses.
     */
    @POST("power/v1/Authenticate")
    suspend fun authenticatePower(
        @Body body: PowerAuthenticationBody
    ): Response<LoginResponse>

    /**
     * Sends ZigbeeDeviceBody and expects EnergyDataAggregatedResponse, whereas getEnergyData sends
     * no body at all.
     */
    @POST("power/v1/GetAggregatedData")
    suspend fun getAggregatedEnergyData(
        @Body body: ZigbeeDeviceBody
    ): Response<EnergyDataAggregatedResponse>




    /**
     * The reply is a top-level JSON array, which Gson binds straight into Array<RestLog>.
     */
    @GET("gateway/log")
    suspend fun getGatewayLog(
        @Query(value = "app.uid", encoded = true) uid: String,
    ): Response<Array<RestLog>>


    /**
     * These query parameters lack encoded = true, so Retrofit URL-encodes token, app.uid and
     * device before the POST goes out.
     */
    @POST("actions/generate_pulse")
    suspend fun generatePulse(
        @Query("token") token: String,
        @Query("app.uid") appUid: String,
        @Query("device") device: String
    ): Response<Any>


    /**
     * Holds the shared request interceptor and the factory that turns a base URL into a working
     * VivaApi.
     */
    companion object {

        // Because this is a getter, each access builds a new Interceptor. The token is read inside
        // the lambda on every request, so a changed token is used from the next call on without
        // rebuilding the client.
        private val addAuthHeader: Interceptor
            get() {
                // Set the authentication header manually
                return Interceptor { chain ->
                    val instance = MainActivity.getInstance2()
                    // When getInstance2 returns null or the instance has no token, the empty
                    // string is used, and the Authorization header is then skipped below.
                    val token = instance?.getToken() ?: ""

                    // header() replaces any earlier value of the same name, so these two JSON
                    // headers override whatever the caller's request carried.
                    val requestBuilder = chain.request().newBuilder()
                        .header("Content-Type", "application/json")
                        .header("Accept", "application/json")

                    // With a token of "abc" the request carries "Authorization: Bearer abc"; with
                    // an empty token the request is still sent without the header, and only an
                    // error is logged.
                    if (token.isNotEmpty()) {
                        // Add token only if it's not null or empty
                        requestBuilder.header("Authorization", "Bearer $token")
                    } else {
                        // Log a message indicating that token is null or empty
                        Logger2.getInstance().e("VivaApi Error: token is null or empty")
                    }

                    try {
                        // return@Interceptor returns from the lambda, not from the getter.
                        return@Interceptor chain.proceed(requestBuilder.build())
                    } catch (e: Exception) {
                        // Any exception from proceed lands here, including timeouts and refused
                        // connections, and is logged with its message before the cache retry.
                        Logger2.getInstance().e("VivaApi exception error: ${e.message}")
                        e.printStackTrace()
                        // Retry the original request, served from the cache only
                        val newRequest: Request =
                            chain.request().newBuilder()
                                .header("Cache-Control", "public, only-if-cached, max-stale=1000")
                                .build()
                        // This retry is built from chain.request(), so it carries none of the
                        // headers added above. OkHttp answers only-if-cached with an unsuccessful
                        // 504 response when no cached copy satisfies it, and max-stale=1000
                        // accepts a copy up to 1000 seconds old.
                        val cachedResponse = chain.proceed(newRequest)
                        // Without a usable cached copy, the original network error goes to the
                        // caller.
                        if (!cachedResponse.isSuccessful && e is IOException) {
                            // The unused cached response is closed before the exception is thrown,
                            // so its body is released.
                            cachedResponse.close()
                            // For example, a read timeout with no cached copy rethrows the
                            // original timeout, and the suspend call throws it to the caller.
                            throw e
                        }
                        // Reached when the cache served the request, or when the original
                        // exception was not an IOException; in that second case even an
                        // unsuccessful cache reply is returned.
                        return@Interceptor cachedResponse
                    }
                }
            }

        // Retrofit resolves each method's relative path against endpoint, so a base ending in
        // "api/" turns "auth/v1/Login" into "api/auth/v1/Login". Every call builds its own
        // OkHttpClient with 20-second connect and read timeouts, and with it a separate connection
        // pool.
        fun create(endpoint: String?): VivaApi {
            // Create OkHttpClient instance
            val okClient = OkHttpClient.Builder()
                .addInterceptor(addAuthHeader)
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build()

            // Build Retrofit instance
            val retrofit = Retrofit.Builder()
                .baseUrl(endpoint)
                .addConverterFactory(GsonConverterFactory.create())
                .client(okClient)
                .build()

            // Retrofit returns a dynamic proxy in which each annotated method builds and runs the
            // matching HTTP call through okClient.
            return retrofit.create(VivaApi::class.java)
        }
    }
}

package customers

/** The answer to v1/customers: the new customer's id and the app token for it. */
data class CreateCustomerResponse(val customerId: String? = null, private val token: String = "") {
    fun token(): String = token
}

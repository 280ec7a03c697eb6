package callbacks

/** Told when the success page's button is pressed. */
fun interface SuccessListener {
    fun onButtonClick()
}

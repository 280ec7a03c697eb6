package strings

/** True when this text is the given one; a null text matches nothing. */
fun String?.matchesText(text: String): Boolean = this == text

package text

/**
 * Appends [value] to this [Appendable], using [transform] when it is given.
 */
fun <T> Appendable.appendValue(value: T, transform: ((T) -> CharSequence)?) {
    if (transform != null)
        append(transform(value))
    else if (value == null || value is CharSequence)
        // Appendable writes a null value as the four characters "null".
        append(value as CharSequence?)
    else if (value is Char)
        append(value)
    else
        append(value.toString())
}

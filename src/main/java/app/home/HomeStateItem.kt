/*
 * Holds a home state's lowercase key and its display text as a value type: two items are equal,
 * and hash alike, only when both title and description match.
 */
package app.home

class HomeStateItem(
    val title: String,
    val description: String
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is HomeStateItem) return false
        if (title != other.title) return false
        if (description != other.description) return false
        return true
    }

    override fun hashCode(): Int {
        var result: Int = title.hashCode()
        result = 31 * result + description.hashCode()
        return result
    }

    override fun toString(): String {
        return "HomeStateList(title=$title, description=$description)"
    }
}

package xmlstate

import android.content.res.Resources
import android.content.res.XmlResourceParser
import android.util.AttributeSet
import android.util.TypedValue
import org.xmlpull.v1.XmlPullParser
import xmlnode.XmlNode

/** Reads an XML resource one parser event at a time into XmlNodes. */
object XmlStateReader {
    class Builder internal constructor(private val res: Resources, private val theme: Resources.Theme?) {
        private class Open(val name: String, val attributes: Map<String, String>, val children: MutableList<XmlNode> = mutableListOf())

        private val open = ArrayDeque<Open>()
        private var root: XmlNode? = null

        internal fun start(name: String, attrs: AttributeSet) {
            val values = LinkedHashMap<String, String>()
            for (i in 0 until attrs.attributeCount) {
                values[attrs.getAttributeName(i)] = resolve(attrs.getAttributeValue(i))
            }
            open.addLast(Open(name, values))
        }

        internal fun end() {
            val done = open.removeLast()
            val node = XmlNode(done.name, done.attributes, done.children.toList())
            if (open.isEmpty()) root = node else open.last().children.add(node)
        }

        /** "?123" is a theme attribute and "@123" a resource; both read as their string form. */
        private fun resolve(value: String): String {
            val id = value.drop(1).toIntOrNull() ?: return value
            val typed = TypedValue()
            return when {
                value.startsWith("?") && theme != null && theme.resolveAttribute(id, typed, true) -> typed.coerceToString()?.toString() ?: value
                value.startsWith("@") && id != 0 -> runCatching { res.getValue(id, typed, true); typed.coerceToString()?.toString() }.getOrNull() ?: value
                else -> value
            }
        }

        fun build(): XmlNode = root ?: throw IllegalStateException("no element was read")
    }

    fun createBuilder(parser: XmlResourceParser, res: Resources, theme: Resources.Theme?, attrs: AttributeSet) = Builder(res, theme)

    fun isEndOfDocument(parser: XmlResourceParser): Boolean = parser.eventType == XmlPullParser.END_DOCUMENT

    /** Opens an element on a start tag and closes it on an end tag; returns the new depth. */
    fun processTag(parser: XmlResourceParser, res: Resources, attrs: AttributeSet, theme: Resources.Theme?, builder: Builder, depth: Int): Int =
        when (parser.eventType) {
            XmlPullParser.START_TAG -> {
                builder.start(parser.name, attrs)
                depth + 1
            }
            XmlPullParser.END_TAG -> {
                builder.end()
                depth - 1
            }
            else -> depth
        }
}

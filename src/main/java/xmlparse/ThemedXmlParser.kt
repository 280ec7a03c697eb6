/*
 * Steps an XML resource parser to the end of the document, passing each position to XmlStateReader
 * with the resources and theme. It returns the node the shared builder has assembled.
 */
package xmlparse

import android.content.res.Resources
import android.content.res.XmlResourceParser
import android.util.Xml
import xmlnode.XmlNode
import xmlstate.XmlStateReader

object ThemedXmlParser {

    fun parse(theme: Resources.Theme?, res: Resources, parser: XmlResourceParser): XmlNode {
        var currentDepth = 0
        val attrs = Xml.asAttributeSet(parser)
        val builder = XmlStateReader.createBuilder(parser, res, theme, attrs)
        while (!XmlStateReader.isEndOfDocument(parser)) {
            // The depth returned by each call is fed into the next one.
            currentDepth = XmlStateReader.processTag(
                parser, res, attrs, theme,
                builder, currentDepth
            )
            // The parser is advanced only after processing, so its starting position is handled
            // first.
            parser.next()
        }

        return builder.build()
    }
}

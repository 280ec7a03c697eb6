/*
 * Decides whether the app uses the standard or tablet layout by reading a bundled XML resource,
 * and falls back to STANDARD when the resource cannot be read. The companion is itself the
 * resolver, exposed as factory for Java callers, and resolveType simply delegates to
 * getLayoutType.
 */
package app.layout

import android.content.Context
import android.content.res.XmlResourceParser
import com.nordelia.viva.R
import logging.Logger2
import org.xmlpull.v1.XmlPullParser

class LayoutConfig {
    enum class LayoutType {STANDARD, TABLET}

    interface LayoutResolver {
        fun getLayoutType(context: Context): LayoutType
        fun resolveType(context: Context): LayoutType
    }

    companion object : LayoutResolver {
        @JvmField
        val factory: LayoutResolver = this

        override fun resolveType(context: Context): LayoutType = getLayoutType(context)

        // Reads the layout type from the first attribute of the "layout" tag in R.xml.layout_config
        override fun getLayoutType(context: Context): LayoutType {
            val defaultValue: LayoutType  = LayoutType.valueOf("STANDARD")
            var type: LayoutType? = defaultValue
            var xmlParser: XmlResourceParser? = null

            try {
                xmlParser = context.resources.getXml(R.xml.layout_config)
                while (xmlParser.eventType != XmlPullParser.END_DOCUMENT) {
                    // Every "layout" start tag overwrites the type, so the last one in the
                    // document wins.
                    if (xmlParser.eventType == XmlPullParser.START_TAG) {
                        if (xmlParser.name == "layout") {
                            val strType: String = xmlParser.getAttributeValue(0)
                            Logger2.getInstance().log(strType)
                            // valueOf needs an exact constant name such as "TABLET"; any other
                            // text throws, which the catch below turns into a log line while type
                            // keeps its earlier value.
                            type = LayoutType.valueOf(strType)
                        }
                    }
                    xmlParser.next()
                }
            } catch (e: Exception) {
                Logger2.getInstance().log("Layout xml values missing or broken!!")
                e.printStackTrace()
            } finally {
                xmlParser?.close()
            }
            return type ?: defaultValue
        }
    }
}

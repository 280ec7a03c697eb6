package xmlnode

/** An element of a parsed XML resource, with its attributes (theme references resolved) and children. */
data class XmlNode(val name: String, val attributes: Map<String, String>, val children: List<XmlNode>)

package text



/**
 * [MatchGroup] is a container for match substring and its range.
 */
public data class MatchGroup(val value: String, val range: IntRange)

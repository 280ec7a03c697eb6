package text

import mf.i_2

/**
 * [MatchGroup] is a container for match substring and its range.
 */
public data class MatchGroup(val value: String, val range: i_2)

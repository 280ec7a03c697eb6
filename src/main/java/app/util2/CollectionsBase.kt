package app.util2

/** The base that ListUtils extends; it adds nothing of its own. */
open class CollectionsBase

package app.rulesengine.edit

/** One row of a rule's trigger summary: what it is and what is chosen for it. */
class SummaryItem(val title: String, var summary: String)

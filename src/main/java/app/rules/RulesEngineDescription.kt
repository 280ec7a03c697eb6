package app.rules

/** What the rules screens ask of the activity that hosts them: its toolbar and explanation line. */
interface RulesEngineDescription {
    fun setTitle(title: String)
    fun setDescription(description: String)
    fun setToolbarTitle(title: String)
    fun showExplanation(text: String)
    fun hideExplanation()
    fun setAddMenuItemVisible(isEditRuleFragment: Boolean)
    fun showCloseNavigationIcon()
    fun showToolbar()
    fun hideToolbar()
}

/*
 * Hosts the rules engine screens in one fragment container. It starts with SelveTroFragment and
 * swaps in a tutorial wizard or the trigger selection when a rule is added. It implements
 * RulesEngineDescription so that hosted fragments can set the toolbar title, the navigation icon,
 * the explanation text and whether the add item shows. While it is open, MainActivity controls are
 * disabled and the bottom navigation is hidden. Both are restored only when back is pressed with
 * nothing left to pop. Up navigation either closes the wizard, pops a fragment or asks for
 * confirmation before closing.
 */
package com.nordelia.viva.rulesEngine

import android.content.DialogInterface
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.rules.RulesEngineDescription
import app.rules.wizard.TriggerSelectionFragment
import com.nordelia.viva.BottomNavigationController
import com.nordelia.viva.MainActivity
import com.nordelia.viva.R
import com.nordelia.viva.models.Wizard
import com.nordelia.viva.models.WizardSteps
import com.nordelia.viva.wizard.WizardFragment
import app.layout.LayoutConfig
import app.layout.LayoutConfig.LayoutType
import logging.Logger2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import selvetro.SelveTroFragment
import brand.BrandConfig
import app.devicesetup.DeviceSetup
import app.util.AppUtils as VivaUtils

class RulesEngineActivity : AppCompatActivity(), RulesEngineDescription {
    private lateinit var actionToolBar: Toolbar
    lateinit var rulesExplanation: TextView
    private var addMenuItem: MenuItem? = null
    /**
     * Filled from the "previousView" intent extra in onCreate and stays null when that extra is
     * absent; only this class can assign it.
     */
    var previousView: String? = null
        private set
    /**
     * Starts as false and is overwritten only when the intent carries an "Install" extra.
     */
    var install: Boolean? = false
        private set

    /**
     * Reverses hideExplanation; setDescription from the interface also lands here.
     */
    override fun showExplanation(text: String) {
        rulesExplanation.visibility = View.VISIBLE
        rulesExplanation.text = text
    }

    /**
     * popBackStackImmediate pops synchronously and returns true only when an entry existed, so the
     * icon reset and menu refresh apply to the fragment now shown. With an empty stack, the bridge
     * reset and the restored MainActivity controls and bottom navigation run before super, which
     * then closes the activity.
     */
    override fun onBackPressed() {
        val instance = MainActivity.getInstance()
        if (supportFragmentManager.popBackStackImmediate()) {
            actionToolBar.setNavigationIcon(R.drawable.ic_back_grey)
            invalidateOptionsMenu()
        } else {
            Logger2.getInstance().log("close rules engine")
            DeviceSetup.bridge.reset()
            instance.setControlsEnabled(true)
            BottomNavigationController.getInstance().setVisible2(true)
            super.onBackPressed()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        // custom theme
        val partnerBrand = VivaUtils.getPref(applicationContext, "PartnerBrand")
        if (partnerBrand != "") {
            setTheme(BrandConfig.getThemeResId(partnerBrand))
        }

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_rules_engine)
        rulesExplanation = findViewById(R.id.rules_engine_explanation)

        actionToolBar = findViewById(R.id.rules_toolbar)
        actionToolBar.title = getString(R.string.rules_engine_home_screen_title)
        actionToolBar.setNavigationIcon(R.drawable.ic_back_grey)
        setSupportActionBar(actionToolBar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)


        val instance = MainActivity.getInstance()
        // Paired with the restore in onBackPressed; any other way of leaving the activity leaves
        // MainActivity controls disabled.
        instance.setControlsEnabled(false)
        BottomNavigationController.getInstance().setVisible2(false)
        if(intent.extras!=null && intent.extras!!.containsKey("previousView")) {
            previousView = intent.extras!!.getString("previousView")
        }
        if(intent.extras!=null && intent.extras!!.containsKey("Install")) {
            install = intent.extras!!.getBoolean("Install")
        }

        // Only on first creation; after recreation the fragment manager restores the container
        // itself. The root fragment is not put on the back stack, so back from it reaches the
        // empty-stack branch of onBackPressed.
        if (savedInstanceState == null) {
            supportFragmentManager
                    .beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right,
                            R.anim.slide_out_left)
                    .replace(R.id.rules_fragment_container, SelveTroFragment.newInstance(), "SelveTroFragment")
                    .commit()
        }

        // Forces onPrepareOptionsMenu, which looks up addMenuItem and hides it until a fragment
        // calls setAddMenuItemVisible.
        invalidateOptionsMenu();
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
            // The layout type decides which of two menus is inflated, and onPrepareOptionsMenu
            // looks up the matching item id.
            if (LayoutConfig.resolveType(MainActivity.getInstance().getApplicationContext()) == LayoutType.TABLET) {
                menuInflater.inflate(R.menu.menu_devices_tablet, menu)
            } else {
                menuInflater.inflate(R.menu.menu_devices, menu)
            }

            return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Phone and tablet add items share this path, and tablet clicks come in through
            // performAddClick.
            R.id.action_add, R.id.action_add_tablet -> {
                displayAddRule()
                // These keys are cleared each time a new rule is started, so no values from an
                // earlier rule remain under them.
                VivaUtils.removePref(applicationContext, "RulesActions")
                VivaUtils.removePref(applicationContext, "RulesID")
                VivaUtils.removePref(applicationContext, "RulesTrigger")
                VivaUtils.removePref(applicationContext, "availableDeviceForActions")

                // Hidden so it cannot be tapped again while a rule is being added; only
                // setAddMenuItemVisible or onCloseRuleConfirmed show it again.
                item.isVisible = false;
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        if (LayoutConfig.resolveType(MainActivity.getInstance().getApplicationContext()) == LayoutType.TABLET) {
            addMenuItem = menu?.findItem(R.id.action_add_tablet)
            // The tablet item uses an action view, so its clicks are forwarded by hand into
            // onOptionsItemSelected.
            addMenuItem?.getActionView()?.setOnClickListener { view -> this.performAddClick(view) }
        } else {
            addMenuItem = menu?.findItem(R.id.action_add)
        }
        // Runs after every invalidateOptionsMenu, so each refresh hides the add item again.
        addMenuItem?.isVisible = false
        return true
    }


    /**
     * The wizard is checked first, then EditRuleFragment, then SelveTroFragment. If the
     * matching fragment is present but not visible, a confirmation is shown instead of going back.
     */
    override fun onSupportNavigateUp(): Boolean {
        // Just this activity.
        val instance2 = this
        val fragment = supportFragmentManager.findFragmentByTag("EditRuleFragment")
        val fragment2 = supportFragmentManager.findFragmentByTag("SelveTroFragment")
        val wizard = instance2.supportFragmentManager.findFragmentByTag(WizardFragment.TAG)

        if (wizard is WizardFragment) {
            wizard.closeWizard()
        } else if (fragment != null) {
            // If the fragment is registered but not visible, another screen covers it, so closing
            // needs confirmation.
            if (!fragment.isVisible) {
                instance2.displayCloseRule()
            } else {
                instance2.onBackPressed()
                // The icon is reset after the pop because fragments may have switched it to the
                // close icon.
                actionToolBar.setNavigationIcon(R.drawable.ic_back_grey)
            }
        } else if (fragment2 != null) {
            if (!fragment2.isVisible) {
                instance2.displayCloseRule()
            } else {
                instance2.onBackPressed()
            }
        } else {
            // No known fragment was found, so the user is asked before closing.
            instance2.displayCloseRule()
        }
        return true
    }

    fun displayCloseRule() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.rules_engine_close_rules_engine_message))
        // Yes goes to onCloseRuleConfirmed, and No only dismisses the dialog.
        builder.setPositiveButton(getString(R.string.general_yes), DialogInterface.OnClickListener { di, i -> onCloseRuleConfirmed(di, i) })
        builder.setNegativeButton(getString(R.string.general_no), DialogInterface.OnClickListener { di, i -> onCloseRuleCancelled(di, i) })
        builder.show()
    }

    fun displayAddRule() {
        val openRuleList = {
            supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                .replace(R.id.rules_fragment_container, TriggerSelectionFragment.newInstance(), "AddRuleListFragment")
                .addToBackStack(null).commit()
        }

        // The tutorial is shown only until this preference is true; otherwise the trigger list
        // opens directly.
        val wizardViewed = VivaUtils.getBoolPref(this, "wizard.rules_engine_tutorial_basics", false) == true

        if (wizardViewed) {
            openRuleList()
        } else {
            // Used when the wizard's back action runs: the wizard entry is popped first, so the
            // rule list replaces it rather than stacking on top of it.
            val onBack: () -> Unit = {
                // Slide-out the Add rule wizard
                supportFragmentManager.popBackStack()
                openRuleList()
            }

            // Finishing returns to the screen below the wizard, and the menu refresh rebuilds
            // addMenuItem.
            val onFinish: () -> Unit = {
                supportFragmentManager.popBackStack()
                invalidateOptionsMenu()
            }

            // Four tutorial steps; only step 1 passes a "more info" label, and the steps differ
            // only in id, key and title.
            val wizard = Wizard("rules_engine_tutorial_basics", listOf(
                    WizardSteps("1", "tutorial_basics_1", null,
                            getString(R.string.rules_engine_tutorial_basics_1_title), null, null, null, null,
                            getString(R.string.general_more_info), null, null, null, null, null),
                    WizardSteps("2", "tutorial_basics_2", null,
                            getString(R.string.rules_engine_tutorial_basics_2_title), null, null, null, null,
                            null, null, null, null, null, null),
                    WizardSteps("3", "tutorial_basics_3", null,
                            getString(R.string.rules_engine_tutorial_basics_3_title), null, null, null, null,
                            null, null, null, null, null, null),
                    WizardSteps("4", "tutorial_basics_4", null,
                            getString(R.string.rules_engine_tutorial_basics_4_title), null, null, null, null,
                            null, null, null, null, null, null)
            ), false, onBack, onFinish)
            // Hidden so the explanation text from the previous screen does not stay visible over
            // the wizard.
            hideExplanation()
            val wizardFragment = WizardFragment()
            wizardFragment.wizard = wizard
            // Slide-in the Add rule wizard
            supportFragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                    .replace(R.id.rules_fragment_container, wizardFragment, WizardFragment.TAG)
                    .addToBackStack(null).commit()
        }
    }

    fun showAddRuleList() {
        // Unlike openRuleList, it adds no back stack entry and tolerates being committed after
        // state is saved, so back from this list does not return to the replaced fragment.
        supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right,
                        R.anim.slide_out_left)
                .replace(R.id.rules_fragment_container, TriggerSelectionFragment.newInstance(), "AddRuleListFragment").commitAllowingStateLoss()
    }

    override fun hideExplanation() {
        rulesExplanation.visibility = View.GONE
    }

    override fun setAddMenuItemVisible(isEditRuleFragment: Boolean) {
        // No-op until onPrepareOptionsMenu has assigned addMenuItem; passing true hides the item
        // and false shows it.
        if (addMenuItem != null) {
            addMenuItem!!.isVisible = !isEditRuleFragment
        }
    }

    override fun setToolbarTitle(title: String) {
        actionToolBar.title = title
    }

    override fun showCloseNavigationIcon() {
        actionToolBar.setNavigationIcon(R.drawable.ic_close_grey)
    }

    /**
     * Sets the toolbar title, not the activity's window title.
     */
    override fun setTitle(title: String) = setToolbarTitle(title)

    override fun setDescription(description: String) = showExplanation(description)

    override fun showToolbar() {
        actionToolBar.visibility = View.VISIBLE
    }

    override fun hideToolbar() {
        actionToolBar.visibility = View.GONE
    }

    private fun performAddClick(view: View) {
        // Relies on onPrepareOptionsMenu having set addMenuItem, which it has whenever this
        // listener is attached.
        onOptionsItemSelected(addMenuItem!!)
    }

    private fun onCloseRuleConfirmed(di: DialogInterface, i: Int) {
        // Runs on the main thread because it touches fragments and views.
        GlobalScope.launch(Dispatchers.Main) {
            // While SelveTroFragment is registered, the activity stays open with the back
            // icon and the add item restored. Otherwise it finishes.
            if (supportFragmentManager.findFragmentByTag("SelveTroFragment") != null) {
                // With a null name, flag 1 (POP_BACK_STACK_INCLUSIVE) pops every back stack entry,
                // which leaves the root SelveTroFragment shown.
                supportFragmentManager.popBackStack(null, 1)
                actionToolBar.setNavigationIcon(R.drawable.ic_back_grey)
                addMenuItem?.isVisible = true
            } else {
                finish()
            }
        }
    }

    private fun onCloseRuleCancelled(di: DialogInterface, i: Int) {
        // Nothing to undo: the dialog dismisses itself and the current screen stays.
        return
    }
}

package app.util2

import app.thermostat.ui.ClimateSettingsFragment

/** Puts the section headers back at the head of a list of options sorted by title. */
internal fun ArrayList<ClimateSettingsFragment.Option>.putSectionsFirst() {
    sortBy { it !is ClimateSettingsFragment.SectionOption }
}

package energy.viewmodel

import energy.EnergyDataModel

/** The energy screen as its view model drives it. */
interface EnergyView {
    fun setItems(energyDataList: List<EnergyDataModel>)
    fun setTotals(pickDateButtonText: String, totalDataConsumption: String, descriptionValue: String)
    fun showLoading()
    fun showError(errorMessage: String)
}

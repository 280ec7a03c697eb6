package chart

import android.content.Context
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.formatter.ValueFormatter
import energy.EnergyDataModel

/** Labels each bar of the energy chart, whose x value is its index in the list: the hour, the day of the month or the month. */
class XAxisValueFormatter(private val context: Context, private val list: List<EnergyDataModel>) : ValueFormatter() {

    override fun getAxisLabel(value: Float, axis: AxisBase?): String {
        val item = list.getOrNull(value.toInt()) ?: return ""
        return item.getHour() ?: item.getDay()?.toString() ?: item.getMonth() ?: ""
    }
}

package chart

import android.content.Context
import com.github.mikephil.charting.formatter.ValueFormatter
import energy.EnergyDataModel

/** Names the period of the selected bar in the marker: "14:00", "3 Jan" or "Jan 2026". */
class MarkerValueFormatter(private val context: Context, private val list: List<EnergyDataModel>) : ValueFormatter() {

    override fun getFormattedValue(value: Float): String {
        val item = list.getOrNull(value.toInt()) ?: return ""
        return item.getHour() ?: listOfNotNull(item.getDay(), item.getMonth(), item.getYear()).joinToString(" ")
    }
}

package chart

import android.content.Context
import android.widget.TextView
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.highlight.Highlight

/** The energy chart's marker: the selected bar's period and its value, as the left axis shows it. */
class CustomMarkerView(
    context: Context,
    private val periodFormatter: MarkerValueFormatter,
    private val valueFormatter: ValueFormatter?
) : MarkerView(context) {

    private val text = TextView(context).also { addView(it) }

    override fun refreshContent(e: Entry, highlight: Highlight?) {
        val value = valueFormatter?.getFormattedValue(e.y) ?: e.y.toString()
        text.text = "${periodFormatter.getFormattedValue(e.x)}: $value"
        super.refreshContent(e, highlight)
    }
}

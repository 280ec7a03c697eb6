package chart

import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.formatter.ValueFormatter
import java.text.DecimalFormat

/** The energy chart's left-axis labels: whole numbers, with up to two decimals below one. */
class CustomYAxisFormatter : ValueFormatter() {

    override fun getFormattedValue(value: Float): String =
        DecimalFormat(if (value < 1) "0.##" else "#,##0").format(value)

    override fun getAxisLabel(value: Float, axis: AxisBase?): String = getFormattedValue(value)
}

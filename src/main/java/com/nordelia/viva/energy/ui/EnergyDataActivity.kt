/*
 * Shows energy consumption data as a single-series bar chart. onCreate gets the view model, binds
 * the layout and registers this activity as the view model's EnergyView. It then configures the
 * chart and tabs, and asks for data for the "nodeAddress" intent extra. The view model reports
 * back through showLoading, setItems, setTotals and showError. setupChart must run before any
 * setItems call, because updateChart reads the lateinit barChart and xAxisChart fields that only
 * setupChart assigns.
 */
package com.nordelia.viva.energy.ui

import android.os.Bundle
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import chart.CustomMarkerView
import chart.CustomYAxisFormatter
import chart.MarkerValueFormatter
import chart.XAxisValueFormatter
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.formatter.LargeValueFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.google.android.material.tabs.TabLayout
import com.nordelia.viva.R
import app.ui.binding.EnergyDataBindingBase
import energy.EnergyDataModel
import app.util.ViewUtils.hide
import app.util.ViewUtils.show
import app.util.ViewUtils.showToast
import energy.viewmodel.EnergyDataViewModel
import energy.viewmodel.EnergyView

class EnergyDataActivity : AppCompatActivity(), OnChartValueSelectedListener, EnergyView {

    private lateinit var viewModel: EnergyDataViewModel
    /**
     * Both chart fields are assigned in setupChart; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var barChart: BarChart
    private lateinit var xAxisChart: XAxis

    /**
     * Called with the loaded list: hides the progress bar, re-enables and shows the date button,
     * then rebuilds the chart.
     */
    override fun setItems(energyDataList: List<EnergyDataModel>) {
        hide(findViewById<ProgressBar>(R.id.energy_data_progress_bar))
        findViewById<AppCompatButton>(R.id.pick_date_button).isEnabled = true
        show(findViewById<AppCompatButton>(R.id.pick_date_button))

        updateChart(energyDataList)
    }

    /**
     * No extra handling on selection; the marker and highlight colour set up in updateChart are
     * what the user sees.
     */
    override fun onValueSelected(entry: Entry?, h: Highlight?) {
    }

    override fun onNothingSelected() {

    }

    /**
     * Rebuilds the chart from scratch on every call; clearValues runs first so no stale bars
     * survive either branch.
     */
    private fun updateChart(list: List<EnergyDataModel>?) {
        with(barChart) {
            clearValues()
        }
        // Null or empty list: hide the chart area and totals, show the no-data message, and drop
        // the x formatter that was built from the previous list.
        if (list.isNullOrEmpty()) {
            hide(findViewById(R.id.energy_data_container))
            hide(findViewById<AppCompatTextView>(R.id.total_data_consumption))
            hide(findViewById<AppCompatTextView>(R.id.total_data_consumption_description))
            hide(findViewById<AppCompatTextView>(R.id.total_data_consumption_unit))
            hide(findViewById<AppCompatTextView>(R.id.left_axis_unit))
            show(findViewById<AppCompatTextView>(R.id.no_energy_data_message))
            xAxisChart.valueFormatter = null
            return
        }
        show(findViewById(R.id.energy_data_container))
        show(findViewById<AppCompatTextView>(R.id.total_data_consumption))
        show(findViewById<AppCompatTextView>(R.id.total_data_consumption_description))
        show(findViewById<AppCompatTextView>(R.id.total_data_consumption_unit))
        hide(findViewById<AppCompatTextView>(R.id.no_energy_data_message))
        show(findViewById<AppCompatTextView>(R.id.left_axis_unit))

        show(barChart)

        // The chart's own no-data text is blanked because the separate no-data message view covers
        // that case.
        barChart.setNoDataText("")

        // Both the axis labels and the marker text are built from this list, so they resolve a bar
        // by its index into it.
        xAxisChart.valueFormatter = XAxisValueFormatter(applicationContext, list)

        val marker = CustomMarkerView(this, MarkerValueFormatter(applicationContext, list), barChart.axisLeft.valueFormatter)
        marker.chartView = barChart

        barChart.marker = marker

        val groupSpace = 0f
        val barSpace = 0.1f
        val numberOfBars = 1f
        // Each bar's share of its one-unit x slot, e.g. (1 - 0*1 - 0.1) / 1 = 0.9, leaving a 0.1
        // gap between bars.
        val barWidth = (1f - (groupSpace * numberOfBars) - barSpace) / numberOfBars

        val dataSets = ArrayList<IBarDataSet>()
        val values = ArrayList<BarEntry>()

        // Each model becomes one bar at x = its index (0 to size-1), which the index-based
        // formatters above rely on.
        var i = 0
        val count = list.size
        while (i < count) {
            val value = list[i]
            values.add(BarEntry(i.toFloat(), value.getValue()))
            i += 1
        }

        val set = BarDataSet(values, "")

        // Bar values are not drawn; a selected bar switches to the active colour at full opacity
        // (alpha 255).
        with(set) {
            setDrawValues(false)
            setColor(ContextCompat.getColor(this@EnergyDataActivity, R.color.energyScreenChartInactiveBar))
            highLightColor = ContextCompat.getColor(this@EnergyDataActivity, R.color.energyScreenChartActiveBar)
            highLightAlpha = 255
        }
        dataSets.add(set)


        val data = BarData(dataSets)
        data.setValueFormatter(LargeValueFormatter())
        data.setBarWidth(barWidth)

        barChart.data = data

        // Both the data and the chart are notified so axis ranges are recomputed for the replaced
        // data before the animated redraw.
        barChart.data?.notifyDataChanged()
        barChart.notifyDataSetChanged()

        barChart.animateXY(1000, 1000)
        barChart.invalidate()
    }

    /**
     * Configures the chart once and keeps the chart and its x-axis in fields for updateChart.
     */
    private fun setupChart() {
        findViewById<BarChart>(R.id.energy_data_chart).apply {
            barChart = this

            setOnChartValueSelectedListener(this@EnergyDataActivity)

            description.isEnabled = false
            setDoubleTapToZoomEnabled(false)
            setDrawBarShadow(false)
            setDrawGridBackground(false)
            setFitBars(true)

            legend.isEnabled = false
            axisRight.isEnabled = false

            xAxis.let {
                xAxisChart = it
                // Granularity 1 keeps x labels on whole indices, one per bar.
                xAxisChart.granularity = 1f
                xAxisChart.position = XAxis.XAxisPosition.BOTTOM
                xAxisChart.setDrawGridLines(false)
                xAxisChart.textSize = 10f
                xAxisChart.textColor = ContextCompat.getColor(this@EnergyDataActivity, R.color.energyScreenChartAxisFont)
            }
            axisLeft.let {
                it.valueFormatter = CustomYAxisFormatter()
                it.setDrawAxisLine(false)
                it.setDrawGridLines(true)
                // Axis starts at zero with a small space above the tallest bar.
                it.setSpaceTop(2f)
                it.axisMinimum = 0f
                it.textSize = 10f
                it.textColor = ContextCompat.getColor(this@EnergyDataActivity, R.color.energyScreenChartAxisFont)
                it.typeface = ResourcesCompat.getFont(this@EnergyDataActivity, R.font.inter_medium)
                it.gridColor = ContextCompat.getColor(this@EnergyDataActivity, R.color.energyScreenChartAxisLines)
                it.gridLineWidth = 1f
            }
        }
    }

    /**
     * Order matters: the view is attached to the view model and the chart is set up before
     * loadEnergyData, so callbacks have a target and initialised chart fields.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(EnergyDataViewModel::class.java)
        val binding: EnergyDataBindingBase =
            DataBindingUtil.setContentView(this, R.layout.activity_energy_data)
        binding.setViewModel(viewModel)

        viewModel.view = this

        setupChart()

        viewModel.setupTabs(applicationContext, findViewById<TabLayout>(R.id.energy_data_tab_layout))

        // extras!! throws if the activity was started with no extras at all; a missing key only
        // skips loading.
        val nodeAddress: String? = intent.extras!!.getString("nodeAddress")

        if (nodeAddress != null) {
            viewModel.loadEnergyData(this, nodeAddress)
        }

        findViewById<AppCompatImageButton>(R.id.btnExit)?.setOnClickListener { onBackPressed() }
    }

    /**
     * Shows the no-data message and a toast, but leaves any previously drawn chart visible.
     */
    override fun showError(errorMessage: String) {
        show(findViewById<AppCompatTextView>(R.id.no_energy_data_message))
        hide(findViewById<ProgressBar>(R.id.energy_data_progress_bar))
        showToast(this, errorMessage)
    }

    override fun showLoading() {
        show(findViewById<ProgressBar>(R.id.energy_data_progress_bar))
    }
    /**
     * Only sets the three texts; whether the totals are visible is decided by updateChart.
     */
    override fun setTotals(pickDateButtonText: String, totalDataConsumption: String, descriptionValue: String) {

        val textButton = findViewById<AppCompatButton>(R.id.pick_date_button)
        textButton.setText(pickDateButtonText)

        val textView = findViewById<AppCompatTextView>(R.id.total_data_consumption)
        textView.setText(totalDataConsumption)

        val textView2 = findViewById<AppCompatTextView>(R.id.total_data_consumption_description)
        textView2.setText(descriptionValue)
    }
}

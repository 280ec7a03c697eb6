/*
 * Holds the energy data screen's views as public final fields, including the bar chart, tab
 * layout, total consumption texts, progress bar and no-data message, plus the bound
 * EnergyDataViewModel. A subclass supplies the views from its mapped bindings array and implements
 * setViewModel to mark itself dirty and rebind.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.github.mikephil.charting.charts.BarChart;
import com.google.android.material.tabs.TabLayout;

import energy.viewmodel.EnergyDataViewModel;

public abstract class EnergyDataBindingBase extends ViewDataBinding {
  /**
   * EnergyDataBinding attaches no listener to this button.
   */
  public final AppCompatImageButton closeButton;

  public final ConstraintLayout rootLayout;

  public final BarChart energyChart;

  /**
   * Typed as plain View, so code needing a specific container type must cast it.
   */
  public final View energyContainer;

  public final AppCompatTextView subtitleText;

  public final AppCompatTextView titleText;

  public final ProgressBar progressBar;

  public final TabLayout tabLayout;

  public final AppCompatTextView leftAxisUnit;

  public final AppCompatTextView noDataMessage;

  /**
   * The only view EnergyDataBinding wires, sending its clicks to showDatePicker on the view model.
   */
  public final AppCompatButton detailButton;

  public final AppCompatTextView totalConsumption;

  public final AppCompatTextView totalConsumptionDescription;

  public final AppCompatTextView totalConsumptionUnit;

  /**
   * Null until setViewModel runs; a null value clears the detail button's click listener on the
   * next binding pass.
   */
  protected EnergyDataViewModel mViewModel;

  protected EnergyDataBindingBase(
      Object _bindingComponent,
      View _root,
      int _localFieldCount,
      AppCompatImageButton closeButton,
      ConstraintLayout rootLayout,
      BarChart energyChart,
      View energyContainer,
      AppCompatTextView subtitleText,
      AppCompatTextView titleText,
      ProgressBar progressBar,
      TabLayout tabLayout,
      AppCompatTextView leftAxisUnit,
      AppCompatTextView noDataMessage,
      AppCompatButton detailButton,
      AppCompatTextView totalConsumption,
      AppCompatTextView totalConsumptionDescription,
      AppCompatTextView totalConsumptionUnit
  ) {
    // _localFieldCount is the number of observable fields the subclass may register;
    // EnergyDataBinding passes zero.
    super(_bindingComponent, _root, _localFieldCount);
    this.closeButton = closeButton;
    this.rootLayout = rootLayout;
    this.energyChart = energyChart;
    this.energyContainer = energyContainer;
    this.subtitleText = subtitleText;
    this.titleText = titleText;
    this.progressBar = progressBar;
    this.tabLayout = tabLayout;
    this.leftAxisUnit = leftAxisUnit;
    this.noDataMessage = noDataMessage;
    this.detailButton = detailButton;
    this.totalConsumption = totalConsumption;
    this.totalConsumptionDescription = totalConsumptionDescription;
    this.totalConsumptionUnit = totalConsumptionUnit;
  }

  public abstract void setViewModel(
      EnergyDataViewModel viewModel);
}

/*
 * Binds the energy data screen to an EnergyDataViewModel, and its only bound behaviour is routing
 * clicks on the detail button to showDatePicker on the view model. setViewModel sets dirty bit 0x1
 * and invalidateAll sets 0x2. executeBindings takes and clears the bits under the object lock and
 * reattaches the click listener whenever either bit is set. No observable fields are registered,
 * so onFieldChange always returns false.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;

import com.github.mikephil.charting.charts.BarChart;
import com.google.android.material.tabs.TabLayout;
import com.nordelia.viva.R;

import energy.viewmodel.EnergyDataViewModel;

public class EnergyDataBinding extends EnergyDataBindingBase {
  /**
   * Gives slots 2–13 of the array from mapBindings to views that only need lookup; slot 0 is the
   * root layout and slot 1 the detail button.
   */
  private static final SparseIntArray sViewsWithIds;

  static {
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.energy_data_detail_title, 2);
    sViewsWithIds.put(R.id.energy_data_detail_subtitle, 3);
    sViewsWithIds.put(R.id.energy_data_tab_layout, 4);
    sViewsWithIds.put(R.id.energy_data_container, 5);
    sViewsWithIds.put(R.id.total_data_consumption_description, 6);
    sViewsWithIds.put(R.id.total_data_consumption, 7);
    sViewsWithIds.put(R.id.total_data_consumption_unit, 8);
    sViewsWithIds.put(R.id.left_axis_unit, 9);
    sViewsWithIds.put(R.id.energy_data_chart, 10);
    sViewsWithIds.put(R.id.energy_data_progress_bar, 11);
    sViewsWithIds.put(R.id.no_energy_data_message, 12);
    sViewsWithIds.put(R.id.btnExit, 13);
  }

  /**
   * Cached listener reused across rebinds; init points it at the current view model.
   */
  private EnergyOnClickListener mViewModelShowDatePickerAndroidxDatabindingViewViewOnClickListener;

  /**
   * All bits stay set until the constructor's invalidateAll replaces them with 0x2.
   */
  private long dirtyFlags = -1L;

  public EnergyDataBinding(final DataBindingComponent bindingComponent, final View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 14, null, sViewsWithIds));
  }

  public void invalidateAll() {
    synchronized(this) {
      dirtyFlags = 0x2L;
    }
    requestRebind();
  }

  private EnergyDataBinding(
      final DataBindingComponent bindingComponent, final View root, final Object[] bindings
  ) {
    // Zero local fields, because nothing here observes fields of the view model.
    super(bindingComponent, root, 0
        , (AppCompatImageButton) bindings[13], (ConstraintLayout) bindings[0], (BarChart) bindings[10], (View) bindings[5], (AppCompatTextView) bindings[3], (AppCompatTextView) bindings[2], (ProgressBar) bindings[11], (TabLayout) bindings[4], (AppCompatTextView) bindings[9], (AppCompatTextView) bindings[12], (AppCompatButton) bindings[1], (AppCompatTextView) bindings[7], (AppCompatTextView) bindings[6], (AppCompatTextView) bindings[8]);
    this.rootLayout.setTag(null);
    this.detailButton.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      if (dirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  public void setViewModel(final EnergyDataViewModel viewModel) {
    this.mViewModel = viewModel;
    synchronized(this) {
      dirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(2);
    super.requestRebind();
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    // Snapshotting and clearing under the lock keeps bits set during this pass for the next one.
    synchronized(this) {
      dirtyFlags = this.dirtyFlags;
      this.dirtyFlags = 0;
    }
    EnergyOnClickListener viewModelShowDatePickerAndroidxDatabindingViewViewOnClickListener = null;
    final EnergyDataViewModel viewModel = mViewModel;

    // Both bits lead here, 0x1 from setViewModel and 0x2 from invalidateAll. Example: dirtyFlags
    // 0x2 & 0x3 gives 0x2, which is not zero, so the listener is reset.
    if ((dirtyFlags & 0x3L) != 0) {

      if (viewModel != null) {
        if (mViewModelShowDatePickerAndroidxDatabindingViewViewOnClickListener == null) {
          mViewModelShowDatePickerAndroidxDatabindingViewViewOnClickListener = new EnergyOnClickListener();
        }
        viewModelShowDatePickerAndroidxDatabindingViewViewOnClickListener = mViewModelShowDatePickerAndroidxDatabindingViewViewOnClickListener.init(viewModel);
      }
        // A null view model leaves the local null, removing the button's click handler.
        this.detailButton.setOnClickListener(viewModelShowDatePickerAndroidxDatabindingViewViewOnClickListener);
    }
  }
  // Listener Stub Implementations
  public static class EnergyOnClickListener implements android.view.View.OnClickListener{
        private EnergyDataViewModel value;

        public EnergyOnClickListener init(EnergyDataViewModel value)
        {
            this.value = value;
            // A null result lets executeBindings clear the listener rather than install one that
            // forwards to no view model.
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View view)
        {
            this.value.showDatePicker(view);
        }
    }

  /* flag mapping
        flag 0 (0x1L): viewModel
        flag 1 (0x2L): null
    flag mapping end*/
}

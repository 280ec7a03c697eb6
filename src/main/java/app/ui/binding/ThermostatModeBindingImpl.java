/*
 * Binds a thermostat layout variant to the same ThermostatBinding fields as ThermostatBindingImpl
 * but with a different slot table: the mode title takes slot 2 and the other ids each move up by
 * one. Otherwise the behavior matches. setViewModel marks bit 0x1 and requests a rebind, and
 * invalidateAll marks 0x2. executeBindings then installs a refresh click listener bound to the
 * current model, or clears it when the model is null.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.nordelia.viva.R;

import app.thermostat.ui.ThermostatViewModel;

public class ThermostatModeBindingImpl extends ThermostatBinding {

  /**
   * Slot 0 is read back as the root layout. Slot 1 is not in this table, but the constructor reads
   * refreshButton from it and clears that view's tag.
   */
  @Nullable
  private static final SparseIntArray sViewsWithIds;

  static {
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.thermostat_mode_title, 2);
    sViewsWithIds.put(R.id.turn_off_button, 3);
    sViewsWithIds.put(R.id.save_mode_button, 4);
    sViewsWithIds.put(R.id.thermo_area_name, 5);
    sViewsWithIds.put(R.id.text_top_temperature, 6);
    sViewsWithIds.put(R.id.thermo_seekarc, 7);
    sViewsWithIds.put(R.id.real_temperature, 8);
    sViewsWithIds.put(R.id.thermoStatus, 9);
    sViewsWithIds.put(R.id.exit_save_mode_button, 10);
    sViewsWithIds.put(R.id.manual_thermostat_description, 11);
  }

  // listeners
  private ThermostatModeClickListener modeClickListener;

  public ThermostatModeBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 12, null, sViewsWithIds));
  }

  private ThermostatModeBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // Arguments follow ThermostatBinding's parameter order, so the title slot, bindings[2], is
    // passed second to last and the off button, bindings[3], last.
    super(bindingComponent, root, 0
        , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
        , (android.widget.Button) bindings[10]
        , (androidx.appcompat.widget.AppCompatTextView) bindings[11]
        , (androidx.appcompat.widget.AppCompatTextView) bindings[8]
        , (androidx.appcompat.widget.AppCompatImageButton) bindings[4]
        , (androidx.appcompat.widget.AppCompatImageButton) bindings[1]
        , (android.widget.TextView) bindings[6]
        , (android.widget.TextView) bindings[5]
        , (com.triggertrap.seekarc.SeekArc) bindings[7]
        , (androidx.appcompat.widget.AppCompatImageView) bindings[9]
        , (androidx.appcompat.widget.AppCompatTextView) bindings[2]
        , (androidx.appcompat.widget.AppCompatImageButton) bindings[3]
    );
    this.rootLayout.setTag(null);
    this.refreshButton.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  public void invalidateAll() {
    synchronized (this) {
      mDirtyFlags = 0x2L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized (this) {
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void setViewModel(@Nullable ThermostatViewModel viewModel) {
    this.viewModel = viewModel;
    synchronized(this) {
      // Using OR keeps any pending 0x2, so hasPendingBindings stays true either way.
      mDirtyFlags |= 0x1L;
    }
    // binding id of the view model variable
    notifyPropertyChanged(2);
    // Requests the pass that reads the model stored above and rebinds the refresh listener.
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      // Reading and clearing together under the lock lets a later setViewModel set a fresh bit
      // that its own pass picks up.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    ThermostatViewModel viewModel = this.viewModel;
    ThermostatModeBindingImpl.ThermostatModeClickListener viewModelOnRefreshClick = null;

    // The mask 0x3 covers both bits, and either one leads to the same work. For example, with
    // flags 0x3 and a null model the listener stays null and the button's listener is cleared.
    if ((dirtyFlags & 0x3L) != 0) {



        // The single listener is made on first use, and only its model is replaced on later
        // passes, so a rebind creates no new object.
        if (viewModel != null) {
          // read viewModel::onRefreshClick
          viewModelOnRefreshClick = (((modeClickListener == null) ? (modeClickListener = new ThermostatModeClickListener()) : modeClickListener).withViewModel(viewModel));
        }
    }
    if ((dirtyFlags & 0x3L) != 0) {

      this.refreshButton.setOnClickListener(viewModelOnRefreshClick);
    }
  }
  // Listener Stub Implementations
  public static class ThermostatModeClickListener implements android.view.View.OnClickListener{
    private ThermostatViewModel value;
    public ThermostatModeClickListener withViewModel(ThermostatViewModel value) {
        this.value = value;
        // A null model gives null, so no listener gets installed that would have no model to call
        // in onClick.
        return value == null ? null : this;
    }
    @Override
    public void onClick(android.view.View view) {
        this.value.onRefreshClick(view); 
    }
}

  // 0x1: view model changed, 0x2: invalidate all
  private long mDirtyFlags = -1L;
}

/*
 * Binds the thermostat layout and wires the refresh button to the view model. setViewModel stores
 * the model, sets dirty bit 0x1 and requests a rebind; invalidateAll sets bit 0x2. executeBindings
 * takes and clears the flags under the lock. If either bit was set, it installs a listener that
 * forwards refresh clicks to the model, or clears the listener when the model is null.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.nordelia.viva.R;

import app.thermostat.ui.ThermostatViewModel;

public class ThermostatBindingImpl extends ThermostatBinding {

  /**
   * Ids take slots 2 to 11 and slot 0 is read back as the root layout. Slot 1 is not in this
   * table, yet the constructor reads refreshButton from it and then clears that view's tag.
   */
  @Nullable
  private static final SparseIntArray sViewsWithIds;

  static {
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.turn_off_button, 2);
    sViewsWithIds.put(R.id.save_mode_button, 3);
    sViewsWithIds.put(R.id.thermo_area_name, 4);
    sViewsWithIds.put(R.id.text_top_temperature, 5);
    sViewsWithIds.put(R.id.thermo_seekarc, 6);
    sViewsWithIds.put(R.id.real_temperature, 7);
    sViewsWithIds.put(R.id.thermoStatus, 8);
    sViewsWithIds.put(R.id.exit_save_mode_button, 9);
    sViewsWithIds.put(R.id.thermostat_mode_title, 10);
    sViewsWithIds.put(R.id.manual_thermostat_description, 11);
  }

  // listeners
  private ThermostatClickListener clickListener;

  public ThermostatBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 12, null, sViewsWithIds));
  }

  private ThermostatBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    super(bindingComponent, root, 0
        , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
        , (android.widget.Button) bindings[9]
        , (androidx.appcompat.widget.AppCompatTextView) bindings[11]
        , (androidx.appcompat.widget.AppCompatTextView) bindings[7]
        , (androidx.appcompat.widget.AppCompatImageButton) bindings[3]
        , (androidx.appcompat.widget.AppCompatImageButton) bindings[1]
        , (android.widget.TextView) bindings[5]
        , (android.widget.TextView) bindings[4]
        , (com.triggertrap.seekarc.SeekArc) bindings[6]
        , (androidx.appcompat.widget.AppCompatImageView) bindings[8]
        , (androidx.appcompat.widget.AppCompatTextView) bindings[10]
        , (androidx.appcompat.widget.AppCompatImageButton) bindings[2]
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
      // Using OR keeps a pending 0x2 from invalidateAll rather than overwriting it.
      mDirtyFlags |= 0x1L;
    }
    // binding id of the view model variable
    notifyPropertyChanged(2);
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
      // Copying and clearing the flags under the lock means that a setViewModel during the pass
      // sets a fresh bit, which gets its own later pass instead of being lost.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    ThermostatViewModel viewModel = this.viewModel;
    ThermostatBindingImpl.ThermostatClickListener viewModelOnRefreshClick = null;

    // For example, right after construction the flags are 0x2 and the model is null, so the button
    // gets a null listener. After setViewModel(model) the flags are 0x1, so the listener is
    // created or reused and bound to that model.
    if ((dirtyFlags & 0x3L) != 0) {



        if (viewModel != null) {
          // read viewModel::onRefreshClick
          viewModelOnRefreshClick = (((clickListener == null) ? (clickListener = new ThermostatBindingImpl.ThermostatClickListener()) : clickListener).withViewModel(viewModel));
        }
    }
    if ((dirtyFlags & 0x3L) != 0) {

      this.refreshButton.setOnClickListener(viewModelOnRefreshClick);
    }
  }
  // Listener Stub Implementations
  public static class ThermostatClickListener implements android.view.View.OnClickListener{
    private ThermostatViewModel value;
    public ThermostatClickListener withViewModel(ThermostatViewModel value) {
        this.value = value;
        // Returns null for a null model, so a caller that uses the result would clear the button's
        // listener rather than install one with nothing to call.
        return value == null ? null : this;
    }
    @Override
    public void onClick(android.view.View view) {
        // This relies on executeBindings installing the listener only after withViewModel received
        // a non-null model.
        this.value.onRefreshClick(view); 
    }
}

  // 0x1: view model changed, 0x2: invalidate all
  private long mDirtyFlags = -1L;
}

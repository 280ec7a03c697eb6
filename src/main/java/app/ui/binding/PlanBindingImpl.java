/*
 * Creates the plan card binding. mapBindings fills a five-slot array in which the four ids in the
 * table take slots 1 to 4 and slot 0 is read back as the card. The views are handed to PlanBinding
 * in its parameter order. No variables are bound, so the dirty flag only records that a pass is
 * pending.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.nordelia.viva.R;

public class PlanBindingImpl extends PlanBinding {

  @Nullable
  private static final SparseIntArray sViewsWithIds;

  static {
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.plan_constraint_id, 1);
    sViewsWithIds.put(R.id.plan_title, 2);
    sViewsWithIds.put(R.id.plan_cost, 3);
    sViewsWithIds.put(R.id.plan_button, 4);
  }

  public PlanBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 5, null, sViewsWithIds));
  }

  private PlanBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // bindings[4], the button, goes first because PlanBinding's constructor lists the button
    // before the card in slot 0.
    super(bindingComponent, root, 0
        , (androidx.appcompat.widget.AppCompatButton) bindings[4]
        , (com.google.android.material.card.MaterialCardView) bindings[0]
        , (androidx.constraintlayout.widget.ConstraintLayout) bindings[1]
        , (android.widget.TextView) bindings[3]
        , (android.widget.TextView) bindings[2]
    );
    this.planCard.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  public void invalidateAll() {
    synchronized (this) {
      // 0x1 is this class's only bit; any nonzero value keeps hasPendingBindings true until
      // executeBindings clears it.
      mDirtyFlags = 0x1L;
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
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
      mDirtyFlags = 0;
    }
  }

  // dirty flag
  private long mDirtyFlags = -1L;
}

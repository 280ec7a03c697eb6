/*
 * Creates the subscription plan screen binding. mapBindings fills six slots: the five ids take
 * slots 1 to 5, and slot 0 is kept here as the root ConstraintLayout because the base class has no
 * field for it. The other views go to SubscriptionPlanBinding in its parameter order. The
 * presenter is stored without triggering a rebind, and the dirty flag only tracks whether a pass
 * is pending.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;

import app.payment.PaymentViewModel;

import com.nordelia.viva.R;

public class SubscriptionPlanBindingImpl extends SubscriptionPlanBinding {

  @Nullable
  private static final SparseIntArray sViewsWithIds;

  static {
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.subscription_plan_back_button, 1);
    sViewsWithIds.put(R.id.subscription_plan_title, 2);
    sViewsWithIds.put(R.id.subscription_plan_subtitle, 3);
    sViewsWithIds.put(R.id.subscription_plan_recyclerview, 4);
    sViewsWithIds.put(R.id.subscription_plan_progress_bar, 5);
  }

  /**
   * Assigned from slot 0 after super returns, so it is set only once the constructor body has run.
   */
  private final ConstraintLayout rootLayout;

  public SubscriptionPlanBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 6, null, sViewsWithIds));
  }

  private SubscriptionPlanBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    super(bindingComponent, root, 0
        , (androidx.appcompat.widget.AppCompatImageButton) bindings[1]
        , (android.widget.ProgressBar) bindings[5]
        , (androidx.recyclerview.widget.RecyclerView) bindings[4]
        , (androidx.appcompat.widget.AppCompatTextView) bindings[3]
        , (androidx.appcompat.widget.AppCompatTextView) bindings[2]
    );
    this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
    this.rootLayout.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  public void invalidateAll() {
    synchronized (this) {
      // Replaces the initial -1 with the single bit 0x2; executeBindings resets it to 0.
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
  public void setPresenter(@Nullable PaymentViewModel Presenter) {
    this.presenter = Presenter;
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

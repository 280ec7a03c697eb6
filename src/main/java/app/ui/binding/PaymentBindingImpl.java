/*
 * Binds the payment form layout. The public constructor has mapBindings collect the layout's views
 * into a 24-slot array. The private constructor casts each slot and passes it to
 * PaymentMethodBindingBase in that constructor's parameter order. No observable fields or
 * expressions are bound, so the rebind cycle only tracks a pending flag: invalidateAll sets it and
 * requests a rebind, hasPendingBindings reports it, and executeBindings clears it without touching
 * any view.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import app.payment.PaymentViewModel;

import com.nordelia.viva.R;

public class PaymentBindingImpl extends PaymentMethodBindingBase {

  /**
   * Maps each layout view id to its slot in the array that mapBindings fills. The ids take slots 1
   * to 23, and slot 0, which is not in this table, is read back as billingContainer.
   */
  @Nullable
  private static final SparseIntArray sViewsWithIds;

  static {
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.payment_plan_back_button, 1);
    sViewsWithIds.put(R.id.payment_title, 2);
    sViewsWithIds.put(R.id.payment_summary, 3);
    sViewsWithIds.put(R.id.payment__scrollview_id, 4);
    sViewsWithIds.put(R.id.payment__scrollview_layout_id, 5);
    sViewsWithIds.put(R.id.payment_email_textview, 6);
    sViewsWithIds.put(R.id.payment_email_edittext, 7);
    sViewsWithIds.put(R.id.payment_address_textview, 8);
    sViewsWithIds.put(R.id.payment_address_edittext, 9);
    sViewsWithIds.put(R.id.payment_postcode_textview, 10);
    sViewsWithIds.put(R.id.payment_postcode_edittext, 11);
    sViewsWithIds.put(R.id.payment_city_textview, 12);
    sViewsWithIds.put(R.id.payment_city_edittext, 13);
    sViewsWithIds.put(R.id.payment_state_textview, 14);
    sViewsWithIds.put(R.id.payment_state_edittext, 15);
    sViewsWithIds.put(R.id.payment_card_textview, 16);
    sViewsWithIds.put(R.id.payment_card_preview, 17);
    sViewsWithIds.put(R.id.payment_card_edit_imageview, 18);
    sViewsWithIds.put(R.id.payment_card_widget, 19);
    sViewsWithIds.put(R.id.payment_agreement1, 20);
    sViewsWithIds.put(R.id.payment_agreement2, 21);
    sViewsWithIds.put(R.id.payment_button, 22);
    sViewsWithIds.put(R.id.payment_progress_bar, 23);
  }

  public PaymentBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // The size 24 has to cover every slot named in sViewsWithIds, 0 to 23; adding an id at slot 24
    // needs this count raised too.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 24, null, sViewsWithIds));
  }

  private PaymentBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // The 0 means no observable local fields are watched. Each cast must match the view type the
    // layout declares for that id, or construction fails with a ClassCastException. Arguments
    // follow the base constructor's parameter order, not the table, which is why bindings[9], the
    // address field, comes first.
    super(bindingComponent, root, 0
        , (androidx.appcompat.widget.AppCompatEditText) bindings[9]
        , (androidx.appcompat.widget.AppCompatTextView) bindings[8]
        , (androidx.appcompat.widget.AppCompatCheckBox) bindings[20]
        , (androidx.appcompat.widget.AppCompatCheckBox) bindings[21]
        , (androidx.appcompat.widget.AppCompatButton) bindings[22]
        , (android.widget.ImageView) bindings[18]
        , (androidx.appcompat.widget.AppCompatEditText) bindings[17]
        , (androidx.appcompat.widget.AppCompatTextView) bindings[16]
        , (com.stripe.android.view.CardInputWidget) bindings[19]
        , (androidx.appcompat.widget.AppCompatEditText) bindings[13]
        , (androidx.appcompat.widget.AppCompatTextView) bindings[12]
        , (androidx.appcompat.widget.AppCompatEditText) bindings[7]
        , (androidx.appcompat.widget.AppCompatTextView) bindings[6]
        , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
        , (androidx.appcompat.widget.AppCompatImageButton) bindings[1]
        , (androidx.appcompat.widget.AppCompatEditText) bindings[11]
        , (androidx.appcompat.widget.AppCompatTextView) bindings[10]
        , (android.widget.ProgressBar) bindings[23]
        , (android.widget.ScrollView) bindings[4]
        , (androidx.constraintlayout.widget.ConstraintLayout) bindings[5]
        , (androidx.appcompat.widget.AppCompatEditText) bindings[15]
        , (androidx.appcompat.widget.AppCompatTextView) bindings[14]
        , (android.widget.TextView) bindings[3]
        , (androidx.appcompat.widget.AppCompatTextView) bindings[2]
    );
    // Clearing the container's tag and then tagging the root with this binding lets the root view
    // be traced back to this binding; invalidateAll then schedules the first pass.
    this.billingContainer.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  public void invalidateAll() {
    synchronized (this) {
      // Field initializers have run by the time the constructor calls this, so the starting -1 is
      // replaced by 0x2, which keeps hasPendingBindings true until executeBindings runs.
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
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
      mDirtyFlags = 0;
    }
  }

  @Override
  public void setViewModel(PaymentViewModel presenter) {
    // Only stores the reference: no dirty bit is set, no rebind is requested, and executeBindings
    // never reads it.
    this.mViewModel = presenter;
  }

  // dirty flag
  private long mDirtyFlags = -1L;
}

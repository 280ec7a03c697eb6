/*
 * Binds the authentication screen's password field and submit button to an AuthenticationViewModel
 * in both directions. setViewModel and changes to the view model's password ObservableField set
 * bits in dirtyFlags. executeBindings then takes and clears those bits under the object lock and
 * refreshes only the views each bit affects. Typing in the field runs the inverse listener, which
 * writes the text back into the view model's password field. The bit meanings are listed in the
 * flag mapping comment at the end.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ObservableField;

import androidx.databinding.adapters.TextViewBindingAdapter;

import app.auth.AuthenticationViewModel;

import com.nordelia.viva.R;
import com.nordelia.viva.components.CenteredToolbar;

public class AuthBinding extends AuthBindingBase {
  /**
   * Maps layout ids of views that carry no binding expression to slots 3–6 of the array from
   * mapBindings. Slots 0–2 are the root, password field and submit button that the constructor
   * reads.
   */
  private static final SparseIntArray sViewsWithIds;

  static {
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.authentication_toolbar, 3);
    sViewsWithIds.put(R.id.authentication_description, 4);
    sViewsWithIds.put(R.id.authentication_password_textview, 5);
    sViewsWithIds.put(R.id.auth_loading, 6);
  }

  private AuthOnClickListener mViewModelAuthenticateClickAndroidxDatabindingViewViewOnClickListener;

  private final ConstraintLayout rootLayout;

  // Inverse Binding Event Handlers
  private final InverseBindingListener passwordFieldandroidTextAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
          // Inverse of viewModel.password.get()
          String passwordFieldandroidTextGet = TextViewBindingAdapter.getTextString(passwordField);
          // Nothing is written when either the view model or its password field is null, so text
          // typed before setViewModel stays only in the EditText.
          final AuthenticationViewModel viewModel = mViewModel;
          final boolean viewModelJavaNullCheck = viewModel != null;
          final boolean viewModelPasswordJavaNullCheck = viewModelJavaNullCheck;
          if (viewModelPasswordJavaNullCheck) {
            final ObservableField<String> viewModelPassword = viewModel.getPassword();
            final boolean viewModelPasswordJavaNullCheck1 = viewModelPassword != null;
            if (viewModelPasswordJavaNullCheck1) {
              viewModelPassword.set(passwordFieldandroidTextGet);
            }
          }
        }
      };
  /**
   * Starts with all bits set until the constructor's invalidateAll narrows it to 0x4.
   */
  private long dirtyFlags = -1L;

  public AuthBinding(final DataBindingComponent bindingComponent, final View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 7, null, sViewsWithIds));
  }

  public void invalidateAll() {
    synchronized(this) {
      // Assigns instead of OR-ing. 0x4 alone still passes the 0x7 and 0x6 masks in
      // executeBindings, so it refreshes every view and also reinstalls the text watcher.
      dirtyFlags = 0x4L;
    }
    requestRebind();
  }

  private AuthBinding(
      final DataBindingComponent bindingComponent, final View root, final Object[] bindings
  ) {
    super(bindingComponent, root, 1
        , (ProgressBar) bindings[6], (AppCompatButton) bindings[2], (AppCompatTextView) bindings[4], (AppCompatEditText) bindings[1], (AppCompatTextView) bindings[5], (CenteredToolbar) bindings[3]);
    this.submitButton.setTag(null);
    this.passwordField.setTag(null);
    this.rootLayout = (ConstraintLayout) bindings[0];
    this.rootLayout.setTag(null);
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
    switch (localFieldId) {
      case 0 :
        // Local field 0 is the password ObservableField registered in executeBindings; other ids
        // report no change.
        return updateLiveData((ObservableField<String>) object, fieldId);
    }
    return false;
  }

  private boolean updateLiveData(ObservableField<String> LiveData, int fieldId) {
    // Only fieldId 0 sets the password bit 0x1, and the true result tells the base class the
    // change needs a rebind.
    if (fieldId == 0) {
      synchronized(this) {
        dirtyFlags |= 0x1L;
      }
      return true;
    }
    return false;
  }

  @Override
  public void setViewModel(final AuthenticationViewModel viewModel) {
    this.mViewModel = viewModel;
    synchronized(this) {
      dirtyFlags |= 0x2L;
    }
    notifyPropertyChanged(2);
    super.requestRebind();
  }

  @Override
  protected void executeBindings() {
    // Taking and clearing the flags under the lock keeps bits set while this pass runs for the
    // next pass instead of losing them.
    long dirtyFlags = 0;
    synchronized(this) {
      dirtyFlags = this.dirtyFlags;
      this.dirtyFlags = 0;
    }
    String viewModelPasswordGet = null;
    AuthOnClickListener viewModelAuthenticateClickAndroidxDatabindingViewViewOnClickListener = null;
    final AuthenticationViewModel viewModel = mViewModel;
    ObservableField<String> viewModelPassword = null;

    if ((dirtyFlags & 0x7L) != 0) {


        if (viewModel != null) {
            // read viewModel.password
            viewModelPassword = viewModel.getPassword();
        }
        // Re-registers local field 0 on the current password observable, or on null when there is
        // none, so later set calls on it reach onFieldChange.
        updateRegistration(0, viewModelPassword);


        if (viewModelPassword != null) {
            // read viewModel.password.get()
            viewModelPasswordGet = viewModelPassword.get();
        }
    }
    // Example: after setViewModel only 0x2 is set, which passes this mask and 0x7, so both the
    // click listener and the text are refreshed. A password change (0x1) skips this block and only
    // rewrites the text.
    if ((dirtyFlags & 0x6L) != 0) {

      if (viewModel != null) {
        if (mViewModelAuthenticateClickAndroidxDatabindingViewViewOnClickListener == null) {
          mViewModelAuthenticateClickAndroidxDatabindingViewViewOnClickListener = new AuthOnClickListener();
        }
        viewModelAuthenticateClickAndroidxDatabindingViewViewOnClickListener = mViewModelAuthenticateClickAndroidxDatabindingViewViewOnClickListener.init(viewModel);
      }
        // With a null view model the local stays null, which removes any click handler from the
        // button.
        this.submitButton.setOnClickListener(viewModelAuthenticateClickAndroidxDatabindingViewViewOnClickListener);
    }
    if ((dirtyFlags & 0x7L) != 0) {

      TextViewBindingAdapter.setText(this.passwordField, viewModelPasswordGet);
    }
    // Only a full invalidation installs the watcher, so view model or password changes never
    // reinstall it.
    if ((dirtyFlags & 0x4L) != 0) {

      TextViewBindingAdapter.setTextWatcher(this.passwordField, null, null, null, passwordFieldandroidTextAttrChanged);
    }
  }
  // Listener Stub Implementations
  public static class AuthOnClickListener implements android.view.View.OnClickListener{
        private AuthenticationViewModel value;

        public AuthOnClickListener init(AuthenticationViewModel value)
        {
            this.value = value;
            // Returning null for a null view model lets executeBindings clear the button's
            // listener instead of installing one with nothing to call.
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View view)
        {
            this.value.onAuthenticateClick(view);
        }
    }

  /* flag mapping
        flag 0 (0x1L): viewModel.password
        flag 1 (0x2L): viewModel
        flag 2 (0x4L): null
    flag mapping end*/
}

/*
 * Declares the authentication screen's views as public final fields and keeps the bound
 * AuthenticationViewModel for a subclass to use in its bindings. setViewModel is left abstract so
 * the subclass can mark its state dirty and rebind.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import app.auth.AuthenticationViewModel;

import com.nordelia.viva.components.CenteredToolbar;

public abstract class AuthBindingBase extends ViewDataBinding {
  public final ProgressBar loadingIndicator;

  public final AppCompatButton submitButton;

  public final AppCompatTextView titleText;

  public final AppCompatEditText passwordField;

  public final AppCompatTextView passwordLabel;

  public final CenteredToolbar toolbar;

  /**
   * Null until setViewModel runs; AuthBinding treats null as no view model and clears the button's
   * click handler.
   */
  protected AuthenticationViewModel mViewModel;

  protected AuthBindingBase(
      Object _bindingComponent,
      View _root,
      int _localFieldCount,
      ProgressBar loadingIndicator,
      AppCompatButton submitButton,
      AppCompatTextView titleText,
      AppCompatEditText passwordField,
      AppCompatTextView passwordLabel,
      CenteredToolbar toolbar
  ) {
    // _localFieldCount tells ViewDataBinding how many observable fields the subclass may register.
    super(_bindingComponent, _root, _localFieldCount);
    this.loadingIndicator = loadingIndicator;
    this.submitButton = submitButton;
    this.titleText = titleText;
    this.passwordField = passwordField;
    this.passwordLabel = passwordLabel;
    this.toolbar = toolbar;
  }

  public abstract void setViewModel(
      AuthenticationViewModel viewModel);
}

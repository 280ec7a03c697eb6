/*
 * Holds the views of the payment method form as public final fields together with the bound
 * PaymentViewModel. A subclass fills them from its bindings array and implements setViewModel.
 * Most input fields are declared beside a matching text view whose name ends in Error, and the
 * form also carries save and default card checkboxes, a card widget, a back button and a loading
 * indicator.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.stripe.android.view.CardInputWidget;

import app.payment.PaymentViewModel;

public abstract class PaymentMethodBindingBase extends ViewDataBinding {
  public final AppCompatEditText firstNameInput;

  public final AppCompatTextView firstNameError;

  public final AppCompatCheckBox saveCardCheckBox;

  public final AppCompatCheckBox defaultCardCheckBox;

  public final AppCompatButton saveButton;

  public final ImageView cardIcon;

  public final AppCompatEditText cardNameInput;

  public final AppCompatTextView cardNameError;

  /**
   * Stripe's widget that collects card number, expiry and CVC in one view.
   */
  public final CardInputWidget cardInputWidget;

  public final AppCompatEditText billingLine1Input;

  public final AppCompatTextView billingLine1Error;

  public final AppCompatEditText billingLine2Input;

  public final AppCompatTextView billingLine2Error;

  public final ConstraintLayout billingContainer;

  public final AppCompatImageButton backButton;

  public final AppCompatEditText postalCodeInput;

  public final AppCompatTextView postalCodeError;

  public final ProgressBar loadingIndicator;

  public final ScrollView formScrollView;

  public final ConstraintLayout formLayout;

  public final AppCompatEditText phoneInput;

  public final AppCompatTextView phoneError;

  /**
   * The only plain TextView here, where the other text views are AppCompat ones; it is paired with
   * countryError.
   */
  public final TextView countryLabel;

  public final AppCompatTextView countryError;

  /**
   * Null until a subclass's setViewModel assigns it; subclasses read it when binding.
   */
  protected PaymentViewModel mViewModel;

  /**
   * Stores each view argument in the field of the same name without checks. The parameter order
   * must match the casts a subclass makes from its bindings array, or views land in the wrong
   * fields.
   */
  protected PaymentMethodBindingBase(
      Object _bindingComponent,
      View _root,
      int _localFieldCount,
      AppCompatEditText firstNameInput,
      AppCompatTextView firstNameError,
      AppCompatCheckBox saveCardCheckBox,
      AppCompatCheckBox defaultCardCheckBox,
      AppCompatButton saveButton,
      ImageView cardIcon,
      AppCompatEditText cardNameInput,
      AppCompatTextView cardNameError,
      CardInputWidget cardInputWidget,
      AppCompatEditText billingLine1Input,
      AppCompatTextView billingLine1Error,
      AppCompatEditText billingLine2Input,
      AppCompatTextView billingLine2Error,
      ConstraintLayout billingContainer,
      AppCompatImageButton backButton,
      AppCompatEditText postalCodeInput,
      AppCompatTextView postalCodeError,
      ProgressBar loadingIndicator,
      ScrollView formScrollView,
      ConstraintLayout formLayout,
      AppCompatEditText phoneInput,
      AppCompatTextView phoneError,
      TextView countryLabel,
      AppCompatTextView countryError
  ) {
    // _localFieldCount tells ViewDataBinding how many observable fields the subclass will register
    // for change callbacks.
    super(_bindingComponent, _root, _localFieldCount);
    this.firstNameInput = firstNameInput;
    this.firstNameError = firstNameError;
    this.saveCardCheckBox = saveCardCheckBox;
    this.defaultCardCheckBox = defaultCardCheckBox;
    this.saveButton = saveButton;
    this.cardIcon = cardIcon;
    this.cardNameInput = cardNameInput;
    this.cardNameError = cardNameError;
    this.cardInputWidget = cardInputWidget;
    this.billingLine1Input = billingLine1Input;
    this.billingLine1Error = billingLine1Error;
    this.billingLine2Input = billingLine2Input;
    this.billingLine2Error = billingLine2Error;
    this.billingContainer = billingContainer;
    this.backButton = backButton;
    this.postalCodeInput = postalCodeInput;
    this.postalCodeError = postalCodeError;
    this.loadingIndicator = loadingIndicator;
    this.formScrollView = formScrollView;
    this.formLayout = formLayout;
    this.phoneInput = phoneInput;
    this.phoneError = phoneError;
    this.countryLabel = countryLabel;
    this.countryError = countryError;
  }

  /**
   * Left abstract so each concrete binding decides which dirty bits to set. The two other bindings
   * here store the view model, set a bit and request a rebind.
   */
  public abstract void setViewModel(
      PaymentViewModel viewModel);
}

/*
 * Abstract binding for the subscription plan screen. It holds final references to the back button,
 * title, subtitle, plan list and progress bar, set once through the constructor, plus a presenter
 * reference that subclasses fill through setPresenter.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import app.payment.PaymentViewModel;

public abstract class SubscriptionPlanBinding extends ViewDataBinding {

    @NonNull
    public final AppCompatImageButton backButton;

    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final RecyclerView recyclerView;

    @NonNull
    public final AppCompatTextView subtitleView;

    @NonNull
    public final AppCompatTextView titleView;

    /**
     * Protected and not final so that a subclass's setPresenter can replace it after construction;
     * it may be null.
     */
    protected PaymentViewModel presenter;

    protected SubscriptionPlanBinding(Object _bindingComponent, View _root, int _localFieldCount,
        AppCompatImageButton backButton, ProgressBar progressBar, RecyclerView recyclerView,
        AppCompatTextView subtitleView, AppCompatTextView titleView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.backButton = backButton;
        this.progressBar = progressBar;
        this.recyclerView = recyclerView;
        this.subtitleView = subtitleView;
        this.titleView = titleView;
    }

    public abstract void setPresenter(PaymentViewModel presenter);
}

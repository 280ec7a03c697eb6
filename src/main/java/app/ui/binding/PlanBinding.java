/*
 * Abstract binding for the plan card layout. It holds final references to the card, its inner
 * layout, the title and cost texts and the button, all assigned once from the constructor that a
 * subclass calls after collecting the views.
 */
package app.ui.binding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.card.MaterialCardView;

public abstract class PlanBinding extends ViewDataBinding {

    @NonNull
    public final AppCompatButton planButton;

    @NonNull
    public final MaterialCardView planCard;

    @NonNull
    public final ConstraintLayout planConstraint;

    @NonNull
    public final TextView planCost;

    @NonNull
    public final TextView planTitle;

    /**
     * Views are assigned by position, so a caller must pass them in this parameter order; swapping
     * the two TextViews would compile but bind the wrong view.
     */
    protected PlanBinding(Object _bindingComponent, View _root, int _localFieldCount,
        AppCompatButton planButton, MaterialCardView planCard, ConstraintLayout planConstraint,
        TextView planCost, TextView planTitle) {
        super(_bindingComponent, _root, _localFieldCount);
        this.planButton = planButton;
        this.planCard = planCard;
        this.planConstraint = planConstraint;
        this.planCost = planCost;
        this.planTitle = planTitle;
    }
}

/*
 * Abstract binding shared by ThermostatBindingImpl and ThermostatModeBindingImpl, which map the
 * same view ids to different slots. It holds final references to the root layout, area name,
 * temperature texts, SeekArc dial, status image, mode title and description, and the save, exit,
 * off and refresh buttons, all assigned once from the constructor. The view model sits in a
 * protected field that subclasses set through setViewModel and read when wiring the refresh
 * button's click listener.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.triggertrap.seekarc.SeekArc;

import app.thermostat.ui.ThermostatViewModel;

public abstract class ThermostatBinding extends ViewDataBinding {

    @NonNull
    public final AppCompatImageButton refreshButton;

    @NonNull
    public final Button exitSaveModeButton;

    @NonNull
    public final AppCompatTextView manualThermostatDescription;

    @NonNull
    public final AppCompatImageButton saveModeButton;

    @NonNull
    public final TextView thermoAreaName;

    @NonNull
    public final AppCompatImageView thermoStatus;

    @NonNull
    public final SeekArc thermoSeekArc;

    @NonNull
    public final AppCompatTextView realTemperature;

    @NonNull
    public final TextView textTopTemperature;

    @NonNull
    public final AppCompatTextView thermostatModeTitle;

    @NonNull
    public final AppCompatImageButton turnOffButton;

    @NonNull
    public final ConstraintLayout rootLayout;

    protected ThermostatViewModel viewModel;

    /**
     * Parameters run in a different order from the field declarations, from rootLayout to
     * turnOffButton. Subclasses must pass views in this parameter order, because swapping two
     * views of the same type would compile but bind the wrong one.
     */
    protected ThermostatBinding(Object _bindingComponent, View _root, int _localFieldCount,
        ConstraintLayout rootLayout, Button exitSaveModeButton,
        AppCompatTextView manualThermostatDescription, AppCompatTextView realTemperature,
        AppCompatImageButton saveModeButton, AppCompatImageButton refreshButton,
        TextView textTopTemperature, TextView thermoAreaName, SeekArc thermoSeekArc,
        AppCompatImageView thermoStatus, AppCompatTextView thermostatModeTitle,
        AppCompatImageButton turnOffButton) {
        super(_bindingComponent, _root, _localFieldCount);
        this.rootLayout = rootLayout;
        this.exitSaveModeButton = exitSaveModeButton;
        this.manualThermostatDescription = manualThermostatDescription;
        this.realTemperature = realTemperature;
        this.saveModeButton = saveModeButton;
        this.refreshButton = refreshButton;
        this.textTopTemperature = textTopTemperature;
        this.thermoAreaName = thermoAreaName;
        this.thermoSeekArc = thermoSeekArc;
        this.thermoStatus = thermoStatus;
        this.thermostatModeTitle = thermostatModeTitle;
        this.turnOffButton = turnOffButton;
    }

    public abstract void setViewModel(ThermostatViewModel viewModel);
}

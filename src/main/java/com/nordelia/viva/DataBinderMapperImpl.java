/*
 * Turns a layout resource id and the tag on a view into the generated binding class for that
 * layout. A static table maps each of six layout ids to a small nonzero type code. getDataBinder
 * looks up that code, requires the root view to carry a tag, and picks the binding whose tag
 * string matches. Layouts that are not in the table yield null. collectDependencies returns the
 * library's base adapters mapper, so its layouts can be resolved as well.
 */
package com.nordelia.viva;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.ui.binding.AuthBinding;
import app.ui.binding.EnergyDataBinding;
import app.ui.binding.PaymentBindingImpl;
import app.ui.binding.PlanBindingImpl;
import app.ui.binding.SubscriptionPlanBindingImpl;
import app.ui.binding.ThermostatBindingImpl;
import app.ui.binding.ThermostatModeBindingImpl;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Type codes start at 1 because SparseIntArray.get returns 0 for a missing key, and 0 has to
   * mean an unknown layout.
   */
  private static final int LAYOUT_ACTIVITYAUTHENTICATION = 1;

  private static final int LAYOUT_ACTIVITYENERGYDATA = 2;

  private static final int LAYOUT_ACTIVITYPAYMENT = 3;

  private static final int LAYOUT_ACTIVITYSUBSCRIPTIONPLANS = 4;

  private static final int LAYOUT_FRAGMENTTHERMOMAIN = 5;

  private static final int LAYOUT_SUBSCRIPTIONPLANLISTITEM = 6;

  /**
   * The initial capacity of 6 matches the six entries put in the static block below.
   */
  private static final SparseIntArray layoutIdToTypeMap = new SparseIntArray(6);

  static {
    layoutIdToTypeMap.put(R.layout.activity_authentication, LAYOUT_ACTIVITYAUTHENTICATION);
    layoutIdToTypeMap.put(R.layout.activity_energy_data, LAYOUT_ACTIVITYENERGYDATA);
    layoutIdToTypeMap.put(R.layout.activity_payment, LAYOUT_ACTIVITYPAYMENT);
    layoutIdToTypeMap.put(R.layout.activity_subscription_plans, LAYOUT_ACTIVITYSUBSCRIPTIONPLANS);
    layoutIdToTypeMap.put(R.layout.fragment_thermo_main, LAYOUT_FRAGMENTTHERMOMAIN);
    layoutIdToTypeMap.put(R.layout.subscription_plan_list_item, LAYOUT_SUBSCRIPTIONPLANLISTITEM);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    // The base adapters mapper is returned as the only dependency.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // Example: a layout id that is not in the table gives 0, fails the > 0 test and falls through
    // to return null instead of throwing.
    int localizedLayoutId = layoutIdToTypeMap.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // Every known layout needs a tagged root view, because the tag is what selects the binding
      // variant in the switch below.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYAUTHENTICATION: {
          if ("layout/activity_authentication_0".equals(tag)) {
            return new AuthBinding(component, view);
          }
          // A known layout with an unexpected tag throws instead of returning null, so a mismatch
          // between the inflated layout and this table shows up at once.
          throw new IllegalArgumentException("The tag for activity_authentication is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYENERGYDATA: {
          if ("layout/activity_energy_data_0".equals(tag)) {
            return new EnergyDataBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_energy_data is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYPAYMENT: {
          if ("layout/activity_payment_0".equals(tag)) {
            return new PaymentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_payment is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYSUBSCRIPTIONPLANS: {
          if ("layout/activity_subscription_plans_0".equals(tag)) {
            return new SubscriptionPlanBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_subscription_plans is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTTHERMOMAIN: {
          // This layout has two variants. The tag with the w960dp-land qualifier yields
          // ThermostatBindingImpl, and the plain layout tag yields ThermostatModeBindingImpl; the
          // two strings can never both match.
          if ("layout-w960dp-land/fragment_thermo_main_0".equals(tag)) {
            return new ThermostatBindingImpl(component, view);
          }
          if ("layout/fragment_thermo_main_0".equals(tag)) {
            return new ThermostatModeBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_thermo_main is invalid. Received: " + tag);
        }
        case  LAYOUT_SUBSCRIPTIONPLANLISTITEM: {
          if ("layout/subscription_plan_list_item_0".equals(tag)) {
            return new PlanBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for subscription_plan_list_item is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // This overload handles bindings that span several root views; null or empty input returns
    // null before any lookup is done.
    if(views == null || views.length == 0) {
      return null;
    }
      int localizedLayoutId = layoutIdToTypeMap.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // No layout in the table has a multi-root binding, so the switch has no cases. A known,
      // tagged layout still ends in null, and only an untagged first view throws.
      switch(localizedLayoutId) {
      }
    }
    return null;
  }
}

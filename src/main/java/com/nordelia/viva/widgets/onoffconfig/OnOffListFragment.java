package com.nordelia.viva.widgets.onoffconfig;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.ListFragment;

import com.android.volley.VolleyError;
import com.nordelia.viva.models.gateway.Gateway;
import com.nordelia.viva.models.gateway.OnOffDevice;

import rest.Callback;
import rest.CustomerInfoCommand;

/**
 * The strip widget configuration's list: the gateway's controllable devices and presets, as the widget shows them,
 * each checked or not by a tap.
 */
public class OnOffListFragment extends ListFragment {
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        Context context = requireContext().getApplicationContext();
        CustomerInfoCommand command = new CustomerInfoCommand(context);
        command.addListener(new Callback<Gateway>() {
            @Override
            public void onSuccess(Gateway gateway) {
                ArrayAdapter<OnOffItem> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_multiple_choice);
                for (OnOffDevice device : gateway.getControllableDevices(context).getOrderedOnOffDevicesArray()) {
                    adapter.add(new OnOffItem(device.getId(), device.getLabel()));
                }
                if (isAdded()) setListAdapter(adapter);
            }

            @Override
            public void onError(VolleyError error) {
            }
        });
        command.execute();
    }

    @Override
    public void onListItemClick(@NonNull ListView list, @NonNull View view, int position, long id) {
        ((OnOffItem) list.getItemAtPosition(position)).setChecked(list.isItemChecked(position));
    }
}

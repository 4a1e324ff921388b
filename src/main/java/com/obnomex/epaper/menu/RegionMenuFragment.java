/*
 * Lists the names of the region model's groups in a ListView made in code. A tap selects the group
 * at that position in the model and hides the menu, which also pops this fragment off the menu
 * stack.
 */
package com.obnomex.epaper.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.base.BaseFragment;
import com.obnomex.epaper.model.BaseRegionModel;
import com.obnomex.p4p.model.PdfGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The editions by name; choosing one selects it and closes the menu.
 */
public class RegionMenuFragment extends BaseFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final BaseRegionModel model = BaseApp.get().regionModel();
        // Read once when the view is made; the list and the click handler both use this same list,
        // so a position always maps to the group whose name it shows.
        final List<PdfGroup> groups = model.getRegionGroups();
        List<String> names = new ArrayList<>();
        for (PdfGroup group : groups) {
            names.add(group.getName());
        }

        ListView list = new ListView(inflater.getContext());
        list.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Uses the list captured above, so groups added to the model later are not offered
                // until the view is made again.
                model.setSelectedRegionPdfGroup(groups.get(position));
                getMainActivity().hideMenu(true);
            }
        });
        return list;
    }
}

/*
 * Stand-in for com.mukesh.countrypicker.CountryPicker of the country-picker library, which is not
 * served here: a dialog listing the countries (name and dial code) with a search field; a tap hands
 * the country to the listener. The host dismisses the dialog.
 */
package com.mukesh.countrypicker;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class CountryPicker extends DialogFragment {

    private List<Country> countries = new ArrayList<>(Arrays.asList(Country.COUNTRIES));
    private final List<Country> shown = new ArrayList<>();
    private CountryPickerListener listener;
    private ArrayAdapter<String> adapter;

    public static CountryPicker newInstance(String dialogTitle) {
        CountryPicker picker = new CountryPicker();
        Bundle args = new Bundle();
        args.putString("dialogTitle", dialogTitle);
        picker.setArguments(args);
        return picker;
    }

    public void setCountriesList(List<Country> newCountries) {
        countries = new ArrayList<>(newCountries);
    }

    public void setListener(CountryPickerListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() != null && getArguments() != null) {
            getDialog().setTitle(getArguments().getString("dialogTitle"));
        }
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        EditText search = new EditText(inflater.getContext());
        search.setHint(android.R.string.search_go);
        search.setSingleLine(true);
        ListView list = new ListView(inflater.getContext());
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            Country country = shown.get(position);
            if (listener != null) {
                listener.onSelectCountry(country.getName(), country.getCode(), country.getDialCode(), country.getFlag());
            }
        });
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                filter(s.toString());
            }
        });
        root.addView(search, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        filter("");
        return root;
    }

    /** Shows the countries whose name starts with the query, or contains it as a dial code. */
    private void filter(String query) {
        String q = query.trim().toLowerCase(Locale.getDefault());
        shown.clear();
        List<String> rows = new ArrayList<>();
        for (Country country : countries) {
            if (q.isEmpty() || country.getName().toLowerCase(Locale.getDefault()).startsWith(q)
                    || country.getDialCode().contains(q)) {
                shown.add(country);
                // Rows here are text only, name and dial code, whereas the library's list shows
                // each country's flag image beside its name.
                rows.add(country.getName() + "  " + country.getDialCode());
            }
        }
        adapter.clear();
        adapter.addAll(rows);
    }
}

// Stand-in for the country picker library's dialog: a plain list of java.util.Locale's countries
// by display name; no search box, no flags.
package com.mukesh.countrypicker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import java.text.Collator;
import java.util.Arrays;
import java.util.Locale;

public class CountryPicker extends DialogFragment {
	private CountryPickerListener listener;

	public static CountryPicker newInstance(String title) {
		final CountryPicker picker = new CountryPicker();
		final Bundle args = new Bundle();
		args.putString("title", title);
		picker.setArguments(args);
		return picker;
	}

	public void setListener(CountryPickerListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (getDialog() != null) {
			getDialog().setTitle(getArguments().getString("title"));
		}
		final String[] codes = Locale.getISOCountries();
		final String[] names = new String[codes.length];
		final Collator collator = Collator.getInstance();
		Arrays.sort(codes, (a, b) -> collator.compare(new Locale("", a).getDisplayCountry(), new Locale("", b).getDisplayCountry()));
		for (int i = 0; i < codes.length; i++) {
			names[i] = new Locale("", codes[i]).getDisplayCountry();
		}
		final ListView list = new ListView(getContext());
		list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, names));
		// No dial codes or flag drawables here: dialCode is always "" and the flag id 0.
		list.setOnItemClickListener((parent, view, position, id) -> listener.onSelectCountry(names[position], codes[position], "", 0));
		return list;
	}
}

// Stand-in for Google Maps' SupportMapFragment: a support Fragment whose view is a plain, empty
// view, and whose map exists once that view is made.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		map = new GoogleMap();
		return new FrameLayout(getActivity());
	}

	public GoogleMap getMap() {
		return map;
	}
}

// Stand-in for Google Maps' SupportMapFragment: a fragment with a plain background view (no rendering) holding one GoogleMap.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private static final String ARG_SCROLL_GESTURES = "MapOptions.scrollGesturesEnabled";

    private GoogleMap map;

    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_SCROLL_GESTURES, options.scrollGesturesEnabled);
        SupportMapFragment fragment = new SupportMapFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /** This fragment's map, made on first use; usable before the view exists. */
    public GoogleMap getMap() {
        // Made even before the view exists, unlike Google Maps, whose getMap gives null until
        // then.
        if (map == null) {
            Bundle args = getArguments();
            boolean gestures = args == null || args.getBoolean(ARG_SCROLL_GESTURES, true);
            map = new GoogleMap(this, new UiSettings(gestures));
        }
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.setBackgroundColor(0xFFE8E4DC); // light map-paper colour
        return view;
    }
}

/*
 * Shows a static about tab by inflating its layout, and inherits the page-start and page-end
 * analytics reporting of TrackedFragment.
 */
package app.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tv.galsania.edu.art.R;

public class AboutFragment extends TrackedFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_about, container, false);
    }
}

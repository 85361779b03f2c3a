/*
 * Shows the home tab from the home data held by StructCache, switching between a loading view, a
 * network-error view and the scrolling content. onViewCreated registers resultListener and calls
 * refreshHome once; each later result reaches refreshHome through the static onResultChanged, and
 * onDestroyView removes the listener.
 */
package app.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import roboguice.inject.InjectView;

import app.list.RequestStruct;
import app.support.StructCache;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.struct.impl.StructHome;
import tv.galsania.edu.art.widget.LoadingView;
import tv.galsania.edu.art.widget.ScrollerLayout;

public class HomeFragment extends TrackedFragment {
    @InjectView(R.id.scroll_layout)
    public ScrollerLayout scrollLayout;
    @InjectView(R.id.loading)
    public LoadingView loadingView;

    public StructHome homeData = StructCache.getInstance().getHome();

    public RequestStruct.OnResultListener resultListener = new RequestStruct.OnResultListener() {
        @Override
        public void onResult(RequestStruct requestStruct, RequestStruct.ResultCode resultCode, String message) {
            onResultChanged(HomeFragment.this);
        }
    };

    public static void onResultChanged(HomeFragment instance) {
        instance.refreshHome();
    }

    /**
     * Lazy data is requested and then falls through to the loading state, as does data still
     * fetching. Once not fetching, new data shows the content and an error shows the network
     * message; any other settled state returns with the views left as they were.
     */
    public final void refreshHome() {
        if (homeData.isLazy()) {
            homeData.request();
        } else if (!homeData.isFetching()) {
            if (homeData.isNew()) {
                scrollLayout.setVisibility(View.VISIBLE);
                loadingView.hideStatus();
            } else if (homeData.isError()) {
                scrollLayout.setVisibility(View.INVISIBLE);
                loadingView.showNetworkError();
            }
            return;
        }
        scrollLayout.setVisibility(View.INVISIBLE);
        loadingView.showLoadingState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_home, container, false);
    }

    @Override
    public void onDestroyView() {
        // Dropping the listener keeps results that arrive after the view is gone from reaching
        // scrollLayout or loadingView.
        homeData.removeOnResultListener(resultListener);
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        scrollLayout.setOnPageListener(new ScrollerLayout.OnPageSelectedListener() {
            @Override
            public void onPageSelected(int i) {
            }
        });
        homeData.addOnResultListener(resultListener);
        refreshHome();
    }

}

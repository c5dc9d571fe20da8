package com.torromex.rupee.controller.fragments;

import androidx.fragment.app.Fragment;

/**
 * Base of the shop and stats panels. It tells its listener when its view is resumed, paused and
 * destroyed, so the activity can show or hide the panel's close button and clear the container.
 */
public abstract class BaseFragment extends Fragment {

    public interface BaseFragmentListener {
        void onFragmentViewResumed(BaseFragment fragment);

        void onFragmentViewPaused(BaseFragment fragment);

        void onFragmentViewDestroyed(BaseFragment fragment);
    }

    private BaseFragmentListener listener;

    public BaseFragmentListener getListener() {
        return listener;
    }

    public void setListener(BaseFragmentListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (listener != null) {
            listener.onFragmentViewResumed(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (listener != null) {
            listener.onFragmentViewPaused(this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (listener != null) {
            listener.onFragmentViewDestroyed(this);
        }
    }
}

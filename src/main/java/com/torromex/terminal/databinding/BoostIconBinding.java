/*
 * Wraps the boost_icon layout, a lone ImageView with no child views, in a typed binding: inflate
 * creates the view and bind casts its root.
 */
package com.torromex.terminal.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.torromex.terminal.R;

public final class BoostIconBinding implements ViewBinding {
    @NonNull
    private final ImageView rootView;

    private BoostIconBinding(@NonNull ImageView rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public ImageView getRoot() {
        return rootView;
    }

    @NonNull
    public static BoostIconBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static BoostIconBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // With attachToRoot false the inflater returns the ImageView itself, not the parent, which
        // is what bind expects; attaching is then done by hand.
        View root = inflater.inflate(R.layout.boost_icon, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static BoostIconBinding bind(@NonNull View rootView) {
        // The explicit check reports a null root by name before the cast is reached.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // Throws ClassCastException if the layout root is not an ImageView.
        return new BoostIconBinding((ImageView) rootView);
    }
}

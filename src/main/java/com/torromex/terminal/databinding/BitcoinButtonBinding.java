/*
 * Wraps the bitcoin_button layout, whose root is itself an ImageView, in a typed binding: inflate
 * builds the view tree and passes it to bind, which casts the root.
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

public final class BitcoinButtonBinding implements ViewBinding {
    @NonNull
    private final ImageView rootView;

    /**
     * This is the same object as rootView, because bind passes the root view for both constructor
     * arguments.
     */
    @NonNull
    public final ImageView bitcoinImageView;

    private BitcoinButtonBinding(@NonNull ImageView rootView, @NonNull ImageView bitcoinImageView) {
        this.rootView = rootView;
        this.bitcoinImageView = bitcoinImageView;
    }

    @Override
    @NonNull
    public ImageView getRoot() {
        return rootView;
    }

    @NonNull
    public static BitcoinButtonBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static BitcoinButtonBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToRoot false makes the inflater return the layout root rather than
        // the parent, so bind receives the ImageView; if attachToParent is true, parent must be
        // non-null for addView.
        View root = inflater.inflate(R.layout.bitcoin_button, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static BitcoinButtonBinding bind(@NonNull View rootView) {
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // Throws ClassCastException if the layout root is not an ImageView.
        ImageView bitcoinImageView = (ImageView) rootView;

        return new BitcoinButtonBinding((ImageView) rootView, bitcoinImageView);
    }
}

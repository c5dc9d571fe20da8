/*
 * Binds the message layout, a LinearLayout with two AppCompatTextView descendants, to a typed
 * holder. inflate builds the tree and hands the root to bind. bind looks up each child by id in
 * turn and stops at the first one absent, reporting that id's resource name.
 */
package com.torromex.terminal.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torromex.terminal.R;

public final class MessageBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final AppCompatTextView mainMessageView;

    @NonNull
    public final AppCompatTextView secondMessageView;

    private MessageBinding(@NonNull LinearLayout rootView,
            @NonNull AppCompatTextView mainMessageView,
            @NonNull AppCompatTextView secondMessageView) {
        this.rootView = rootView;
        this.mainMessageView = mainMessageView;
        this.secondMessageView = secondMessageView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MessageBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MessageBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.message, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MessageBinding bind(@NonNull View rootView) {
        // Holds the id of the lookup in progress, so after a break it names exactly the child that
        // was not found.
        int id;
        // Any break skips the return and falls through to the exception below, so a binding is
        // only built when both lookups succeed.
        missingId: {
            id = R.id.mainMessageView;
            // findChildViewById searches the descendants of rootView, and null means no view with
            // this id exists there.
            AppCompatTextView mainMessageView = ViewBindings.findChildViewById(rootView, id);
            if (mainMessageView == null) {
                break missingId;
            }

            id = R.id.secondMessageView;
            AppCompatTextView secondMessageView = ViewBindings.findChildViewById(rootView, id);
            if (secondMessageView == null) {
                break missingId;
            }

            // The root is cast to LinearLayout, so a different root type in the layout throws
            // ClassCastException here.
            return new MessageBinding((LinearLayout) rootView, mainMessageView, secondMessageView);
        }
        // getResourceName turns the numeric id into its package:type/entry name for a readable
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

/*
 * Binds the view_terminal layout, a FrameLayout root with thirteen required descendants, to typed
 * public fields. inflate builds the tree and hands the root to bind. bind looks the children up
 * one by one in a fixed order, recording the current id, and on the first missing one throws with
 * that id's resource name. Otherwise it passes the found views and the root to the private
 * constructor. The root is stored twice, as rootView and as terminalRootLayout.
 */
package com.torromex.terminal.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torromex.terminal.R;
import com.torromex.terminal.view.BitcoinButton;
import com.torromex.terminal.view.MessageViewer;

public final class ViewTerminalBinding implements ViewBinding {
    /**
     * Returned by getRoot; the same object is also exposed as terminalRootLayout.
     */
    @NonNull
    private final FrameLayout rootView;

    /**
     * Typed as the project's BitcoinButton view, so the view with this id in the layout must be of
     * that class.
     */
    @NonNull
    public final BitcoinButton bitcoinButton;

    @NonNull
    public final LinearLayout boostContainer;

    @NonNull
    public final LinearLayout boosterInfo;

    @NonNull
    public final ImageView inputEnd;

    /**
     * Typed as the project's MessageViewer view; bind fails with ClassCastException if the view
     * with this id has another class.
     */
    @NonNull
    public final MessageViewer messageViewer;

    @NonNull
    public final LinearLayout proContainer;

    @NonNull
    public final AppCompatTextView proDescription;

    @NonNull
    public final ImageView proIcon;

    /**
     * Declared as plain View, so any view class with this id satisfies the lookup.
     */
    @NonNull
    public final View radianceView;

    @NonNull
    public final LinearLayout terminalBackground;

    /**
     * Filled from the id terminal_holder, the one snake_case id in this layout, so the R field
     * name differs from the field name.
     */
    @NonNull
    public final RelativeLayout terminalHolder;

    @NonNull
    public final TextView terminalInput;

    /**
     * The same object as rootView, because bind passes the root for both arguments.
     */
    @NonNull
    public final FrameLayout terminalRootLayout;

    @NonNull
    public final AppCompatTextView timeTextView;

    /**
     * Private, so instances come only from bind, which guarantees that every argument is non-null.
     */
    private ViewTerminalBinding(@NonNull FrameLayout rootView,
            @NonNull BitcoinButton bitcoinButton, @NonNull LinearLayout boostContainer,
            @NonNull LinearLayout boosterInfo, @NonNull ImageView inputEnd,
            @NonNull MessageViewer messageViewer, @NonNull LinearLayout proContainer,
            @NonNull AppCompatTextView proDescription, @NonNull ImageView proIcon,
            @NonNull View radianceView, @NonNull LinearLayout terminalBackground,
            @NonNull RelativeLayout terminalHolder, @NonNull TextView terminalInput,
            @NonNull FrameLayout terminalRootLayout, @NonNull AppCompatTextView timeTextView) {
        this.rootView = rootView;
        this.bitcoinButton = bitcoinButton;
        this.boostContainer = boostContainer;
        this.boosterInfo = boosterInfo;
        this.inputEnd = inputEnd;
        this.messageViewer = messageViewer;
        this.proContainer = proContainer;
        this.proDescription = proDescription;
        this.proIcon = proIcon;
        this.radianceView = radianceView;
        this.terminalBackground = terminalBackground;
        this.terminalHolder = terminalHolder;
        this.terminalInput = terminalInput;
        this.terminalRootLayout = terminalRootLayout;
        this.timeTextView = timeTextView;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewTerminalBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewTerminalBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // With attachToRoot false the inflater returns the FrameLayout root rather than the
        // parent; when attachToParent is true, parent must be non-null for addView.
        View root = inflater.inflate(R.layout.view_terminal, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ViewTerminalBinding bind(@NonNull View rootView) {
        // Holds the id of the lookup in progress, so the exception below names the first missing
        // child.
        int id;
        // A break jumps past the return to the exception, so the binding is created only when all
        // thirteen lookups succeed.
        missingId: {
            id = R.id.bitcoinButton;
            // findChildViewById returns a generic type, so assigning it to a BitcoinButton casts
            // the result; a view of another class with this id throws ClassCastException here.
            BitcoinButton bitcoinButton = ViewBindings.findChildViewById(rootView, id);
            if (bitcoinButton == null) {
                break missingId;
            }

            id = R.id.boostContainer;
            LinearLayout boostContainer = ViewBindings.findChildViewById(rootView, id);
            if (boostContainer == null) {
                break missingId;
            }

            id = R.id.boosterInfo;
            LinearLayout boosterInfo = ViewBindings.findChildViewById(rootView, id);
            if (boosterInfo == null) {
                break missingId;
            }

            id = R.id.inputEnd;
            ImageView inputEnd = ViewBindings.findChildViewById(rootView, id);
            if (inputEnd == null) {
                break missingId;
            }

            id = R.id.messageViewer;
            MessageViewer messageViewer = ViewBindings.findChildViewById(rootView, id);
            if (messageViewer == null) {
                break missingId;
            }

            id = R.id.proContainer;
            LinearLayout proContainer = ViewBindings.findChildViewById(rootView, id);
            if (proContainer == null) {
                break missingId;
            }

            id = R.id.proDescription;
            AppCompatTextView proDescription = ViewBindings.findChildViewById(rootView, id);
            if (proDescription == null) {
                break missingId;
            }

            id = R.id.proIcon;
            ImageView proIcon = ViewBindings.findChildViewById(rootView, id);
            if (proIcon == null) {
                break missingId;
            }

            id = R.id.radianceView;
            View radianceView = ViewBindings.findChildViewById(rootView, id);
            if (radianceView == null) {
                break missingId;
            }

            id = R.id.terminalBackground;
            LinearLayout terminalBackground = ViewBindings.findChildViewById(rootView, id);
            if (terminalBackground == null) {
                break missingId;
            }

            // The R field is terminal_holder, matching the id in the layout, not the Java field
            // name.
            id = R.id.terminal_holder;
            RelativeLayout terminalHolder = ViewBindings.findChildViewById(rootView, id);
            if (terminalHolder == null) {
                break missingId;
            }

            id = R.id.terminalInput;
            TextView terminalInput = ViewBindings.findChildViewById(rootView, id);
            if (terminalInput == null) {
                break missingId;
            }

            id = R.id.timeTextView;
            AppCompatTextView timeTextView = ViewBindings.findChildViewById(rootView, id);
            if (timeTextView == null) {
                break missingId;
            }

            // The root is cast to FrameLayout twice, once for rootView and once for
            // terminalRootLayout.
            return new ViewTerminalBinding((FrameLayout) rootView, bitcoinButton, boostContainer,
                    boosterInfo, inputEnd, messageViewer, proContainer, proDescription, proIcon,
                    radianceView, terminalBackground, terminalHolder, terminalInput,
                    (FrameLayout) rootView, timeTextView);
        }
        // getResourceName turns the numeric id into its package:type/entry name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

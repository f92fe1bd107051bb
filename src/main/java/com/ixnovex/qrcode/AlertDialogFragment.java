/*
 * Builds an AlertDialog from a title, a view and a numeric key that the caller sets before showing
 * the fragment. onCreateDialog reads those fields when the dialog is made, so they must be set
 * first. Only key 1 gets an OK button, which calls back into the host activity.
 */
package com.ixnovex.qrcode;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A dialog showing a title and the view it was given. The key says which dialog it is: for key 1,
 * the centre-icon picker, its OK button closes it and tells the host activity.
 */
public class AlertDialogFragment extends DialogFragment {

    /**
     * A host that shows this fragment with key 1 must implement this interface, or pressing OK
     * fails the cast with a ClassCastException.
     */
    public interface MyInterface {
        void oChooseIcon();
    }

    private int key;
    private String title;
    private View view;

    public void SetKey(int key) {
        this.key = key;
    }

    public void SetTitle(String title) {
        this.title = title;
    }

    public void SetView(View view) {
        this.view = view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity())
                .setTitle(title)
                .setView(view);
        if (key == 1) {
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((MyInterface) requireActivity()).oChooseIcon();
                }
            });
        }
        return builder.create();
    }
}

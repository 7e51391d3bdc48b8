/*
 * Builds an AlertDialog around one text field and passes whatever was typed, empty included, to
 * onConnect or onExit according to the button pressed. It keeps no state, and checking the id is
 * left to the listener.
 */
package com.solravo.ad.utils;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

/**
 * The dialog that connects the device to a group: it shows the device id and takes the group id.
 */
public class ConnectDialog {

    public interface ConnectDialogListener {
        void onConnect(String groupId);

        void onExit(String groupId);
    }

    public static AlertDialog createConnectDialog(Context context, String deviceId, final ConnectDialogListener listener) {
        // Final so both button lambdas read the field's text when pressed, not when the dialog is
        // built.
        final EditText groupInput = new EditText(context);
        groupInput.setHint("Group ID");
        return new AlertDialog.Builder(context)
                .setTitle("Connect to a group")
                .setMessage(deviceIdMessage(deviceId))
                .setView(groupInput)
                .setPositiveButton("Connect", (dialog, which) -> listener.onConnect(groupInput.getText().toString()))
                .setNegativeButton("Exit", (dialog, which) -> listener.onExit(groupInput.getText().toString()))
                .create();
    }

    // the dialog's message, also set again once the device id is known
    public static String deviceIdMessage(String deviceId) {
        return "Device ID : " + deviceId;
    }
}

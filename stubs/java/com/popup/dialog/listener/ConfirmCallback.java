package com.popup.dialog.listener;

/**
 * Stand-in for the popup library's confirm callback (the code imports it under several package
 * names, all pointed here): a button of a two-button dialog was pressed.
 */
public interface ConfirmCallback {

    void onConfirm();
}

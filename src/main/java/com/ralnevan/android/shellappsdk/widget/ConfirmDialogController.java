/*
 * Shows modal confirm dialogs with one or two buttons and sends each outcome to a listener. The
 * public show methods post dialog creation onto the parent activity's UI thread. The create
 * methods then build a ConfirmAlertDialog, wire its buttons, cancel listener and key listener, and
 * show it. In the default show methods a cancel is treated as an answer: onConfirm for the
 * one-button dialog, onSecondChoice for the two-choice dialog. A cancel can come from the back
 * key, from the search key, or from the show listener, which cancels a dialog whose positive
 * button was not laid out.
 */
package com.ralnevan.android.shellappsdk.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.Build;
import android.view.KeyEvent;
import android.widget.Button;

import com.ralnevan.android.shellappsdk.util.Logger;

public class ConfirmDialogController {

	/**
	 * Callback for the one-button dialog; through showConfirm it is called on the UI thread both
	 * for a positive click and for a cancel.
	 */
	public interface ConfirmListener {
		public void onConfirm();
	}

	/**
	 * Callback for the two-button dialog: the first choice is the positive button, and the second
	 * choice is the negative button and, through showConfirmTwoChoices, also any cancel.
	 */
	public interface ConfirmChoiceListener {
		public void onFirstChoice();

		public void onSecondChoice();
	}

	public void showConfirm(final Activity parent, final String title,
			final String message, final String buttonText,
			final ConfirmListener listener) {

		// A cancel counts as confirmation here, so the listener gets onConfirm whether the user
		// taps the button or leaves with back or search.
		showConfirmOnUiThread(parent, title, message, buttonText,
				listener, new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (listener != null) {
							listener.onConfirm();
						} else {
							Logger.debug("ConfirmDialogController",
									"Listener is not set.");
						}
					}
				});
	}

	public void showConfirmOnUiThread(final Activity parent, final String title,
			final String message, final String buttonText,
			final ConfirmListener listener,
			final OnCancelListener cancelListener) {
		// Dialogs must be built on the UI thread; runOnUiThread runs the block at once when
		// already on it and otherwise posts it to that thread.
		parent.runOnUiThread(new Runnable() {
			public void run() {
				createConfirmDialog(parent, title, message, buttonText, listener,
						cancelListener);
			}
		});
	}

	// UIThread call method
	protected void createConfirmDialog(final Activity parent, final String title,
			final String message, final String buttonText,
			final ConfirmListener listener,
			final OnCancelListener cancelListener) {

		Logger.debug("ConfirmDialogController", title + " : " + message);

		// ConfirmAlertDialog adds the shown-button check and the long-press key filter defined
		// below.
		AlertDialog alertDialog = new ConfirmAlertDialog(parent);

		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		// Touching outside does nothing, but the dialog stays cancelable, so the back key still
		// reaches cancelListener.
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, buttonText,
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int whichButton) {
						if (listener != null) {
							listener.onConfirm();
						} else {
							Logger.debug("ConfirmDialogController",
									"Listener is not set.");
						}
					}
				});

		alertDialog.setOnCancelListener(cancelListener);
		alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(final DialogInterface dialog,
					final int keyCode, final KeyEvent event) {
				// Only a search key release is consumed and turned into a cancel. Returning false
				// lets other keys, such as back, get the default dialog handling.
				boolean handled = true;
				if (keyCode == KeyEvent.KEYCODE_SEARCH
						&& event.getAction() == KeyEvent.ACTION_UP) {
					dialog.cancel();
				} else {
					handled = false;
				}
				return handled;
			}

		});
		alertDialog.show();
	}

	public void showConfirmTwoChoices(final Activity parent,
			final String title, final String message, final String firstButtonText,
			final String secondButtonText, final ConfirmChoiceListener listener) {

		// A cancel maps to the second choice, the same as tapping the negative button.
		showConfirmTwoChoicesOnUiThread(parent, title, message, firstButtonText,
				secondButtonText, listener, new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (listener != null) {
							listener.onSecondChoice();
						} else {
							Logger.debug("ConfirmDialogController",
									"Listener is not set.");
						}
					}
				});
	}

	public void showConfirmTwoChoicesOnUiThread(final Activity parent,
			final String title, final String message, final String firstButtonText,
			final String secondButtonText, final ConfirmChoiceListener listener,
			final OnCancelListener cancelListener) {

		parent.runOnUiThread(new Runnable() {
			public void run() {
				createConfirmTwoChoicesDialog(parent, title, message, firstButtonText,
						secondButtonText, listener, cancelListener);
			}
		});
	}

	// Ui Thread call only
	protected void createConfirmTwoChoicesDialog(final Activity parent,
			final String title, final String message, final String firstButtonText,
			final String secondButtonText, final ConfirmChoiceListener listener,
			final OnCancelListener cancelListener) {

		Logger.debug("ConfirmDialogController", title + " : " + message);

		AlertDialog alertDialog = new ConfirmAlertDialog(parent);

		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setCanceledOnTouchOutside(false);
		// The positive and negative buttons each run their callback; AlertDialog dismisses the
		// dialog after a button click.
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, firstButtonText,
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int whichButton) {
						if (listener != null) {
							listener.onFirstChoice();
						} else {
							Logger.debug("ConfirmDialogController",
									"Listener is not set.");
						}
					}
				});

		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, secondButtonText,
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int whichButton) {
						if (listener != null) {
							listener.onSecondChoice();
						} else {
							Logger.debug("ConfirmDialogController",
									"Listener is not set.");
						}
					}
				});

		alertDialog.setOnCancelListener(cancelListener);
		alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(final DialogInterface dialog,
					final int keyCode, final KeyEvent event) {
				boolean handled = true;
				if (keyCode == KeyEvent.KEYCODE_SEARCH
						&& event.getAction() == KeyEvent.ACTION_UP) {
					dialog.cancel();
				} else {
					handled = false;
				}
				return handled;
			}
		});
		alertDialog.show();
	}

	/**
	 * Returns true only for a long-press menu key event on the single device model checked here,
	 * and dispatchKeyEvent then consumes that event. Every other event or model gives false.
	 */
	private static boolean suppressLongPressMenu(final KeyEvent event) {
		String model = Build.MODEL;
		boolean suppressEvent = false;
		if (model.equals("SC-03D")) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_MENU
					&& (event.getFlags() & KeyEvent.FLAG_LONG_PRESS) != 0) {
				Logger.debug("ConfirmDialogController", model
						+ ":Suppressing LONG PRESS MENU key event.");
				suppressEvent = true;
			}
		}
		return suppressEvent;
	}

	/**
	 * Inner class, so each instance needs an enclosing ConfirmDialogController; the create methods
	 * supply this.
	 */
	public class ConfirmAlertDialog extends AlertDialog {


		public ConfirmAlertDialog(final Context context) {
			super(context);

			// Install a listener for the show event and cancel the dialog
			// when its positive button has not been shown.
			installShowListener();
		}

		private void installShowListener() {
			setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					Button pos = ((ConfirmAlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE);
					// A missing positive button or a height of 0 after show is taken as a failed
					// show. Cancelling then runs the cancel listener, which in the default show
					// methods delivers onConfirm or onSecondChoice.
					if (pos == null || pos.getHeight() == 0) {
						Logger.warn("ConfirmDialogController", "Seems to failed showing AlertDialog, mostly because Activity is currently going to paused/stopped state; canceling dialog");
						dialog.cancel();
					}
				}
			});
		}

		@Override
		public boolean dispatchKeyEvent(final KeyEvent event) {
			return suppressLongPressMenu(event) ? true : super
					.dispatchKeyEvent(event);
		}
	}
}

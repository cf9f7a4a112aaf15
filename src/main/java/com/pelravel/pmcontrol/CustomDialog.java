/*
 * Builds a dialog on the customdialog layout whose title, message and two button labels are string
 * resource ids. The Builder only collects ids and listeners. create() inflates the layout, hides
 * every text view and button whose id was left 0, and wires each shown button to its listener with
 * BUTTON_POSITIVE or BUTTON_NEGATIVE. The returned dialog is not yet shown.
 */
package com.pelravel.pmcontrol;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * A dialog with a title, an optional message and two buttons, on the customdialog layout.
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private final Context context;
		/**
		 * 0 means unset, which hides the matching view.
		 */
		private int title = 0;
		private int message = 0;
		private int positiveText = 0;
		private int negativeText = 0;
		private DialogInterface.OnClickListener positiveListener = null;
		private DialogInterface.OnClickListener negativeListener = null;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(int title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(int message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(int text, DialogInterface.OnClickListener listener) {
			positiveText = text;
			positiveListener = listener;
			return this;
		}

		// a null listener just dismisses the dialog
		public Builder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
			negativeText = text;
			negativeListener = listener;
			return this;
		}

		public CustomDialog create() {
			CustomDialog dialog = new CustomDialog(context);
			// Android requires requestWindowFeature before setContentView, so this must stay ahead
			// of it.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			View layout = LayoutInflater.from(context).inflate(R.layout.customdialog, null);
			setText(layout, R.id.title, title);
			setText(layout, R.id.message, message);
			// As for the negative button, a null positive listener just dismisses.
			setButton(dialog, layout, R.id.confirm_btn, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
			setButton(dialog, layout, R.id.cancel_btn, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
			dialog.setContentView(layout);
			return dialog;
		}

		private void setText(View layout, int viewId, int text) {
			TextView textView = (TextView) layout.findViewById(viewId);
			// A 0 id hides the view rather than leaving it blank.
			if (text != 0) {
				textView.setText(text);
			} else {
				textView.setVisibility(View.GONE);
			}
		}

		private void setButton(final CustomDialog dialog, View layout, int viewId, int text,
				final DialogInterface.OnClickListener listener, final int which) {
			Button button = (Button) layout.findViewById(viewId);
			// A button with no label is hidden and gets no click handler.
			if (text == 0) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						// A given listener replaces the dismiss, so it must close the dialog
						// itself if it should close.
						listener.onClick(dialog, which);
					} else {
						dialog.dismiss();
					}
				}
			});
		}
	}
}

/*
 * Shows a titleless feedback dialog where the user picks a usage category with radio buttons or
 * types a free-text answer under Other, then sends the choice. onCreateDialog inflates the layout,
 * caches the views, and wires one shared click handler and an editor-action handler. The Done
 * button and the keyboard action both go through sendFeedbackData. selectedFeedback holds the
 * current category and is overwritten by each category click, while Other only reveals the text
 * field; that text replaces selectedFeedback at send time.
 */
package com.lorlalin.account;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.lorlalin.lockedlauncher.R;

public class FeedbackFragment extends DialogFragment implements OnClickListener
{
	RadioButton mRdBtnParentalControl;
	RadioButton mRdBtnSchool;
	RadioButton mRdBtnKiosk;
	RadioButton mRdBtnCorporate;
	RadioButton mRdBtnOther;
	EditText mEdtOtherFeedback;
	Button mBtnDone;
	/**
	 * Default label that is sent if Done is pressed before any radio button is clicked.
	 */
	String selectedFeedback = "Parental-Control";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.feedback_form_layout, null);
		dialog.setContentView(view);
		// The views must be found before the listener setup below, which dereferences these
		// fields.
		findViews(view);
		// Touches outside the dialog do not dismiss it, so typed feedback is not lost to a stray
		// tap.
		dialog.setCanceledOnTouchOutside(false);
		setClickListeners();
		setEditorListener();

		return dialog;
	}

	private void findViews(View view)
	{
		mRdBtnParentalControl = (RadioButton) view.findViewById(R.id.rdbtn_parental_control);
		mRdBtnSchool = (RadioButton) view.findViewById(R.id.rdbtn_School);
		mRdBtnKiosk = (RadioButton) view.findViewById(R.id.rdbtn_kiosk);
		mRdBtnCorporate = (RadioButton) view.findViewById(R.id.rdbtn_corporate);
		mRdBtnOther = (RadioButton) view.findViewById(R.id.rdbtn_other);
		mEdtOtherFeedback = (EditText) view.findViewById(R.id.edt_other_feedback);
		mBtnDone = (Button) view.findViewById(R.id.btn_done);
	}

	private void hideOthersEditText()
	{
		// INVISIBLE rather than GONE keeps the field's space, so the dialog keeps its size when
		// the category changes. Any text already typed stays in the field.
		mEdtOtherFeedback.setVisibility(EditText.INVISIBLE);
		hideKeyboard();

	}

	private void setClickListeners()
	{

		mRdBtnParentalControl.setOnClickListener(FeedbackFragment.this);
		mRdBtnSchool.setOnClickListener(this);
		mRdBtnKiosk.setOnClickListener(this);
		mRdBtnCorporate.setOnClickListener(this);
		mRdBtnOther.setOnClickListener(this);
		mBtnDone.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.rdbtn_parental_control)
		{
			selectedFeedback = FeedbackFragment.this.getString(R.string.parental_control);
			hideOthersEditText();
		}
		else if (v.getId() == R.id.rdbtn_School)
		{
			selectedFeedback = FeedbackFragment.this.getString(R.string.school);
			hideOthersEditText();
		}
		else if (v.getId() == R.id.rdbtn_kiosk)
		{
			selectedFeedback = FeedbackFragment.this.getString(R.string.kiosk);
			hideOthersEditText();
		}
		else if (v.getId() == R.id.rdbtn_corporate)
		{
			selectedFeedback = FeedbackFragment.this.getString(R.string.corporate);
			hideOthersEditText();
		}
		else if (v.getId() == R.id.rdbtn_other)
		{
			// Choosing Other leaves selectedFeedback unchanged; the typed text is read only in
			// sendFeedbackData.
			mEdtOtherFeedback.setVisibility(EditText.VISIBLE);
			mEdtOtherFeedback.requestFocus();
			showKeyboard();
		}
		else if (v.getId() == R.id.btn_done)
		{
			sendFeedbackData();
		}
	}

	private void showKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) mEdtOtherFeedback.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(mEdtOtherFeedback, 0);
	}

	private void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) mEdtOtherFeedback.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEdtOtherFeedback.getWindowToken(), 0);
	}

	private void setEditorListener()
	{
		mEdtOtherFeedback.setOnEditorActionListener(new OnEditorActionListener()
		{

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				sendFeedbackData();
				return true;
			}
		});
	}

	/**
	 * Assigned in onCreateDialog; sendFeedbackData uses it to dismiss the dialog after sending.
	 */
	Dialog dialog;

	private void sendFeedbackData()
	{

		boolean proceedToSend = true;

		// Under Other, blank or whitespace-only text shows a toast and keeps the dialog open.
		// Otherwise the untrimmed text becomes the value sent.
		if (mRdBtnOther.isChecked())
		{
			if (mEdtOtherFeedback.getText().toString().trim().length() == 0)
			{
				Toast.makeText(getActivity(), "Please provide your feedback", Toast.LENGTH_LONG).show();
				proceedToSend = false;
			}
			else
			{
				selectedFeedback = mEdtOtherFeedback.getText().toString();
			}
		}

		if (proceedToSend)
		{
			// The dialog closes right after the task is started and does not wait for its result.
			new SendRequestTask().execute(selectedFeedback);
			dialog.dismiss();
		}
	}


}

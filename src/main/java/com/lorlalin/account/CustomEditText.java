package com.lorlalin.account;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class CustomEditText extends EditText {
	private onKeyboardCloseListener keyboardCloseListener;
	public boolean mIsKeypadUp = true;
	private Activity mActivity;
	private static final String TAG = "CustomEditText";
	
	
	public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomEditText(Context context) {
		super(context);
	}

	/**
	 * Back or Enter, read from the event, hides the soft keyboard, notifies the listener and
	 * consumes the key. This callback sees both the down and the up event; both are consumed, and
	 * only the up event hides the keyboard and notifies the listener.
	 */
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
				&& keyboardCloseListener != null) 
		{			
			if (event.getAction() == KeyEvent.ACTION_UP) {
				// setActivity must be called before a listener is set, or this line throws.
				InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
				keyboardCloseListener.onKeyboardClose();
			}
		} 
		else 
		{
			return super.onKeyPreIme(keyCode, event);
		}
		
		return true;
	}

	public interface onKeyboardCloseListener {
		public void onKeyboardClose();
	}

	public void setKeyboardCloseListener(onKeyboardCloseListener listener) {
		this.keyboardCloseListener = listener;
	}

	public void setActivity(Activity activity) {
		mActivity = activity;
	}
}

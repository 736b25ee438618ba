package com.lorlalin.libs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorlalin.lockedlauncher.R;

import group.pals.android.lib.ui.lockpattern.widget.LockPatternUtils;
import group.pals.android.lib.ui.lockpattern.widget.LockPatternView;

import java.util.List;

/**
 * The pattern screen. In create mode the user draws a pattern of at least four dots, draws it
 * again to confirm, and Confirm returns its SHA-1 (LockPatternUtils.patternToSha1) under
 * _Pattern with RESULT_OK. In compare mode the first pattern drawn is returned the same way.
 * Cancel returns RESULT_CANCELED.
 */
public class PatternLockActivity extends Activity {

	/** Extra key of the mode, an LPMode. */
	public static final String _Mode = PatternLockActivity.class.getName() + ".mode";
	/** Extra key of the result: the pattern's SHA-1. */
	public static final String _Pattern = PatternLockActivity.class.getName() + ".pattern";

	public enum LPMode {
		CreatePattern, ComparePattern
	}

	private static final int MIN_CELLS = 4;

	private LPMode mMode;
	private TextView mTextInfo;
	private LockPatternView mLockPatternView;
	private Button mBtnConfirm;
	/** The pattern of the first drawing in create mode, null until one is accepted. */
	private String mFirstPattern;
	/** Create mode: true once the first pattern is accepted and the user has pressed Continue. */
	private boolean mConfirming;
	/** The pattern that Confirm returns. */
	private String mResultPattern;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alp_lock_pattern_activity);
		mMode = (LPMode) getIntent().getSerializableExtra(_Mode);
		if (mMode == null) {
			mMode = LPMode.CreatePattern;
		}

		mTextInfo = (TextView) findViewById(R.id.alp_lpa_text_info);
		mLockPatternView = (LockPatternView) findViewById(R.id.alp_lpa_lockPattern);
		View footer = findViewById(R.id.alp_lpa_layout_footer);
		Button btnCancel = (Button) findViewById(R.id.alp_lpa_button_cancel);
		mBtnConfirm = (Button) findViewById(R.id.alp_lpa_button_confirm);

		mLockPatternView.setOnPatternListener(mPatternListener);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		mBtnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mConfirming) {
					Intent result = new Intent();
					result.putExtra(_Pattern, mResultPattern);
					setResult(RESULT_OK, result);
					finish();
				} else {
					mConfirming = true;
					mLockPatternView.clearPattern();
					mTextInfo.setText(R.string.alp_msg_redraw_pattern_to_confirm);
					mBtnConfirm.setText(R.string.alp_cmd_confirm);
					mBtnConfirm.setEnabled(false);
				}
			}
		});

		if (mMode == LPMode.CreatePattern) {
			mTextInfo.setText(R.string.alp_msg_draw_an_unlock_pattern);
			mBtnConfirm.setText(R.string.alp_cmd_continue);
			mBtnConfirm.setEnabled(false);
		} else {
			mTextInfo.setText(R.string.alp_msg_draw_pattern_to_unlock);
			footer.setVisibility(View.GONE);
		}
	}

	private final LockPatternView.OnPatternListener mPatternListener = new LockPatternView.OnPatternListener() {

		@Override
		public void onPatternStart() {
			mTextInfo.setText(R.string.alp_msg_release_finger_when_done);
			if (mMode == LPMode.CreatePattern) {
				mBtnConfirm.setEnabled(false);
			}
		}

		@Override
		public void onPatternCleared() {
		}

		@Override
		public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
		}

		@Override
		public void onPatternDetected(List<LockPatternView.Cell> pattern) {
			if (mMode == LPMode.ComparePattern) {
				Intent result = new Intent();
				result.putExtra(_Pattern, LockPatternUtils.patternToSha1(pattern));
				setResult(RESULT_OK, result);
				finish();
			} else if (!mConfirming) {
				if (pattern.size() < MIN_CELLS) {
					mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
					mTextInfo.setText(R.string.alp_msg_connect_4dots);
				} else {
					mFirstPattern = LockPatternUtils.patternToSha1(pattern);
					mTextInfo.setText(R.string.alp_msg_pattern_recorded);
					mBtnConfirm.setEnabled(true);
				}
			} else {
				String again = LockPatternUtils.patternToSha1(pattern);
				if (again.equals(mFirstPattern)) {
					mResultPattern = again;
					mTextInfo.setText(R.string.alp_msg_your_new_unlock_pattern);
					mBtnConfirm.setEnabled(true);
				} else {
					mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
					mTextInfo.setText(R.string.alp_msg_try_again);
				}
			}
		}
	};
}

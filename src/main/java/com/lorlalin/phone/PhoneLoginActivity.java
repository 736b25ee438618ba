/*
 * Runs a lock screen where a user picks their own avatar and then proves who they are before the
 * launcher opens. onCreate asks UserAccountController for the user list, and
 * onFinishedOperationWithResult turns each record into a target on a GlowPadView. Choosing a
 * target copies that user's credentials and lock mode from the JSON record into fields, then shows
 * a password box, PIN pad or pattern grid; a lock mode of NONE logs in at once. A correct entry
 * goes through handleLogin to the controller, whose callbacks either open the launcher or return
 * to the avatar picker. After MAX_RETRY wrong entries the screen switches to a reset-PIN layout,
 * and mCurrentLayout tells the shared keypad listener which layout's text view to fill.
 */
package com.lorlalin.phone;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordavo.circularView.CustomCircularView;
import com.nordavo.glowpadview.GlowPadView;
import com.nordavo.glowpadview.TargetDrawable;
import com.lorlalin.account.LoginActivity;
import com.lorlalin.account.ScreenReceiver;
import com.lorlalin.account.TimerService;
import com.lorlalin.account.UserAccountController;
import com.lorlalin.account.UserCallBack;
import com.lorlalin.account.UserException;
import com.lorlalin.accountsettings.UserSettings;
import com.lorlalin.admin.TimeUtility;
import com.lorlalin.libs.CircularImageView;
import com.lorlalin.lockedlauncher.Launcher;
import com.lorlalin.lockedlauncher.R;
import com.lorlalin.locker.ProtectAppService;

import group.pals.android.lib.ui.lockpattern.util.IEncrypter;
import group.pals.android.lib.ui.lockpattern.util.InvalidEncrypterException;
import group.pals.android.lib.ui.lockpattern.widget.LockPatternUtils;
import group.pals.android.lib.ui.lockpattern.widget.LockPatternView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as both the glow pad's trigger listener and the account controller's callback target; it
 * registers with the controller in onCreate and onResume and unregisters in onDestroy.
 */
public class PhoneLoginActivity extends Activity implements
GlowPadView.OnTriggerListener,UserCallBack {

	private EditText mPasswordEditText = null;
	private TextView mPinEditText = null;
	private RelativeLayout mAuthenticationLayout = null;
	private CircularImageView mSelectedUser = null;
	private GlowPadView mGlowPadView;
	/**
	 * onReleased clears this when the pad reports a selection, so the next onGrabbedStateChange
	 * skips its reset once; that method then sets it back to true.
	 */
	private boolean mIsGrabListenerAllowed = true;
	private RelativeLayout mRlCtr;
	/**
	 * User records delivered by onFinishedOperationWithResult. onTrigger indexes into this array
	 * with the target's resource id, which is the loop index that prepareParams gave that avatar.
	 */
	private JSONArray mUsersArray = null;
	/**
	 * Record of the user being authenticated. The PIN done key and the reset layout read it, and
	 * throwLoginLayout replays it when isReset is false.
	 */
	private JSONObject mSelectedUserInfo = null;
	private View mPinPad = null;
	private View mSelectedUserLayout = null;
	private TextView mSelectedUserName = null;
	/**
	 * mUserName through mPatternVal are copied from the chosen record in onTrigger or
	 * onFinishedOperationWithResult, and typed input is compared against them.
	 */
	private String mUserName = null;
	private String mPassword = null;
	private String mPin = null;
	private String mPatternVal = null;
	
	private Button mBtnToggleLock;
	/**
	 * Chosen by ordinal from LOCK_MODE.values(), with negative stored values clamped to 0. It
	 * stays null until a user is chosen.
	 */
	private UserSettings.LOCK_MODE mLockMode = null;
	private TextView mTvTime = null;
	private TextView mTvDate = null;
	private TextView mTvAm = null;
	private LockPatternView mPatternLockView = null;
	private Intent mTimerServiceIntent = null;
	/**
	 * Counts wrong reset PINs on the reset layout. It is kept apart from mRetryCount, which counts
	 * wrong normal entries.
	 */
	private int mPinRetryCount = 0;
	private TextView mRPinEditText;
	private TextView mTvPinHint;
	private String mResetPin;
	/**
	 * Resource id of the layout now shown, or -1 before the first inflate. The keypad listener
	 * compares it with mobile_lock_activity to pick the PIN field.
	 */
	private int mCurrentLayout = -1;

	private ArrayList<LockPatternView.Cell> mLastPattern;
	/**
	 * When this is null, encodePattern compares the bare SHA-1 string of the pattern.
	 */
	private IEncrypter mEncrypter;

	private static final String TAG = "PhoneLoginActivity";
	/**
	 * Because the check is mRetryCount >= MAX_RETRY, the fourth wrong password, PIN or pattern in
	 * a row opens the reset layout. The count restarts in handleTrigger and when the reset layout
	 * opens.
	 */
	private static final int MAX_RETRY = 4;
	private int mRetryCount;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		enterLowProfile();
		// fromOnCreate is true, so no glow pad is added yet; the user list arrives later and
		// onFinishedOperationWithResult adds it. isReset true means no earlier selection is
		// replayed.
		throwLoginLayout(true, true);
		// Registers before requesting the list so that the result callback reaches this activity.
		UserAccountController.getInstance().registerCallbacks(this);
		UserAccountController.getInstance().getAllUsersInOrder(this);
		Intent protectService =new Intent(this, ProtectAppService.class);
		// Starts ProtectAppService with BLOCK_ALL_APPS set to true while the lock screen is up.
		protectService.putExtra("BLOCK_ALL_APPS", true);
		startService(protectService);
	}

	/**
	 * Inflates the lock layout and rebinds every view field to it. The reset layout calls this
	 * again with fromOnCreate false, which re-adds the pad from the cached list. isReset then
	 * decides whether the selected user's entry UI returns.
	 */
	private void throwLoginLayout(boolean fromOnCreate, boolean isReset){
		mCurrentLayout  = R.layout.mobile_lock_activity;
		View contentView = View.inflate(this, mCurrentLayout, null);
		setContentView(contentView);
		// Recreated on each rebuild; onResume starts this service and onPause stops it.
		mTimerServiceIntent = new Intent(PhoneLoginActivity.this,TimerService.class);
		mTvTime = (TextView) contentView.findViewById(R.id.tvTime);
		mTvDate = (TextView) contentView.findViewById(R.id.tvDate);
		mTvAm = (TextView) contentView.findViewById(R.id.tvap);

		mTvTime.setTypeface(Typeface.createFromAsset(getAssets(),"roboto.ttf"));
		mTvDate.setTypeface(Typeface.createFromAsset(getAssets(),"roboto.ttf"), Typeface.BOLD);
		mTvAm.setTypeface(Typeface.createFromAsset(getAssets(),"roboto.ttf"));

		mAuthenticationLayout = (RelativeLayout) contentView.findViewById(R.id.authentication_layout);
		mPasswordEditText = (EditText) contentView.findViewById(R.id.et_password);
		mPinEditText = (TextView) contentView.findViewById(R.id.et_pin);
		mPinPad= (View)contentView.findViewById(R.id.pin_pad);
		mSelectedUser = (CircularImageView) contentView.findViewById(R.id.user_circular_image_view);
		mSelectedUserLayout = (View)contentView.findViewById(R.id.selected_user_layout);
		mSelectedUserName = (TextView) contentView.findViewById(R.id.selected_user_name);
		mPatternLockView = (LockPatternView)contentView.findViewById(R.id.plv_patternlock);

		mBtnToggleLock = (Button)contentView.findViewById(R.id.btn_Cancel);
		// The digit, done and backspace keys all share mOnClickListener, which also serves the
		// reset layout.
		setKeypadListener(contentView);

		mRlCtr = (RelativeLayout)contentView.findViewById(R.id.rlCtr);
		mBtnToggleLock.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				doToggleButtonTouch();				
			}
		});

		updateTime();

		// A newly inflated view has no glow pad. When the list is already cached, the pad must be
		// built again, and it is attached to the new mRlCtr.
		if (!fromOnCreate && mUsersArray!=null && mUsersArray.length()>0) {
			addGlowPad();
		}
		
		// Replaying handleTrigger puts the user straight back on their password, PIN or pattern
		// entry instead of the avatar picker.
		if(!isReset && mSelectedUserInfo!=null){
			handleTrigger(mSelectedUserInfo);
		}
	}

	/**
	 * Both layouts must contain all twelve key ids; if one is missing, findViewById returns null
	 * and setOnClickListener throws NullPointerException.
	 */
	private void setKeypadListener(View contentView){

		contentView.findViewById(R.id.pad_0).setOnClickListener(mOnClickListener);
		contentView.findViewById(R.id.pad_1).setOnClickListener(mOnClickListener);
		contentView.findViewById(R.id.pad_2).setOnClickListener(mOnClickListener);
		contentView.findViewById(R.id.pad_3).setOnClickListener(mOnClickListener);
		contentView.findViewById(R.id.pad_4).setOnClickListener(mOnClickListener);
		contentView.findViewById(R.id.pad_5).setOnClickListener(mOnClickListener);
		contentView.findViewById(R.id.pad_6).setOnClickListener(mOnClickListener);
		contentView.findViewById(R.id.pad_7).setOnClickListener(mOnClickListener);
		contentView.findViewById(R.id.pad_8).setOnClickListener(mOnClickListener);
		contentView.findViewById(R.id.pad_9).setOnClickListener(mOnClickListener);
		contentView.findViewById(R.id.pad_done).setOnClickListener(mOnClickListener);
		contentView.findViewById(R.id.bksp_pin).setOnClickListener(mOnClickListener);
	}
	
	@Override
	protected void onResume() {
		UserAccountController.getInstance().registerCallbacks(this);
		SharedPreferences prefs =getSharedPreferences("com.lorlalin.lockedlauncher.prefs", MODE_PRIVATE);
		Intent protectService =new Intent(this, ProtectAppService.class);

		// Blocks all apps only when the screen is on and the QUICK_SET_UP preference is true;
		// otherwise the protect service is stopped.
		if(ScreenReceiver.isScreenOn && prefs.getBoolean("QUICK_SET_UP", false))
		{
			protectService.putExtra("BLOCK_ALL_APPS", true);
			startService(protectService);
		}
		else
		{
			stopService(protectService);
		}
		// The clock service and its receiver start here and are torn down in onPause. The two
		// calls must stay paired, because unregisterReceiver throws IllegalArgumentException for a
		// receiver that is not registered.
		startService(mTimerServiceIntent);
		registerReceiver(mTimerReceiver, new IntentFilter(TimerService.BROADCAST_ACTION));
		super.onResume();
	}

	@Override
	protected void onPause() {
		unregisterReceiver(mTimerReceiver);
		stopService(mTimerServiceIntent);
		super.onPause();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Reapplies the dimmed system bars on every touch that reaches the activity and is not
		// consumed by a child view.
		enterLowProfile(); 
		return super.onTouchEvent(event);
	}
	private void enterLowProfile(){
		// Returns null when rlRoot is not in the current content view, for example before
		// setContentView; the flag is then skipped.
		View v = findViewById(R.id.rlRoot);
		if(v!=null)
			v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
	}
	@Override
	protected void onDestroy() {
		UserAccountController.getInstance().unRegisterCallbacks(this);
		super.onDestroy();
	}

	protected void updateTime()
	{
		// Skips the update until the login layout has bound the clock views.
		if(mTvTime != null)
		{
			Date currentDate= new Date(System.currentTimeMillis());
			// The formatters are rebuilt on each call with the current default locale. "h:mm"
			// shows 14:05 as "2:05", and the separate "a" pattern supplies the AM/PM marker for
			// mTvAm.
			SimpleDateFormat tformat = new SimpleDateFormat("h:mm",Locale.getDefault());
			SimpleDateFormat dformat = new SimpleDateFormat("EEEE, dd MMM y", Locale.getDefault());
			String date = dformat.format(currentDate);
			String time = tformat.format(currentDate);
			String am = new SimpleDateFormat("a",Locale.getDefault()).format(currentDate);
			mTvTime.setText(time);
			mTvDate.setText(date);
			mTvAm.setText(am);
		}
	}

	@Override
	public void onBackPressed() {

		// Back returns from credential entry to the avatar picker. super is never called, so Back
		// never closes this screen.
		if(mAuthenticationLayout.isShown()){
			toggleAuthenticateLayout(false);
			mSelectedUserLayout.setVisibility(View.GONE);
			mPatternLockView.clearPattern();
			mGlowPadView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds one CustomCircularView per user, tagged with index i, and that index comes back as
	 * the target id in onTrigger. The gLPValues argument is ignored and replaced by a new Values.
	 */
	private GlowPadView.Values prepareParams(GlowPadView.Values gLPValues, JSONArray result) throws JSONException
	{
		ArrayList<CustomCircularView> drawArr = new ArrayList<CustomCircularView>();
		ArrayList<TargetDrawable> others = new ArrayList<TargetDrawable>();
		ArrayList<String> descArr = new ArrayList<String>();
		ArrayList<String> directArr = new ArrayList<String>();

		for (int i = 0; i < result.length(); i++) {
			JSONObject user_info = result.getJSONObject(i);
			CustomCircularView img1 = new CustomCircularView(this, i);

			// The record's icon must hold a byte[]; any other type makes the cast throw
			// ClassCastException.
			Bitmap image = BitmapFactory.decodeByteArray(
					(byte []) user_info.get("icon"),
					0,
					((byte[]) user_info.get("icon")).length);

			img1.setCircularImageDrawable(new BitmapDrawable(getResources(), image));
			img1.setLayoutParams(new ViewGroup.LayoutParams(
					GlowPadView.CIRCLE_DIAMETER, GlowPadView.CIRCLE_DIAMETER));
			drawArr.add(img1);
		}
		TargetDrawable h1
		= new TargetDrawable(getResources(),
				R.drawable.ic_alarm_alert_touch_handle, TargetDrawable.KIND_HANDLE);
		TargetDrawable out
		= new TargetDrawable(getResources(),
				R.drawable.ic_alarm_alert_outerring, TargetDrawable.KIND_OUTER_RING);
		others.add(h1);
		others.add(out);

		// These five direction labels are fixed and do not depend on how many users there are;
		// descArr stays empty.
		directArr.add("left");
		directArr.add("right");
		directArr.add("top");
		directArr.add("bottom");
		directArr.add("partial left");

		Drawable pointDrawable = getResources()
				.getDrawable(com.nordavo.glowpadview.R.drawable.ic_lockscreen_glowdot);

		gLPValues = new GlowPadView.Values(this, drawArr, descArr, directArr, pointDrawable, others);
		return gLPValues;
	}

	private void callLauncher()
	{
		// If the user who unlocks is the one logged in when the screen locked, finish() simply
		// returns to that session. Otherwise the Launcher starts as home, the login time is saved
		// and that user's settings are applied.
		if((mUserName != null) && (mUserName.equals(ScreenReceiver.mLoggedInUserWhileLock))){
			finish();
		}else{
			Intent i = new Intent(this, Launcher.class);
			i.addCategory(Intent.CATEGORY_HOME);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.addCategory(Intent.CATEGORY_MONKEY);
			startActivity(i);
			try {
					UserAccountController.getInstance().updateLoginTimeForUserToDB(this,mUserName);
					UserAccountController.getInstance().setupSettingsForLoggedInUser(this);
				
			} catch (UserException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			finish();
		}

		// Runs in both branches, because finish() does not end the method. The key is the username
		// plus "login"; for user kid1 the key is kid1login.
		SharedPreferences prefs = getSharedPreferences("com.lorlalin.lockedlauncher.prefs", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(mUserName + "login", Calendar.getInstance().getTimeInMillis());
		editor.commit();
	}
	/**
	 * Sets the static admin flag from role_id 1, which onErrorofOperation reads to count admin
	 * failures. The outcome of authenticateUser arrives through onFinishedOperation or
	 * onErrorofOperation. If role_id is missing, the JSONException is logged and no authentication
	 * happens.
	 */
	private void handleLogin(JSONObject user_info, String user_name, String pwd){
		try {
			int role_id = user_info.getInt("role_id");
			if (role_id == 1) {
				LoginActivity.isAdmin = true;
			}else{
				LoginActivity.isAdmin = false;
			}
			UserAccountController.getInstance().authenticateUser(this, user_name,  pwd);
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mPasswordEditText.getWindowToken(),0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void handleTrigger(final JSONObject user_info){
		mSelectedUserInfo = user_info;
		// Each new selection starts with a fresh count of wrong attempts.
		mRetryCount = 0;
		try {
			// Uses mUserName, which onTrigger set before posting this call.
			JSONArray approvedApps = UserAccountController.getInstance().getUserApprovedApps(PhoneLoginActivity.this, mUserName);
			int role_id = user_info.getInt("role_id");
			// A non-admin with no approved apps gets only a toast and no way to enter credentials.
			if ((approvedApps.length() < 1) && (role_id != 1)) {

				Toast.makeText(PhoneLoginActivity.this, "Tough luck. You haven't been assigned any app. Contact Admin", Toast.LENGTH_SHORT).show();
			}
			else {
				// Every mode other than NONE, including null, shows the entry UI. NONE
				// authenticates at once with the stored password.
				if(mLockMode != UserSettings.LOCK_MODE.NONE){
					updateSelectedUserLayout(user_info);
				}
				else{
					handleLogin(user_info, mUserName, mPassword);
				}
			}

			mGlowPadView.ping();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hides the glow pad and shows the avatar, the greeting and the cancel button. It then sets up
	 * the one input widget that matches mLockMode.
	 */
	private void updateSelectedUserLayout(final JSONObject user_info) throws JSONException{
		if(mGlowPadView != null)
			mGlowPadView.setVisibility(View.GONE);
		toggleAuthenticateLayout(true);

		Bitmap user_image = BitmapFactory.decodeByteArray(
				(byte []) user_info.get("icon"),
				0,
				((byte[]) user_info.get("icon")).length);

		mSelectedUser.setImageBitmap(user_image);
		mSelectedUserName.setText("Hi "+ user_info.getString("display_name"));
		mSelectedUserLayout.setVisibility(View.VISIBLE);
		mBtnToggleLock.setVisibility(View.VISIBLE);

		if (mLockMode == UserSettings.LOCK_MODE.PASSWORD) {
			mPinPad.setVisibility(View.GONE);
			mPasswordEditText.setVisibility(View.VISIBLE);
			mPatternLockView.setVisibility(View.GONE);
			mPasswordEditText.setText("");
			mPasswordEditText.requestFocus();
			mPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			mPasswordEditText.setHint("输入密码");

			// The listener is replaced on each call, so it always captures the current user's
			// record.
			mPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					String pwdVal = mPasswordEditText.getText().toString();
					// On a match, the typed text goes to authenticateUser. On a mismatch the field
					// is cleared and the fourth miss opens the reset layout.
					if (pwdVal !=null && pwdVal.equalsIgnoreCase(mPassword)) {
						handleLogin(user_info, mUserName, pwdVal);
					}else{
						mRetryCount++;
						mPasswordEditText.setText("");
						if (mRetryCount >= MAX_RETRY) {
							throwForgotPasswordActivity(UserSettings.LOCK_MODE.PASSWORD);
						}
					}
					return true;
				}
			});
		}else if(mLockMode == UserSettings.LOCK_MODE.PIN){
			mPatternLockView.setVisibility(View.GONE);
			mPasswordEditText.setVisibility(View.GONE);
			mPinPad.setVisibility(View.VISIBLE);
			mPinEditText.setText("");
		}else if(mLockMode==UserSettings.LOCK_MODE.PATTERN){
			mPasswordEditText.setVisibility(View.GONE);
			mPinPad.setVisibility(View.GONE);
			mPatternLockView.setVisibility(View.VISIBLE);
			mPatternLockView.setHapticFeedbackEnabled(true);
			mPatternLockView.setOnPatternListener(new LockPatternView.OnPatternListener() {

				@Override
				public void onPatternStart() {
				}

				@Override
				public void onPatternDetected(List<LockPatternView.Cell> pattern) {
					// Compares the pattern the moment it is finished; the other pattern callbacks
					// do nothing.
					doComparePattern(pattern,user_info);
				}

				@Override
				public void onPatternCleared() {
				}

				@Override
				public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
				}
			});
		}else{
			if(mGlowPadView != null)
				mGlowPadView.setVisibility(View.VISIBLE);
			toggleAuthenticateLayout(false);
			mBtnToggleLock.setVisibility(View.GONE);
		}
	}

	@Override
	public void onGrabbed(View v, int handle) {
	}

	@Override
	public void onReleased(View v, int handle) {
		// A confirmed selection suppresses the next grabbed-state reset. The selection flag is
		// then cleared for the next gesture.
		if (mGlowPadView.mIsSelected)
			mIsGrabListenerAllowed = false;
		mGlowPadView.ping();
		mGlowPadView.mIsSelected = false;
	}

	@Override
	public void onTrigger(View v, int target) {
		// Maps the touched target back to its index in mUsersArray, as set up in prepareParams.
		int resId = mGlowPadView.getResourceIdForTarget(target);
		try {
			final JSONObject user_info = mUsersArray.getJSONObject(resId);

			mUserName = user_info.getString("username");
			mPassword = user_info.getString("password");
			mPin = user_info.getString("pin");
			// Turns the stored ordinal into a mode: -1 becomes 0 and so values()[0]. A value past
			// the last constant throws ArrayIndexOutOfBoundsException, which this catch does not
			// handle.
			int lockmode = user_info.getInt("lockmode");
			if(lockmode<0)
				lockmode=0;
			mLockMode = UserSettings.LOCK_MODE.values()[lockmode];
			mPatternVal = user_info.getString("patternValue");
			// Posts handleTrigger to the main thread's queue, so it runs after the pad's trigger
			// callback has returned rather than inside it.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					
					handleTrigger(user_info);
				}
				
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onGrabbedStateChange(View v, int handle) {

		// Handle 0 clears the pad's held state and redraws it, unless onReleased just suppressed
		// it. The flag then goes back to true, so the suppression lasts for one call only.
		if(handle == 0 && mIsGrabListenerAllowed){
			mGlowPadView.mIsHeld = false;
			mGlowPadView.invalidate();
		}
		mIsGrabListenerAllowed = true;
	}

	@Override
	public void onFinishFinalAnimation() {
	}

	// ****************************************
	// ************** User CallBacks ********************
	// ***********************************************

	@Override
	public void onUserIdChanged(String oldUserId, String newUserId) {
		// Records whether the logged-in user id changed. An admin login stops the protect service;
		// any other login starts it.
		if (oldUserId.equals(newUserId)) {
			UserAccountController.getInstance().setUserIdChanged(false);
		} else {
			UserAccountController.getInstance().setUserIdChanged(true);
		}
		Intent protectService =new Intent(PhoneLoginActivity.this, ProtectAppService.class);
		if(UserAccountController.getInstance().isLoggedInUserAnAdmin()){
			stopService(protectService);
		}else{
			startService(protectService);
		}
	}

	@Override
	public void onStartOperation() {
	}

	@Override
	public void onFinishedOperation() {
		// Runs on successful authentication and clears the static count of failed admin logins.
		LoginActivity.unsuccessfulLoginCount = 0;
		int isReached = 0;
		try {
			// The SETTIME setting is on when status is non-zero. TimeUtility returning 1 keeps the
			// user on the lock screen with a toast. Any other value, including the default 0 when
			// the setting is absent or off, opens the launcher.
			JSONObject json = UserAccountController.getInstance().getSettingForLoggedInUser(this, UserAccountController.SystemSettings.SETTIME);
			String userName = UserAccountController.getInstance().getLoggedInUser(this);
			if (json != null && json.length() > 0) {
				Log.e(TAG,"JSON contents::+"+json.toString());
				String name = json.getString("name");
				int isOn = json.getInt("status");
				boolean isSet = isOn == 0?false:true;
				if (name.equals(UserAccountController.SystemSettings.SETTIME.toString())) {
					if (isSet) {
						isReached = TimeUtility.getInstance().setUserSetting(this, userName);
					}
				}
			}
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		if (isReached == 1) {

			Toast t=new Toast(this);
			View toastView=LayoutInflater.from(this).inflate(R.layout.cstm_toast_msg_for_kid, null);
			TextView txtvwToastMsg=(TextView)toastView.findViewById(R.id.txtCustomText);
			txtvwToastMsg.setText("Your time limit for the day is over. See you tommorrow!");
			t.setView(toastView);
			t.setDuration(Toast.LENGTH_LONG);
			t.show();
		}else{
			callLauncher();
		}
	}

	@Override
	public void onFinishedOperationWithResult(JSONArray result) {
		// Caches the user list and builds the avatar pad from it.
		mUsersArray = result;
		addGlowPad();
		String currentUserName = UserAccountController.getInstance().getLoggedInUser(this);
		// When started with is_locked and someone is already logged in, this loads that user's
		// fields just as onTrigger does. It then jumps straight to their credential entry.
		boolean isLocked = getIntent().getBooleanExtra("is_locked", false);
		if(!TextUtils.isEmpty(currentUserName) && isLocked){
			try {
				mSelectedUserInfo = UserAccountController.getInstance().getUserInfoForEdit(currentUserName, this);
				mUserName = mSelectedUserInfo.getString("username");
				mPassword = mSelectedUserInfo.getString("password");
				mPin = mSelectedUserInfo.getString("pin");
				int lockmode = mSelectedUserInfo.getInt("lockmode");
				if(lockmode<0)
					lockmode=0;
				mLockMode = UserSettings.LOCK_MODE.values()[lockmode];
				mPatternVal = mSelectedUserInfo.getString("patternValue");
				updateSelectedUserLayout(mSelectedUserInfo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void addGlowPad() {
		GlowPadView.Values gLPValues = null;
		try {
			// If prepareParams throws, gLPValues stays null and is still passed to the GlowPadView
			// constructor.
			gLPValues = prepareParams(gLPValues, mUsersArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		mGlowPadView = new GlowPadView(gLPValues);
		mRlCtr.addView(mGlowPadView);
		mRlCtr.invalidate();
		// Read after addView, which gives the child RelativeLayout params, so the cast holds; the
		// rules pin the pad to the bottom center.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mGlowPadView.getLayoutParams();
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		
		mGlowPadView.setOnTriggerListener(this);
		mGlowPadView.setShowTargetsOnIdle(true);
	}

	@Override
	public void onErrorofOperation(Exception e) {
		// Counts failures only when the attempt was an admin's. It then shows an error and returns
		// to the avatar picker.
		if (LoginActivity.isAdmin) {
			LoginActivity.unsuccessfulLoginCount++;
		}
		Toast.makeText(PhoneLoginActivity.this, "Oops, wrong password!", Toast.LENGTH_LONG).show();
		if(mGlowPadView != null)
			mGlowPadView.setVisibility(View.VISIBLE);
		toggleAuthenticateLayout(false);
		mSelectedUserLayout.setVisibility(View.GONE);
	}

	// *********************************************************
	// ******************* PATTERN LOGIC ***********************
	// *********************************************************
	private String encodePattern(List<LockPatternView.Cell> pattern) {
		// Hashes the pattern with LockPatternUtils.patternToSha1 and passes it through mEncrypter
		// when one is set. The result must equal the record's patternValue string.
		String result = null;
		if (mEncrypter == null) {
			result = LockPatternUtils.patternToSha1(pattern);
		} else {
			try {
				result = mEncrypter.encrypt(this,
						LockPatternUtils.patternToSha1(pattern));
			} catch (InvalidEncrypterException e) {
				throw new InvalidEncrypterException();
			}
		}
		return result;
	}

	private void doComparePattern(List<LockPatternView.Cell> pattern, final JSONObject user_info) {

		// A null pattern is ignored. Every mismatch shows the Wrong display mode, and the fourth
		// mismatch also opens the reset layout.
		if (pattern != null) {
			mLastPattern = new ArrayList<LockPatternView.Cell>();
			mLastPattern.addAll(pattern);
			if (encodePattern(pattern).equals(mPatternVal)) {
				handleLogin(user_info, mUserName, mPassword);
			}else{
				mRetryCount++;

				if (mRetryCount >= MAX_RETRY) {
					mPatternLockView
					.setDisplayMode(LockPatternView.DisplayMode.Wrong);
					throwForgotPasswordActivity(UserSettings.LOCK_MODE.PATTERN);
				} else {
					mPatternLockView
					.setDisplayMode(LockPatternView.DisplayMode.Wrong);
				}
			}
		}
	}


	private void throwForgotPasswordActivity(UserSettings.LOCK_MODE mode){
		// switch to the reset pin layout
		try{
			// Set before inflating, so the shared keypad listener writes into mRPinEditText from
			// now on.
			mCurrentLayout = R.layout.pin_confirmation_layout;
			View contentView = View.inflate(this, mCurrentLayout, null);
			setContentView(contentView);
			mRPinEditText = (TextView) contentView.findViewById(R.id.et_pin);

			mTvPinHint = (TextView) contentView.findViewById(R.id.tv_pinHint);
			// If resetPin is missing, the JSONException skips the retry reset and all key
			// listeners below.
			mResetPin = mSelectedUserInfo.getString("resetPin");
			mRetryCount = 0;
			setKeypadListener(contentView);
			contentView.findViewById(R.id.btnCancel).setOnClickListener(mOnClickListener);

		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	private void toggleAuthenticateLayout(boolean isShow){
		if(isShow)
			mAuthenticationLayout.setVisibility(View.VISIBLE);
		else
			mAuthenticationLayout.setVisibility(View.GONE);
	}
	/**
	 * Handles the cancel button: it hides credential entry, clears any pattern and shows the glow
	 * pad again.
	 */
	public void doToggleButtonTouch() {
		mBtnToggleLock.setVisibility(View.GONE);
		toggleAuthenticateLayout(false);
		mSelectedUserLayout.setVisibility(View.VISIBLE);
		mPatternLockView.clearPattern();
		mSelectedUserLayout.setVisibility(View.GONE);

			mGlowPadView.setVisibility(View.VISIBLE);

	}
	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			TextView editText;

			// Digits go to the login layout's PIN field or to the reset layout's field, depending
			// on which layout is current.
			if(mCurrentLayout == R.layout.mobile_lock_activity){
				editText = mPinEditText;
			}else{
				editText = mRPinEditText;
			}
			switch (v.getId()) {
			case R.id.pad_1:
				// Each digit key appends its digit to the text shown.
				String pValue = editText.getText().toString() + '1';
				editText.setText(pValue);
				break;
			case R.id.pad_2:
				pValue = editText.getText().toString() + '2';
				editText.setText(pValue);
				break;
			case R.id.pad_3:
				pValue = editText.getText().toString() + '3';
				editText.setText(pValue);
				break;
			case R.id.pad_4:
				pValue = editText.getText().toString() + '4';
				editText.setText(pValue);
				break;
			case R.id.pad_5:
				pValue = editText.getText().toString() + '5';
				editText.setText(pValue);
				break;
			case R.id.pad_6:
				pValue = editText.getText().toString() + '6';
				editText.setText(pValue);
				break;
			case R.id.pad_7:
				pValue = editText.getText().toString() + '7';
				editText.setText(pValue);
				break;
			case R.id.pad_8:
				pValue = editText.getText().toString() + '8';
				editText.setText(pValue);
				break;
			case R.id.pad_9:
				pValue = editText.getText().toString() + '9';
				editText.setText(pValue);
				break;
			case R.id.pad_0:
				pValue = editText.getText().toString() + '0';
				editText.setText(pValue);
				break;
			// Backspace clears the whole entry, not just the last digit.
			case R.id.bksp_pin:
				pValue = "";
				editText.setText(pValue);
				break;
			// btnCancel is wired only on the reset layout. Rebuilding with isReset false returns
			// the selected user to their own credential entry.
			case R.id.btnCancel:
				throwLoginLayout(false, false);
				break;
			case R.id.pad_done:
				if(mCurrentLayout == R.layout.mobile_lock_activity){
					String pinVal = editText.getText().toString();
					// A match sends the PIN to authenticateUser. A miss clears the field, and the
					// fourth miss opens the reset layout.
					if (pinVal !=null && pinVal.equalsIgnoreCase(mPin)) {
						handleLogin(mSelectedUserInfo, mUserName, pinVal);
					}else{
						mRetryCount++;
						mPinEditText.setText("");
						if (mRetryCount >= MAX_RETRY) {
							throwForgotPasswordActivity(UserSettings.LOCK_MODE.PIN);
						}
					}
				}else{
					try {
						String rpinVal = editText.getText().toString();
						if (TextUtils.isEmpty(rpinVal)) {
							mTvPinHint.setText("Please enter a valid pin");
						}else if(rpinVal.equalsIgnoreCase(mResetPin)){
							String nrval = "";
							if(mLockMode == UserSettings.LOCK_MODE.PASSWORD){
								nrval = mSelectedUserInfo.getString("password");
							}else if(mLockMode == UserSettings.LOCK_MODE.PIN){
								nrval = mSelectedUserInfo.getString("pin");
							}
							handleLogin(mSelectedUserInfo, mUserName, nrval);

						}else{
							// The count is checked before it is raised. Wrong entries one to four
							// raise it from 0 to 4, and the fifth resets it to 0 and rebuilds the
							// login layout at the avatar picker.
							if (mPinRetryCount >= MAX_RETRY) {
								mPinRetryCount = 0;
								throwLoginLayout(false, true);
							}else{
								editText.setText("");
								mPinRetryCount++;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}			
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Registered only between onResume and onPause; each TimerService broadcast refreshes the
	 * clock.
	 */
	private final BroadcastReceiver mTimerReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			updateTime();
		}
	};
}

/*
 * Shows the lock-screen user picker and logs a chosen user in through UserAccountController, which
 * reports back through the UserCallBack methods. The user list arrives asynchronously in
 * onFinishedOperationWithResult, which reorders it into userArray and rebuilds one row per user. A
 * ContentObserver on the users table requests the list again whenever accounts change. After a
 * successful login, onFinishedOperation checks the daily time setting, and callLauncher waits for
 * the row's progress wheel before it starts the Launcher or simply finishes. A timer service
 * broadcasts ticks that refresh the clock while the activity is resumed, and ProtectAppService is
 * started or stopped depending on screen state and the logged-in role.
 */
package com.lorlalin.account;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlalin.admin.TimeUtility;
import com.lorlalin.libs.CircularImageView;
import com.lorlalin.libs.ProgressWheel;
import com.lorlalin.lockedlauncher.Launcher;
import com.lorlalin.lockedlauncher.LauncherSettings;
import com.lorlalin.lockedlauncher.R;
import com.lorlalin.locker.ProtectAppService;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements UserCallBack {

	private static final String TAG = "LoginActivity";

	private CustomHorizontalScrollView hsv;
	private LinearLayout llyt;
	public static final String BLOCK_ALL_APPS = "BLOCK_ALL_APPS";

	/**
	 * Users in display order, as built by onFinishedOperationWithResult; row indexes and position
	 * both index into this array, so rebuilding it also rebuilds the rows through populateView.
	 */
	private JSONArray userArray;
	private SharedPreferences prefs;
	/**
	 * Set by handleLogin from the tapped row; callLauncher compares it with the user logged in
	 * while locked, and closeLoginActivity uses it in the timestamp key.
	 */
	protected String userName;
	protected String password;
	protected LinearLayout mCurrentUserItem;
	/**
	 * Wheel of the row whose login is in progress; row taps are ignored while it reports
	 * isLoading, and callLauncher polls its progress before leaving.
	 */
	private ProgressWheel mCurrentWheel;

	CircularImageView imageViewForNewUser;
	Uri selectedImageUri;
	/**
	 * Index of the row last tapped; handleLogin reads the user from this index rather than from
	 * its arguments.
	 */
	protected int position;

	private TextView mTvTime;

	private TextView mTvDate;

	private TextView mTvAm;

	private Intent mTimerServiceIntent;
	
	private LinearLayout mDateTimeCtr;

	/**
	 * Static, so the count outlives this activity; it grows only on failures while isAdmin is true
	 * and resets to 0 on success. From 4 upward an admin's password field is cleared and its hint
	 * offers a PIN as well.
	 */
	public static int unsuccessfulLoginCount = 0;

	/**
	 * Static flag for role_id 1; a row tap only ever sets it to true, while handleLogin sets it
	 * either way for the user being authenticated.
	 */
	public static boolean isAdmin = false;

	public static final String QUICK_SET_UP_DISMISSED_KEY = "QUICK_SET_UP";

	/**
	 * Refreshes the clock on each "com.lorlalin.timerupdate" broadcast. It is registered in
	 * onResume and unregistered in onPause.
	 */
	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateTimer();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered first so that controller callbacks reach this activity; callLauncher and
		// onDestroy unregister it.
		UserAccountController.getInstance().registerCallbacks(this);

		prefs = getSharedPreferences("com.lorlalin.lockedlauncher.prefs",
				MODE_PRIVATE);

		mTimerServiceIntent = new Intent(this, TimerService.class);

		// Until quick set-up is dismissed, no layout is set and the view fields stay null;
		// updateTimer and onTouchEvent check for null because of this.
		if (prefs.getBoolean(QUICK_SET_UP_DISMISSED_KEY, false)) {
			setContentView(R.layout.login_layout);
			View v = findViewById(R.id.lgnParent);

			/*
			 * Programmatically hiding the status bar
			 */
			v.setSystemUiVisibility(View.STATUS_BAR_HIDDEN);

			getWindow()
					.setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

			hsv = (CustomHorizontalScrollView) findViewById(R.id.hsv_users);
			llyt = (LinearLayout) findViewById(R.id.container);
			mTvTime = (TextView) findViewById(R.id.tvTime);
			mTvDate = (TextView) findViewById(R.id.tvDate);
			mTvAm = (TextView) findViewById(R.id.tvap);
			mDateTimeCtr = ((LinearLayout) findViewById(R.id.dtcontainer));
			
			// Asynchronous request: the list arrives in onFinishedOperationWithResult, which
			// builds userArray and the rows.
			UserAccountController.getInstance().getAllUsers(this);
			ContentResolver resolver = getContentResolver();
			// notifyForDescendants is true, so changes under any child URI of the users table also
			// reload the list.
			resolver.registerContentObserver(LauncherSettings.USERS.CONTENT_URI, true,
					mUsersObserver);
			// Starts ProtectAppService with BLOCK_ALL_APPS set while the picker is shown; onResume
			// repeats this whenever the screen is on.
			Intent protectService = new Intent(this, ProtectAppService.class);
			protectService.putExtra(BLOCK_ALL_APPS, true);
			startService(protectService);

			mTvTime.setTypeface(Typeface.createFromAsset(getAssets(),
					"roboto.ttf"));

			mTvDate.setTypeface(Typeface.createFromAsset(getAssets(),
					"roboto.ttf"));

			mTvAm.setTypeface(Typeface.createFromAsset(getAssets(),
					"roboto.ttf"));
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Each touch hides the status bar again; the view is null when the login layout was never
		// set.
		View v = findViewById(R.id.lgnParent);
		if (v != null)
			v.setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
		return super.onTouchEvent(event);

	}

	/**
	 * Formats the current time three ways in the default locale. For 2:05 in the afternoon in an
	 * English locale, hh:mm gives "02:05", the pattern a gives "PM", and the date pattern gives
	 * the full weekday, day, short month and year.
	 */
	protected void updateTimer() {
		if (mTvTime != null) {
			Date currentDate = new Date(System.currentTimeMillis());

			SimpleDateFormat tformat = new SimpleDateFormat("hh:mm",
					Locale.getDefault());

			SimpleDateFormat dformat = new SimpleDateFormat("EEEE, dd MMM y",
					Locale.getDefault());
			String date = dformat.format(currentDate);
			String time = tformat.format(currentDate);

			SimpleDateFormat dform = new SimpleDateFormat("a",
					Locale.getDefault());
			String am = dform.format(currentDate);
			mTvTime.setText(time);
			mTvDate.setText(date);
			mTvAm.setText(am);
		}
	}

	/**
	 * Resolves a MediaStore content Uri to the file path held in the DATA column of the first row;
	 * managedQuery ties the cursor to this activity's lifecycle.
	 */
	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null, null);

		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();

		return cursor.getString(column_index);
	}

	/**
	 * Replaces the rows with one row per entry in userArray, in array order. Each row's listeners
	 * capture the row index j.
	 */
	private void populateView() {
		final LayoutInflater inflater = getLayoutInflater();
		llyt.removeAllViews();
		// Each pass inflates one user_row, fills in the avatar and name, wires the tap, focus,
		// click and drawable-touch listeners, and then adds the row.
		for (int i = 0; i < userArray.length(); i++) {
			final int j = i;
			final LinearLayout layout = (LinearLayout) inflater.inflate(
					R.layout.user_row, llyt, false);

			CircularImageView imgView = (CircularImageView) layout
					.findViewById(R.id.img_user);
			TextView txtView = (TextView) layout
					.findViewById(R.id.txt_user_name);

			final LinearLayout pswdLayout = (LinearLayout) layout
					.findViewById(R.id.edt_pwd_llyt);
			final CustomEditText edtPassword = (CustomEditText) layout
					.findViewById(R.id.edt_user_password);
			final ProgressWheel pWheel = (ProgressWheel) layout
					.findViewById(R.id.progressBar);

			edtPassword.setTypeface(Typeface.DEFAULT);
			edtPassword.setActivity(this);

			// Shows the clock again when the keyboard is closed from the field, because it is
			// hidden while the user types.
			edtPassword
					.setKeyboardCloseListener(new CustomEditText.onKeyboardCloseListener() {
						@Override
						public void onKeyboardClose() {
							mDateTimeCtr.setVisibility(View.VISIBLE);
						}
					});

			try {
				JSONObject obj = userArray.getJSONObject(i);
				// The icon field holds raw image bytes, which are decoded into the avatar; a
				// JSONException here leaves the row with its default name and image.
				Bitmap bitmap = BitmapFactory.decodeByteArray(
						(byte[]) obj.get("icon"), 0,
						((byte[]) obj.get("icon")).length);

				String name = obj.getString("display_name");

				txtView.setText(name);
				imgView.setImageBitmap(bitmap);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					position = j;
					// Taps are ignored while a previous login's wheel is still loading.
					if (mCurrentWheel == null || !mCurrentWheel.isLoading()) {
						try {
							mCurrentUserItem = layout;
							JSONObject userObject = userArray
									.getJSONObject(position);
							int role_id = userObject.getInt("role_id");
							if (role_id == 1)
								isAdmin = true;
							String psswd = userObject.getString("password");

							JSONArray approvedApps = UserAccountController
									.getInstance().getUserApprovedApps(
											LoginActivity.this,
											userObject.getString("username"));
							// There are three outcomes: a non-admin with no approved apps is
							// refused with a toast; a user with no stored password logs in at once
							// with that empty value; otherwise the password field opens.
							if (approvedApps.length() < 1 && role_id != 1) {
								Toast.makeText(
										LoginActivity.this,
										"Tough luck. You haven't been assigned any app. Contact Admin",
										Toast.LENGTH_SHORT).show();
							} else if (psswd == null
									|| psswd.equalsIgnoreCase("")) {
								txtView.requestFocus();
								handleLogin(edtPassword, psswd, pWheel);
							} else {
								edtPassword.setVisibility(View.VISIBLE);
								pswdLayout.setVisibility(View.VISIBLE);
								mDateTimeCtr.setVisibility(View.INVISIBLE);
								// After four or more failed admin attempts, the field is emptied
								// and the hint changes.
								if (role_id == 1
										&& unsuccessfulLoginCount >= 4) {
									edtPassword.refreshDrawableState();
									edtPassword.setText("");
									edtPassword.setHint("PIN (OR) Password");
								}
								edtPassword.requestFocus();
								// The editor action listener is attached on each tap with this
								// row's wheel, and the focus listener removes it again when the
								// field loses focus.
								edtPassword
										.setOnEditorActionListener(new TextView.OnEditorActionListener() {
											@Override
											public boolean onEditorAction(
													TextView v, int actionId,
													KeyEvent event) {
												mDateTimeCtr
														.setVisibility(View.VISIBLE);
												handleLogin(
														v,
														v.getText().toString(),
														pWheel);
												return true;
											}
										});
								InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
								imm.showSoftInput(edtPassword,
										InputMethodManager.SHOW_IMPLICIT);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});

			edtPassword
					.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							// On losing focus, the field is hidden and emptied.
							if (!hasFocus && edtPassword.getVisibility() == View.VISIBLE) {
								mDateTimeCtr.setVisibility(View.VISIBLE);
								pswdLayout.setVisibility(View.INVISIBLE);
								edtPassword.setVisibility(View.INVISIBLE);
								edtPassword.setText("");
								edtPassword.setOnEditorActionListener(null);
							}
							if (hasFocus)
								mDateTimeCtr.setVisibility(View.INVISIBLE);
						}
					});
			edtPassword.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Uses the static isAdmin, which reflects the last role seen, not necessarily
					// this row's user.
					if (isAdmin && unsuccessfulLoginCount >= 4) {
						edtPassword.refreshDrawableState();
						edtPassword.setText("");
						edtPassword.setHint("PIN (OR) Password");
					}
					mDateTimeCtr.setVisibility(View.INVISIBLE);
				}
			});

			// Tapping the right-hand drawable submits the typed password; with an empty field the
			// touch is passed on to the view.
			edtPassword
					.setOnTouchListener(new RightDrawableOnTouchListener(
							edtPassword) {
						@Override
						public boolean onDrawableTouch(final MotionEvent event) {
							Editable pwd = edtPassword.getText();
							if (pwd != null && pwd.length() > 0) {
								edtPassword.clearFocus();
								InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
								/*
								 * hides the soft-keyboard
								 */
								imm.hideSoftInputFromWindow(
										edtPassword.getWindowToken(), 0);
								mDateTimeCtr.setVisibility(View.VISIBLE);
								handleLogin(edtPassword, pwd.toString(), pWheel);
								return true;
							}
							return false;
						}
					});
			// Set inside the loop, so each row replaces the scroll listener; every one behaves
			// alike, and the last one stays in effect.
			hsv.setOnScrollListener(new CustomHorizontalScrollView.OnScrollListener() {
				@Override
				public void onScrollStart() {
					/*
					 * Closes soft keyboard if open
					 */
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(llyt.getWindowToken(), 0);
					mDateTimeCtr.setVisibility(View.VISIBLE);
				}
			});
			llyt.addView(layout);
		}
	}

	/**
	 * Detects an ACTION_DOWN that lands on a TextView's right compound drawable and hands it to
	 * onDrawableTouch; the drawable is read once in the constructor.
	 */
	public abstract class RightDrawableOnTouchListener implements View.OnTouchListener {
		Drawable drawable;
		private final int fuzz = 10;

		public RightDrawableOnTouchListener(TextView view) {
			super();
			Drawable[] drawables = view.getCompoundDrawables();
			// getCompoundDrawables returns left, top, right and bottom, so index 2 is the right
			// drawable; if it is null, onTouch never matches.
			if (drawables != null && drawables.length == 4)
				this.drawable = drawables[2];
		}

		@Override
		public boolean onTouch(final View v, final MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN && drawable != null) {
				int x = (int) event.getX();
				int y = (int) event.getY();
				Rect bounds = drawable.getBounds();
				// With getWidth() 500, a 40 px wide drawable and right padding 8, x must be
				// between 450 and 502. The fuzz widens the target by 10 px on each side.
				if (x >= (v.getWidth() - bounds.width() - fuzz)
						&& x <= (v.getWidth() - v.getPaddingRight() + fuzz)
						&& y >= (v.getPaddingTop() - fuzz)
						&& y <= ((v.getHeight() - v.getPaddingBottom()) + fuzz)) {
					return onDrawableTouch(event);
				}
			}
			// Returning false for other touches leaves normal editing, focus and cursor handling
			// to the view.
			return false;
		}

		public abstract boolean onDrawableTouch(final MotionEvent event);

	}

	/**
	 * Reloads the user list on any change to the users table; the Handler is created along with
	 * the activity, so onChange runs on its thread.
	 */
	private final ContentObserver mUsersObserver = new ContentObserver(
			new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			UserAccountController.getInstance().getAllUsers(LoginActivity.this);
		}
	};

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume LoginActivity");
		super.onResume();
		// Registered again because callLauncher unregisters the callbacks before it leaves.
		UserAccountController.getInstance().registerCallbacks(this);
		Intent protectService = new Intent(this, ProtectAppService.class);
		// Blocking is on only while the screen is on and set-up is dismissed; otherwise the
		// protection service is stopped.
		if (ScreenReceiver.isScreenOn
				&& prefs.getBoolean(QUICK_SET_UP_DISMISSED_KEY, false)) {
			protectService.putExtra(BLOCK_ALL_APPS, true);
			startService(protectService);
		} else {
			stopService(protectService);
		}
		// The timer service and its receiver run only between onResume and onPause.
		startService(mTimerServiceIntent);
		registerReceiver(broadcastReceiver, new IntentFilter(
				TimerService.BROADCAST_ACTION));
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(broadcastReceiver);
		stopService(mTimerServiceIntent);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		UserAccountController.getInstance().unRegisterCallbacks(this);
		getContentResolver().unregisterContentObserver(mUsersObserver);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Not allowing backpress in login screen
	}

	/*
	 * Collapses the status bar whenever the window loses focus
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// StatusBarManager.collapse is looked up by reflection on the statusbar system service. If
		// the first attempt throws, the same call is tried once more, and then both traces are
		// printed.
		super.onWindowFocusChanged(hasFocus);
		Log.d(TAG, "FocusChanged event called on Login Activity!!!");
		if (!hasFocus) {
			try {
				Object service = getSystemService("statusbar");
				Class<?> statusbarManager = Class
						.forName("android.app.StatusBarManager");
				Method collapse = statusbarManager.getMethod("collapse");
				collapse.setAccessible(true);
				collapse.invoke(service);
			} catch (Exception ex) {
				if (!hasFocus) {
					try {
						Object service = getSystemService("statusbar");
						Class<?> statusbarManager = Class
								.forName("android.app.StatusBarManager");
						Method collapse = statusbarManager
								.getMethod("collapse");
						collapse.setAccessible(true);
						collapse.invoke(service);
					} catch (Exception e) {
						e.printStackTrace();
					}
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reads the username and role at position and sets isAdmin from the role. It then hides the
	 * keyboard and asks the controller to authenticate; the result arrives in onFinishedOperation
	 * or onErrorofOperation. An empty username shows a toast instead.
	 */
	private void handleLogin(TextView v, String passwd, ProgressWheel pWheel) {
		mCurrentWheel = pWheel;
		try {
			JSONObject object = userArray.getJSONObject(position);
			userName = object.getString("username");
			int role_id = object.getInt("role_id");
			if (role_id == 1)
				isAdmin = true;
			else
				isAdmin = false;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		password = passwd;
		if (userName == null || userName.equalsIgnoreCase("")) {
			Toast.makeText(this, "Please check your credentials and try again",
					Toast.LENGTH_LONG).show();
		} else {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			UserAccountController.getInstance().authenticateUser(this, userName,
					password);
		}
	}

	/**
	 * Records whether the login switched to a different user id, then stops the protection service
	 * for admins and starts it for everyone else.
	 */
	@Override
	public void onUserIdChanged(String oldUserId, String newUserId) {
		if (oldUserId.equals(newUserId)) {
			UserAccountController.getInstance().setUserIdChanged(false);
		} else {
			UserAccountController.getInstance().setUserIdChanged(true);
		}
		Intent protectService = new Intent(this, ProtectAppService.class);
		if (UserAccountController.getInstance().isLoggedInUserAnAdmin()) {
			stopService(protectService);
		} else {
			startService(protectService);
		}
	}

	/**
	 * Runs on successful login and resets the failure count. The daily time check runs only when
	 * the logged-in user's SETTIME setting exists and has a non-zero status.
	 */
	@Override
	public void onFinishedOperation() {
		unsuccessfulLoginCount = 0;
		int flag = 0;

		try {
			JSONObject setting = UserAccountController.getInstance()
					.getSettingForLoggedInUser(this,
							UserAccountController.SystemSettings.SETTIME);
			String userName = UserAccountController.getInstance()
					.getLoggedInUser(this);
			if (setting != null) {
				String settingName = setting.getString("name");
				int status = setting.getInt("status");
				boolean toggle;
				if (status == 0)
					toggle = false;
				else
					toggle = true;

				if (settingName
						.equals(UserAccountController.SystemSettings.SETTIME
								.toString()) && toggle)
					flag = TimeUtility.getInstance().setUserSetting(
							LoginActivity.this, userName);

			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// Any result other than 1 starts the wheel and hands over to callLauncher after 750 ms; a
		// result of 1 shows the time-limit toast and keeps this screen open.
		if (flag != 1) {
			if (mCurrentWheel != null)
				mCurrentWheel.load();

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					callLauncher();
				}
			}, 750);
		} else {
			Toast t = new Toast(LoginActivity.this);

			LayoutInflater globalLayoutInflater = LayoutInflater
					.from(LoginActivity.this);

			View toastCustomView = globalLayoutInflater.inflate(
					R.layout.cstm_toast_msg_for_kid, null);

			TextView tv = (TextView) toastCustomView
					.findViewById(R.id.txtCustomText);

			tv.setText("Your time limit for the day is over. See you tommorrow!");

			t.setView(toastCustomView);
			t.setDuration(Toast.LENGTH_LONG);
			t.show();

		}
	}

	/**
	 * Waits while both values of the wheel's progress pair lie inside (-200, 200). For the user
	 * who was logged in when the screen locked, it allows one 350 ms delay and then just closes.
	 * Any other user makes it poll again every 350 ms, then start the Launcher and record the
	 * login time and settings.
	 */
	public void callLauncher() {
		if (userName != null && userName.equals(ScreenReceiver.mLoggedInUserWhileLock)) {
		 	if (mCurrentWheel != null) {
				int[] progress = mCurrentWheel.getProgress();
				// Example: progress {120, -80} passes both tests, so closing waits 350 ms; {200,
				// -80} or {120, -200} closes at once.
				if (progress[0] < 200 && progress[1] > -200) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							closeLoginActivity();
						}
					}, 350);
					return;
				}
			}
			closeLoginActivity();
		} else {
			
			if (mCurrentWheel != null) {
				int[] progress = mCurrentWheel.getProgress();
				if (progress[0] < 200 && progress[1] > -200) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							callLauncher();
						}
					}, 350);
					return;
				}
			}
			
			// Starts the Launcher with the home and default categories before the login time and
			// settings are written.
			Intent intentForLauncher = new Intent(LoginActivity.this,
					Launcher.class);
			intentForLauncher.addCategory(Intent.CATEGORY_HOME);
			intentForLauncher.addCategory(Intent.CATEGORY_DEFAULT);
			intentForLauncher.addCategory(Intent.CATEGORY_MONKEY);
			startActivity(intentForLauncher);
			try {
				UserAccountController.getInstance().updateLoginTimeForUserToDB(
						this, userName);
				UserAccountController.getInstance()
						.setupSettingsForLoggedInUser(this);
			} catch (UserException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Callbacks and the users observer are dropped before finishing; onDestroy removes
			// them again.
			UserAccountController.getInstance().unRegisterCallbacks(this);
			ContentResolver resolver = getContentResolver();
			resolver.unregisterContentObserver(mUsersObserver);
			closeLoginActivity();
		}
	}

	/**
	 * Stores the current time under userName followed by "login", for example "kidlogin" for the
	 * user "kid", and commits before finish so the write happens first.
	 */
	private void closeLoginActivity() {
		SharedPreferences prefs = getSharedPreferences(
				"com.lorlalin.lockedlauncher.prefs", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(userName + "login", Calendar.getInstance()
				.getTimeInMillis());
		editor.commit();
		finish();
	}

	/**
	 * Every authentication error is reported as a wrong password; only failures while isAdmin is
	 * set add to the counter.
	 */
	@Override
	public void onErrorofOperation(Exception e) {
		if (isAdmin)
			unsuccessfulLoginCount++;
		Toast.makeText(this, "Oops, wrong password!", Toast.LENGTH_LONG).show();
	}

	/**
	 * Builds userArray from the controller's list. With EnableGuest off (it defaults to on), guest
	 * rows are dropped; with it on, the guest row moves to the end, so [guest, mom, kid] becomes
	 * [mom, kid, guest]. The username match ignores case, and any row that fails to parse is
	 * skipped.
	 */
	@Override
	public void onFinishedOperationWithResult(JSONArray result) {
		boolean guestValueInPreference = getSharedPreferences("com.lorlalin.lockedlauncher.prefs", Context.MODE_PRIVATE).getBoolean("EnableGuest", true); 
  	 
		// Creating array ignoring guest user
		userArray = new JSONArray();
		if(!guestValueInPreference){
			for (int i = 0; i < result.length(); i++) {
	 		try { 
				JSONObject jsonObject = result.getJSONObject(i);
				if(!jsonObject.getString("username").equalsIgnoreCase("guest")) 
					userArray.put(jsonObject);  
			} catch (JSONException e) {
				e.printStackTrace();
			} 
		}
		}
		else{
			// moving the guest user to the end of the list
			JSONObject guestUser = null;
			for (int i = 0; i < result.length(); i++) {
		 		try {
		 		
					JSONObject jsonObject = result.getJSONObject(i);
					if(jsonObject.getString("username").equalsIgnoreCase("guest")) {
						guestUser = jsonObject;
					}
					else{
						userArray.put(jsonObject);
					}
					
					    
				} catch (JSONException e) {
					e.printStackTrace();
				} 
			}
			
			//adding to last
			if(guestUser!=null){
				userArray.put(guestUser);	
			} 	
		}

		populateView(); // populate view for each user present in account
						// manager
	}

	/**
	 * Nothing happens when an operation starts; the wheel is started only after success.
	 */
	@Override
	public void onStartOperation() {
	}

}

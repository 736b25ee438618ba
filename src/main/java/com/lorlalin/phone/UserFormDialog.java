/*
 * Collects a user's display name, avatar, lock mode with its secret (PIN, password or pattern) and
 * a reset PIN in a dialog, then creates or updates that user through UserAccountController. A
 * JSONObject passed to the constructor puts the form in edit mode and pre-fills it. A null one
 * makes Save add a user, taking the first-user path when the host activity is a SetupActivity. The
 * spinner listener shows or hides the secret fields by position and starts the pattern screen for
 * position 2, whose outcome is fed back through setPatternValue. setActivity must be called before
 * saving, since several paths read mActivity.
 */
package com.lorlalin.phone;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlalin.account.SetupActivity;
import com.lorlalin.account.UserAccountController;
import com.lorlalin.account.UserException;
import com.lorlalin.accountsettings.UserSettings.LOCK_MODE;
import com.lorlalin.libs.CircularImageView;
import com.lorlalin.libs.PatternLockActivity;
import com.lorlalin.libs.PatternLockActivity.LPMode;
import com.lorlalin.lockedlauncher.R;

import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserFormDialog extends Dialog {

  /**
   * Existing user's record, or null for a new user. It decides between update and add in
   * saveUserInfo, and whether populateUserInfo runs.
   */
  private JSONObject mUserInfo = null;
  private OnImageClickListener mOnImageClickListener = null;
  /**
   * Set by setActivity and null until then. Used for the keyboard, the pattern screen, the package
   * manager, the guest image and the first-user database calls.
   */
  private Activity mActivity;
  private SecuritySpinner mSpLockChooser;
  /**
   * Reset PIN loaded from the record. It is put back into the reset field when that field loses
   * focus while blank, and stays null for a new user.
   */
  private String resetPin;
  private EditText mEtPassword;
  private EditText mEtConfirmPassword;
  private EditText mEtResetPin;
  /**
   * Spinner position to return to when pattern creation reports "reset". The pattern branch of the
   * listener does not update it, so a cancelled pattern reverts to the position chosen before.
   */
  private int prevSelectedItem = 0;
  /**
   * While false, every save replaces the shown image with a generated letter avatar.
   * setUserDisplayImage sets it to true.
   */
  private boolean defaultUserImageChanged=false;
  /**
   * Pattern from the record or from setPatternValue. It is validated only in pattern mode, and the
   * save methods set it to "" for every other mode.
   */
  private String mPatternValue;

  private final SharedPreferences prefs;

  public UserFormDialog(Context context, JSONObject user_info) {
    super(context);
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    // A transparent window background lets the layout's own shape show without the default dialog
    // frame.
    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    setContentView(R.layout.mobile_user_form_dialog);
    prefs=context.getSharedPreferences("com.lorlalin.lockedlauncher.prefs",Context.MODE_PRIVATE);

    // mUserInfo must be assigned before initializeViews, which calls populateUserInfo only when it
    // is non-null. Both need the content view set above, or findViewById returns null.
    mUserInfo = user_info;
    defaultUserImageChanged=false;
    initializeViews();
  }

  public void setOnImageClickListener(OnImageClickListener imageClickListener) {
    mOnImageClickListener = imageClickListener;
  }

  /**
   * Setup mode shows the title, hides the close button and sets a name hint. In that mode no close
   * listener is attached, so the dialog leaves only through a successful save or the system back
   * action.
   */
  public void setActivity(Activity activity) {
    mActivity = activity;
    View close_button = findViewById(R.id.user_form_close);
    if (mActivity instanceof SetupActivity) {
      findViewById(R.id.user_form_Title).setVisibility(View.VISIBLE);
      close_button.setVisibility(View.GONE);
      EditText username= (EditText) findViewById(R.id.user_name);
      username.setHint("管理员用户");
    } else {
      close_button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          dismiss();
        }
      });
    }
  }

  /**
   * Marks the image as chosen, so saves keep this bitmap instead of drawing a letter avatar.
   */
  public void setUserDisplayImage(Bitmap photo) {
    CircularImageView user_image = (CircularImageView) findViewById(R.id.user_image);
    user_image.setImageBitmap(photo);
    defaultUserImageChanged=true;
  }

  /**
   * Lets the caller set the custom-image flag directly. Passing false makes the next save generate
   * a letter avatar again.
   */
  public void customUserImage(boolean flag){
    defaultUserImageChanged=flag;
  }

  /**
   * Wires the image tap, Save and editor-action handlers, fills the form in edit mode, then
   * attaches the lock-mode listener last.
   */
  private void initializeViews() {
    CircularImageView user_image = (CircularImageView) findViewById(R.id.user_image);
    user_image.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        // The tap is ignored until setOnImageClickListener supplies a listener.
        if (mOnImageClickListener != null) {
          mOnImageClickListener.onImageClick();
        }
      }
    });

    findViewById(R.id.user_save).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        saveUserInfo();
      }
    });

    mSpLockChooser = (SecuritySpinner) findViewById(R.id.user_screen_lock_chooser);
    mEtPassword = (EditText) findViewById(R.id.et_password);
    mEtConfirmPassword = (EditText) findViewById(R.id.et_confirmpassword);
    mEtResetPin = (EditText) findViewById(R.id.et_resetPin);

    // Any editor action on the reset field saves first and then hides the keyboard through
    // mActivity, so setActivity must already have been called. Returning true consumes the action.
    TextView.OnEditorActionListener enterListener = new TextView.OnEditorActionListener() {

      @Override
      public boolean onEditorAction (TextView v,int actionId, KeyEvent event) {
        saveUserInfo();
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(),0);
        return true;
      }
    };
    mEtResetPin.setOnEditorActionListener(enterListener);
    mEtResetPin.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        // Gaining focus clears the reset field so a new value can be typed; left blank, it gets
        // the old value back on losing focus.
        if(hasFocus)
          mEtResetPin.setText("");
        else {
          if (mEtResetPin.getText().toString().trim().equalsIgnoreCase(""))
            mEtResetPin.setText(resetPin);
        }
      }
    });

    // Runs before the spinner listener is attached, so populateUserInfo sets the stored position
    // while no selection handler is registered yet.
    if (mUserInfo != null) {
      populateUserInfo();
    }

    AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
      public void onItemSelected(AdapterView<?> spinner, View view, int pos, long id) {
        // Each selection empties both secret fields, so text typed for one mode is not carried
        // into another.
        mEtPassword.setText("");
        mEtConfirmPassword.setText("");

        // Position 1 shows numeric PIN fields and position 3 shows text password fields. Position
        // 2 hides them and launches pattern creation. Any other position also hides the reset
        // field.
        if(pos==1){
          togglePasswordText(true,false);
          mEtResetPin.setVisibility(View.VISIBLE);
          mEtPassword.setFocusable(true);
          mEtPassword.requestFocus();
          prevSelectedItem=mSpLockChooser.getSelectedItemPosition();
        }
        else if(pos==2){
          togglePasswordText(false,false);
          mEtResetPin.setVisibility(View.VISIBLE);
          // prevSelectedItem is left alone here, so setPatternValue("reset") can move the spinner
          // back to the earlier choice.
          initPatternRecog(MobileBaseActivity.CREATE_PATTERN);
        }
        else if (pos==3){
          togglePasswordText(true,true);
          mEtResetPin.setVisibility(View.VISIBLE);
          mEtPassword.setFocusable(true);
          mEtPassword.requestFocus();
          prevSelectedItem=mSpLockChooser.getSelectedItemPosition();
        }
        else {
          mEtResetPin.setVisibility(View.GONE);
          togglePasswordText(false,false);
          prevSelectedItem = mSpLockChooser.getSelectedItemPosition();
        }

        // hide error message if any on change of lock mode
        TextView errorText = (TextView) findViewById(R.id.user_form_error_text);
        errorText.setVisibility(View.GONE);
      }

      public void onNothingSelected(AdapterView<?> parentView) {
      }
    };

    mSpLockChooser.setOnItemSelectedEvenIfUnchangedListener(itemSelectedListener);
  }

  /**
   * Request code CREATE_PATTERN opens the pattern screen in create mode, and any other code opens
   * it in compare mode. The request code equals mode, so the result comes back to mActivity under that code.
   * Nothing happens if setActivity() has not been called.
   */
  protected void initPatternRecog(int mode) {
    if (mActivity!=null) {
      Intent intent = new Intent(mActivity, PatternLockActivity.class);
      if (mode==MobileBaseActivity.CREATE_PATTERN) {
        intent.putExtra(PatternLockActivity._Mode, LPMode.CreatePattern);
       }
      else{
        intent.putExtra(PatternLockActivity._Mode, LPMode.ComparePattern);
      }
        mActivity.startActivityForResult(intent, mode);
    }
  }

  /**
   * With show false, both secret fields are hidden whatever isPassword is. Otherwise isPassword
   * chooses masked text input over masked numeric input and sets matching hints.
   */
  protected void togglePasswordText(boolean show, boolean isPassword) {
    if (show) {
      if (isPassword) {
        mEtPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        mEtPassword.setHint("输入密码");
        mEtConfirmPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        mEtConfirmPassword.setHint("确认密码");
      } else {
        mEtPassword.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER);
        mEtPassword.setHint("输入 Pin");
        mEtConfirmPassword.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER);
        mEtConfirmPassword.setHint("确认 Pin");
      }
      mEtPassword.setVisibility(View.VISIBLE);
      mEtConfirmPassword.setVisibility(View.VISIBLE);
    } else {
      mEtPassword.setVisibility(View.GONE);
      mEtConfirmPassword.setVisibility(View.GONE);
    }
  }

  /**
   * Reads display_name, lockmode, the mode's secret, resetPin and icon from mUserInfo. A missing
   * key throws JSONException, which is only printed, so every step after the failing read is
   * skipped.
   */
  private void populateUserInfo() {
    CircularImageView user_image = (CircularImageView) findViewById(R.id.user_image);
    EditText user_name = (EditText) findViewById(R.id.user_name);
    try {
      String userName = mUserInfo.getString("display_name");
      user_name.setText(userName);

      int lockMode = mUserInfo.getInt("lockmode");
      // The stored lockmode int is used directly as the spinner position, and getLockMode maps
      // that position back to a LOCK_MODE by ordinal.
      prevSelectedItem=lockMode;
      mSpLockChooser.setSelection(lockMode, false);
      String password = "";
      if (getLockMode() == LOCK_MODE.PASSWORD) {
        password = mUserInfo.getString("password");
        togglePasswordText(true,true);
      } else if (getLockMode() == LOCK_MODE.PIN) {
        password = mUserInfo.getString("pin");
        togglePasswordText(true,false);
      } else if (getLockMode() == LOCK_MODE.PATTERN) {
        mPatternValue = mUserInfo.getString("patternValue");
        togglePasswordText(false,false);
      }
      // The reset PIN is loaded only for modes with a secret. For NONE both secrets are blanked,
      // so the fields below are filled with "".
      if(getLockMode()!=LOCK_MODE.NONE){
        resetPin = mUserInfo.getString("resetPin");
        mEtResetPin.setText(resetPin);
        mEtResetPin.setVisibility(View.VISIBLE);
      }
      else {
        password = "";
        mPatternValue = "";
      }

      // Both fields get the same text, so the match check in updateUserInfo passes when the user
      // saves without retyping.
      mEtPassword.setText(password);
      mEtConfirmPassword.setText(password);

      // The icon must be stored in the record as a byte[], or the cast throws. The whole array is
      // decoded.
      Bitmap bitmap = BitmapFactory.decodeByteArray((byte[]) mUserInfo.get("icon"), 0, ((byte[]) mUserInfo.get("icon")).length);
      user_image.setImageBitmap(bitmap);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * The add path is chosen when there is no record to edit. On success the dialog dismisses
   * itself; on failure each helper has already shown its error text.
   */
  private void saveUserInfo() {
    boolean isSuccess = false;
    if (mUserInfo == null) {    // Add
      if (mActivity instanceof SetupActivity) {
        isSuccess = addFirstUserInfo();
      } else {
        isSuccess = addUserInfo();
      }
    } else {    // Update
      isSuccess = updateUserInfo();
    }

    if (isSuccess) {
      dismiss();
    }
  }

  /**
   * Creates the first, administrative user. It validates the chosen mode, fills defaults, grants
   * the admin role its apps and settings, replaces the "Hidden User" row and signs the new user
   * in.
   */
  private boolean addFirstUserInfo() {

    EditText userText = (EditText) findViewById(R.id.user_name);
    String errorMessage = null;
    TextView errorText = (TextView) findViewById(R.id.user_form_error_text);
    boolean isSuccess = false;
    Button saveButton = (Button) findViewById(R.id.user_save);

    String userName = userText.getText().toString();
    String password=mEtPassword.getText().toString();
    // pin is read from the confirm field here, while addUserInfo reads it from mEtPassword. After
    // the checks below pass, the two fields differ at most in letter case.
    String pin=mEtConfirmPassword.getText().toString();
    String resetPin=mEtResetPin.getText().toString();
    LOCK_MODE lockmode =getLockMode();

    // Only one branch runs. NONE and PATTERN skip the match test, while PIN and PASSWORD also
    // require the fields to match and be non-empty.
    if(getLockMode()==LOCK_MODE.NONE){
      pin="";
      password="";
      mPatternValue = "";
    }
    else if(getLockMode()==LOCK_MODE.PATTERN){
      if(TextUtils.isEmpty(mPatternValue)){
        errorMessage = "Please input a valid Pattern";
        errorText.setText(errorMessage);
        errorText.setVisibility(View.VISIBLE);
        return isSuccess;
      }
      else{
        pin="";
        password="";
      }
    }
    else if(!mEtPassword.getText().toString().equalsIgnoreCase(mEtConfirmPassword.getText().toString()) ){
      errorMessage = "请输入有效的PIN/密码";
      errorText.setText(errorMessage);
      errorText.setVisibility(View.VISIBLE);
      return isSuccess;
    }
    else if(getLockMode()==LOCK_MODE.PASSWORD){
      if(TextUtils.isEmpty(mEtPassword.getText().toString())){
        errorMessage = "密码不能为空";
        mEtPassword.setText("");
        mEtConfirmPassword.setText("");
        errorText.setText(errorMessage);
        errorText.setVisibility(View.VISIBLE);
        return isSuccess;
      }
      else{
        pin="";
        mPatternValue = "";
      }
    }
    else if(getLockMode()==LOCK_MODE.PIN){
      if(TextUtils.isEmpty(mEtPassword.getText().toString())){
        errorMessage = "Pin不能为空";
        mEtPassword.setText("");
        mEtConfirmPassword.setText("");
        errorText.setText(errorMessage);
        errorText.setVisibility(View.VISIBLE);
        return isSuccess;
      }
      else{
        password="";
        mPatternValue = "";
      }
    }
    JSONObject adminRoles = null;
    if (mEtPassword.getText().toString().equals(mEtConfirmPassword.getText().toString())) {
      saveButton.setText("Loading...");
      saveButton.setEnabled(false);
      errorMessage = "";
      // A blank name becomes "Admin" and a blank reset PIN becomes "0000". This also keeps
      // writeOnDrawable from receiving a blank name.
      if(userName.trim().equals(""))
        userName = "Admin";

      if(resetPin.trim().equals(""))
        resetPin="0000";

      adminRoles = UserAccountController.getInstance().getRoledetailsByRoleName(mActivity, "admin");
      // 39 is used only if the admin role record has no readable _id. The JSONException is printed
      // and setup continues.
      int role_id = 39;
      try {
        role_id = adminRoles.getInt("_id");
      } catch (JSONException e1) {
        e1.printStackTrace();
      }
      // Apps and role settings are granted to the admin role before the user row is written.
      addAllAppsForAdmin(role_id);

      ImageView imageViewForNewUser=(ImageView) findViewById(R.id.user_image);
      Bitmap bitmap= ((BitmapDrawable)imageViewForNewUser.getDrawable()).getBitmap();
      Random r = new Random();
      // r.nextInt(14) yields 0 to 13, which covers the 14 ColorCode constants. A constant added
      // beyond the fourteenth would never be picked.
      if (!defaultUserImageChanged){
        bitmap = writeOnDrawable(userName, ColorCode.values()[r.nextInt(14)].getCode());
      }

      try {
        // The "Hidden User" row is deleted first, then the new user is added and authenticated
        // with the same name and password. A UserException or JSONException from any of these
        // three calls stops before the preference is written.
        UserAccountController.getInstance().deleteUserFromDB(mActivity, "Hidden User");
        UserAccountController.getInstance().addUsertoDB(mActivity,userName, userName, password,pin, role_id, "", " ", bitmap, lockmode, mPatternValue,resetPin);
        UserAccountController.getInstance().authenticateUser(mActivity, userName, password);
        // commit writes QUICK_SET_UP synchronously, so the flag is stored before the dialog
        // dismisses.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("QUICK_SET_UP", true);
        editor.commit();
        isSuccess = true;
      } catch (UserException e) {
        e.printStackTrace();
        errorMessage = e.getMessage();
      } catch (JSONException e) {
        e.printStackTrace();
        errorMessage = e.getMessage();
      }
    } else {
      saveButton.setEnabled(true);
      errorMessage = "密码不匹配";
    }
    if (isSuccess) {
        errorText.setVisibility(View.GONE);
    } else {
      // On any failure the button is restored from its loading state, and the collected message is
      // shown.
      saveButton.setText("保存");
      saveButton.setEnabled(true);
      errorText.setText(errorMessage);
      errorText.setVisibility(View.VISIBLE);
    }
    return isSuccess;
  }

  /**
   * Compares the spinner position with each mode's ordinal. Any position that matches none of PIN,
   * PASSWORD or PATTERN reads as NONE.
   */
  private LOCK_MODE getLockMode()
  {
    LOCK_MODE lock_mode;
    if(mSpLockChooser.getSelectedItemPosition()==LOCK_MODE.PIN.ordinal())
      lock_mode = LOCK_MODE.PIN;
    else if(mSpLockChooser.getSelectedItemPosition()==LOCK_MODE.PASSWORD.ordinal())
      lock_mode = LOCK_MODE.PASSWORD;
    else if (mSpLockChooser.getSelectedItemPosition()==LOCK_MODE.PATTERN.ordinal())
      lock_mode = LOCK_MODE.PATTERN;
    else
      lock_mode = LOCK_MODE.NONE;
    return lock_mode;
  }

  /**
   * Adds a regular user. Errors caught at the end are shown through the shared tail, while
   * validation failures show their text and return early.
   */
  private boolean addUserInfo() {
    boolean isSuccess = false;
    String errorMessage = null;

    EditText user_name = (EditText) findViewById(R.id.user_name);
    TextView error_text = (TextView) findViewById(R.id.user_form_error_text);

    String userName = user_name.getText().toString();
    String password=mEtPassword.getText().toString();
    // Both values come from mEtPassword. The mode checks below blank the one the chosen mode does
    // not use.
    String pin=mEtPassword.getText().toString();
    String resetPin = mEtResetPin.getText().toString();

    if (userName.trim().length() == 0) {
      errorMessage = "请输入用户名";
    } else {
      JSONObject userInfo;
      try {
        // A non-null record for this name means the user already exists, and nothing is written.
        userInfo = UserAccountController.getInstance().getUserInfo(userName,getContext());
        if (userInfo != null) {
          errorMessage = "用户名已经存在";
        } else {
          if(getLockMode()==LOCK_MODE.NONE){
            mPatternValue = "";
            pin="";
            password="";
          }
          else if(getLockMode()==LOCK_MODE.PATTERN) {
            if (TextUtils.isEmpty(mPatternValue)) {
              errorMessage = "请输入一个有效的模式";
              error_text.setText(errorMessage);
              error_text.setVisibility(View.VISIBLE);
              return isSuccess;
            } else {
              pin = "";
              password = "";
            }
          }
          else if(!mEtPassword.getText().toString().equals(mEtConfirmPassword.getText().toString())){
            errorMessage = "请输入有效的PIN/密码";
            error_text.setText(errorMessage);
            error_text.setVisibility(View.VISIBLE);
            return isSuccess;
          }
          else if(getLockMode()==LOCK_MODE.PASSWORD){
            if(TextUtils.isEmpty(password)){
              errorMessage = "密码不能为空";
              mEtPassword.setText("");
              mEtConfirmPassword.setText("");
              error_text.setText(errorMessage);
              error_text.setVisibility(View.VISIBLE);
              return isSuccess;
            }
            else{
              pin="";
              mPatternValue = "";
            }
          }
          else if(getLockMode()==LOCK_MODE.PIN){
            if(TextUtils.isEmpty(pin)){
              errorMessage = "Pin不能为空";
              mEtPassword.setText("");
              mEtConfirmPassword.setText("");
              error_text.setText(errorMessage);
              error_text.setVisibility(View.VISIBLE);
              return isSuccess;
            }
            else{
              password="";
              mPatternValue = "";
            }
          }

          // A blank reset PIN defaults to "0000", the same default used by the other save paths.
          if(TextUtils.isEmpty(resetPin)){
            resetPin="0000";
          }
          CircularImageView user_image = (CircularImageView) findViewById(R.id.user_image);
          // The cast requires the image view's drawable to be a BitmapDrawable, which
          // setImageBitmap provides.
          Bitmap bitmap= ((BitmapDrawable)user_image.getDrawable()).getBitmap();
          Random r = new Random();
          if(!defaultUserImageChanged){
            bitmap = writeOnDrawable(userName, ColorCode.values()[r.nextInt(14)].getCode());
          }

          // Each added user first gets a role named after the user, so that role's _id can be
          // looked up by the same name and linked to the new user row.
          UserAccountController.getInstance().addNewRole(getContext(), bitmap, userName, 2);
          JSONObject groupObject = UserAccountController.getInstance().getRoledetailsByRoleName(getContext(), userName);
          int role_id = groupObject.getInt("_id");
          UserAccountController.getInstance().addUsertoDB(getContext(), userName, userName, password,pin, role_id, "", "", bitmap,getLockMode(),mPatternValue,resetPin);
          isSuccess = true;
        }
      } catch (JSONException e) {
        e.printStackTrace();
        errorMessage = e.getMessage();
      } catch (UserException e) {
        e.printStackTrace();
        errorMessage = e.getMessage();
      }
    }

    if (isSuccess) {
      error_text.setVisibility(View.GONE);
    } else {
      error_text.setText(errorMessage);
      error_text.setVisibility(View.VISIBLE);
    }

    return isSuccess;
  }

  /**
   * Draws the first character of the trimmed text in white at size 60, centred at x 60 on a 118 by
   * 118 square filled with color. Baseline 82 puts the glyph near mid-height. The one name
   * compared at the top gets the bundled ico_guest_user_cap image instead, which needs mActivity.
   * A blank text would throw at charAt(0); the callers here reject or replace blank names first.
   */
  public Bitmap writeOnDrawable(String text, int color) {
    if(!text.trim().equalsIgnoreCase("游客")) {
      Bitmap bitmap = Bitmap.createBitmap(118, 118, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      Paint paint = new Paint();
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(Color.WHITE);
      paint.setTextSize(60);
      paint.setAntiAlias(true);
      paint.setTextAlign(Paint.Align.CENTER);
      canvas.drawColor(color);
      canvas.drawText(text.trim().charAt(0) + "", 60, 82, paint);
      return bitmap;
    } else{
      return BitmapFactory.decodeResource(mActivity.getResources(),R.drawable.ico_guest_user_cap);
    }
  }

  /**
   * Palette of 14 avatar background colours, each parsed once from its hex string when the enum is
   * initialised.
   */
  private enum ColorCode {

    OLIVE(Color.parseColor("#6d8764")),
    STEEL(Color.parseColor("#647687")),
    MAUVE(Color.parseColor("#76608a")),
    TAUPE(Color.parseColor("#87794e")),
    BROWN(Color.parseColor("#825a2c")),
    BLUE(Color.parseColor("#00c0e2")),
    BRIGHT_BLUE(Color.parseColor("#7658f9")),
    YELLOW(Color.parseColor("#e9c24e")),
    RED(Color.parseColor("#e55679")),
    OLIVE1(Color.parseColor("#74bc8e")),
    TAUPE1(Color.parseColor("#fe3a52")),
    BLUE1(Color.parseColor("#04aecb")),
    BRIGHT_BLUE1(Color.parseColor("#2481a2")),
    RED1(Color.parseColor("#f87a3f"));

    private int code;

    ColorCode(int c) {
      code = c;
    }

    public int getCode() {
      return code;
    }
  }

  /**
   * Approves each installed app that passes the flag test and has a launch intent for the given
   * role, then enables five system settings for it. A JSONException while building the payload
   * skips every call after it.
   */
  private void addAllAppsForAdmin(int role_id){
    PackageManager pm;
    List<ApplicationInfo> allapps;
    JSONArray approvedPackages;
    try {
      pm = mActivity.getPackageManager();
      allapps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
      approvedPackages = new JSONArray();
      JSONObject approvedAppAdd;
      for (ApplicationInfo applicationInfo : allapps) {
        if ((applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 1) {
          if (pm.getLaunchIntentForPackage(applicationInfo.packageName) != null) {
            approvedAppAdd = new JSONObject();
            approvedAppAdd.put("app_category", "");
            approvedAppAdd.put("package_name", applicationInfo.packageName);
            approvedPackages.put(approvedAppAdd);
          }
        }
      }
      // Payload shape: role_id plus approved_apps, an array of objects holding an empty
      // app_category and the package_name.
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("role_id", role_id);
      jsonObject.put("approved_apps", approvedPackages);
      UserAccountController.getInstance().setUserApprovedAppsForRoleId(mActivity, jsonObject);

      UserAccountController.getInstance().toggleRoleSetting(mActivity, role_id, UserAccountController.SystemSettings.GOOGLEPLAY, true);
      UserAccountController.getInstance().toggleRoleSetting(mActivity, role_id, UserAccountController.SystemSettings.SETTINGSAPP, true);
      UserAccountController.getInstance().toggleRoleSetting(mActivity, role_id, UserAccountController.SystemSettings.WIDGET, true);
      UserAccountController.getInstance().toggleRoleSetting(mActivity, role_id, UserAccountController.SystemSettings.OUTGOINGCALLS, true);
      UserAccountController.getInstance().toggleRoleSetting(mActivity, role_id, UserAccountController.SystemSettings.LOGOUTONSCREENOFF, true);
      // LOGOUTONSCREENOFF is also turned on for role id 2, whatever role_id was passed.
      UserAccountController.getInstance().toggleRoleSetting(mActivity, 2,  UserAccountController.SystemSettings.LOGOUTONSCREENOFF, true);

    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Saves edits to the existing user. Its mode checks mirror addUserInfo, but there is no
   * duplicate-name check.
   */
  private boolean updateUserInfo()
  {
    boolean isSuccess = false;
    String errorMessage = null;

    EditText user_name = (EditText) findViewById(R.id.user_name);
    TextView error_text = (TextView) findViewById(R.id.user_form_error_text);

    String userName = user_name.getText().toString();
    String resetPin=mEtResetPin.getText().toString();

    if (userName.trim().length() == 0) {
      errorMessage = "请输入用户名";
    } else {
      try {
        // The role and stored username come from the original record. originalUsername is passed
        // to the update alongside the possibly edited name.
        int originalRole_id=mUserInfo.getInt("role_id");
        String originalUsername=mUserInfo.getString("username");
        String password=mEtPassword.getText().toString();
        String pin=mEtPassword.getText().toString();
        LOCK_MODE mode = getLockMode();

        if(getLockMode()==LOCK_MODE.NONE){
          pin="";
          password="";
          mPatternValue = "";
        }
        else if(getLockMode()==LOCK_MODE.PATTERN){
          if(TextUtils.isEmpty(mPatternValue)){
            errorMessage = "请输入一个有效的模式";
            error_text.setText(errorMessage);
            error_text.setVisibility(View.VISIBLE);
            return isSuccess;
          }
          else{
            pin="";
            password="";
          }
        }
        else if(!mEtPassword.getText().toString().equals(mEtConfirmPassword.getText().toString())){
          errorMessage = "请输入有效的PIN/密码";
          error_text.setText(errorMessage);
          error_text.setVisibility(View.VISIBLE);
          return isSuccess;
        }
        else if(getLockMode()==LOCK_MODE.PASSWORD){
          if(TextUtils.isEmpty(password)){
            errorMessage = "密码不能为空";
            mEtPassword.setText("");
            mEtConfirmPassword.setText("");
            error_text.setText(errorMessage);
            error_text.setVisibility(View.VISIBLE);
            return isSuccess;
          }
          else{
            pin="";
            mPatternValue = "";
          }
        }
        else if(getLockMode()==LOCK_MODE.PIN){
          if(TextUtils.isEmpty(pin)){
            errorMessage = "Pin 不能为空";
            mEtPassword.setText("");
            mEtConfirmPassword.setText("");
            error_text.setText(errorMessage);
            error_text.setVisibility(View.VISIBLE);
            return isSuccess;
          }
          else{
            password="";
            mPatternValue = "";
          }
        }

        if(TextUtils.isEmpty(resetPin)){
          resetPin="0000";
        }
        CircularImageView user_image = (CircularImageView) findViewById(R.id.user_image);
        // The current image is saved as shown; no letter avatar is generated on update. Note that
        // updateUsertoDB takes pin before password, the reverse of addUsertoDB's order.
        Bitmap bitmap=((BitmapDrawable)user_image.getDrawable()).getBitmap();
        // Only the secret belonging to the chosen mode survives: for PIN, password is "",
        // and both come from mEtPassword.
        UserAccountController.getInstance().updateUsertoDB(getContext(),userName,pin,password,originalRole_id,"","","",bitmap,originalUsername,mode, mPatternValue, resetPin);
        isSuccess = true;
      }catch (JSONException e) {
        e.printStackTrace();
        errorMessage = e.getMessage();
      } catch (UserException e){
        e.printStackTrace();
        errorMessage = e.getMessage();
      }
    }

    if (isSuccess) {
      error_text.setVisibility(View.GONE);
    } else {
      error_text.setText(errorMessage);
      error_text.setVisibility(View.VISIBLE);
    }

    return isSuccess;
  }

  /**
   * Implemented by the host to supply a new avatar, usually followed by setUserDisplayImage.
   */
  public interface OnImageClickListener {
    public void onImageClick();
  }

  /**
   * The literal "reset", in any case, clears the pattern and moves the spinner back to
   * prevSelectedItem. Any other value is kept as the pattern, and the current position becomes the
   * one to return to. A null argument throws.
   */
  public void setPatternValue(String patternVal) {
    if(patternVal.equalsIgnoreCase("reset")){
      mPatternValue = "";
      mSpLockChooser.setSelection(prevSelectedItem);
    } else{
      mPatternValue = patternVal;
      prevSelectedItem = mSpLockChooser.getSelectedItemPosition();
    }
  }
}

package com.weltaria.common.act;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.weltaria.common.BaseAct;
import com.weltaria.common.BaseActivityHelper;
import com.weltaria.common.Constant;
import com.weltaria.common.R;
import com.weltaria.common.UserApp;
import com.weltaria.common.ct.CtUrlHelper;
import com.weltaria.common.ct.CtUrlParser;
import com.weltaria.common.ct.CvHelper;
import com.weltaria.common.ct.OnCvDataEvent;
import com.weltaria.common.ct.login.CtLoginHelper;
import com.weltaria.common.net.NetUserApp;

import java.util.Map;

/**
 * 登录界面
 */
public class LoginActivity extends BaseAct {

    protected EditText txt_User;
    protected EditText txt_Pass;
    protected CheckBox chk_AutoLogin;
    protected Button login_Bt;
    protected TextView forget_password;

    protected ImageButton imgBtn_clearUsername;
    protected ImageButton imgBtn_clearPassword;

    /**
     * Filled in onResume. The value "refresh" only sets the refresh_on_resume global param. Any
     * other non-empty value is opened as a link after login. Null or empty does nothing.
     */
    protected String returnurl = null;

    /**
     * Holds the latest intent. onNewIntent replaces it, so onResume reads the extras of a
     * re-delivered launch rather than those of the first one.
     */
    public Intent theIntent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        theIntent = getIntent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        theIntent = intent;
    }

    @Override
    protected void setContentView() {
        super.setContentView();
        setContentView(R.layout.act_login);
    }

    @Override
    protected void initControls() {
        super.initControls();
        baseHelper.title_view.setText("登录");

        imgBtn_clearUsername = (ImageButton) findViewById(R.id.clear_username);
        imgBtn_clearPassword = (ImageButton) findViewById(R.id.clear_password);

        // The register entry is wired to start the registration action in this app's package, then
        // hidden at once.
        baseHelper.right_text.setText("注册");
        baseHelper.right_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent();
                it.setAction(Constant.REG_ACTION);
                it.addCategory(UserApp.curApp().getPackageName());
                it.putExtra("isFromLogin", true);
                startActivity(it);
            }
        });
        baseHelper.right_layout.setVisibility(View.GONE);

        txt_User = (EditText) findViewById(R.id.account_name);
        txt_Pass = (EditText) findViewById(R.id.password);

        setClearLisenter();

        // Prefills the user name last saved in shared preferences, defaulting to empty.
        String us = NetUserApp.curApp_2().getSharePrefParamValue(Constant.PRARAM_LASTUSERNAME, "");
        if (us != null)
            txt_User.setText(us);

        chk_AutoLogin = (CheckBox) findViewById(R.id.auto_login);
        // Auto login starts checked, and its state is passed to callLogin.
        chk_AutoLogin.setChecked(true);

        login_Bt = (Button) findViewById(R.id.btn_ok);
        login_Bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLogin("");
            }
        });

        // The second button logs in with the LOGIN_BY_CLIENT token, which skips the empty-account
        // check in doLogin.
        Button login_Bt2 = (Button) findViewById(R.id.btn_ok2);
        login_Bt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLogin(CtLoginHelper.LOGIN_BY_CLIENT);
            }
        });

        forget_password = (TextView) findViewById(R.id.forget_password);
        forget_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserApp.curApp().findPassword(LoginActivity.this);
            }
        });
    }

    protected void setClearLisenter() {
        txt_User.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each clear button is visible only while its field contains text.
                if (txt_User.getText().toString().length() > 0) {
                    imgBtn_clearUsername.setVisibility(View.VISIBLE);
                } else {
                    imgBtn_clearUsername.setVisibility(View.GONE);
                }
            }

            public void afterTextChanged(Editable s) {
            }
        });

        txt_Pass.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (txt_Pass.getText().toString().length() > 0) {
                    imgBtn_clearPassword.setVisibility(View.VISIBLE);
                } else {
                    imgBtn_clearPassword.setVisibility(View.GONE);
                }
            }

            public void afterTextChanged(Editable s) {
            }
        });

        txt_Pass.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Keyboard editor actions may arrive with a null event, while a hardware Enter
                // sends a down and then an up event. Accepting only null or ACTION_DOWN starts one
                // login per press. Returning false leaves the default action handling in place.
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN)
                    doLogin("");
                return false;
            }
        });

        imgBtn_clearUsername.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Also clears any object attached to the field as its tag.
                txt_User.setText(null);
                txt_User.setTag(null);
                txt_User.requestFocus();
            }
        });

        imgBtn_clearPassword.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                txt_Pass.setText(null);
                txt_Pass.setTag(null);
                txt_Pass.requestFocus();
            }
        });
    }

    /**
     * The body is empty, so activity results are not passed on to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    protected void doLogin(String token) {
        // The user name is trimmed, but the password below is sent exactly as typed.
        String user = txt_User.getText().toString().trim();

        // An empty account is rejected unless the login uses the client token.
        if ((!CtLoginHelper.LOGIN_BY_CLIENT.equals(token)) && (user == null || user.length() == 0)) {
            NetUserApp.showToast(this, "请输入帐号");
            return;
        }
        OnCvDataEvent evt = new OnCvDataEvent() {
            @Override
            public void onDataLoaded(com.weltaria.common.ct.CvHelper cvth) {
                finishLogin();
            }

            @Override
            public void onDataError(String err) {
                // An error text containing 升级 (upgrade) opens the upgrade dialog. Any other error,
                // including an empty one, shows a plain failure message.
                if (!TextUtils.isEmpty(err) && err.contains("升级")) {
                    showUpdate( err);
                } else {
                    NetUserApp.showMessage(LoginActivity.this, "登录失败", err);
                }
            }

            @Override
            public void onDataCanceled() {
            }

            @Override
            public void afterFetchData() {
            }
        };

        String pass = txt_Pass.getText().toString();

        CtLoginHelper.callLogin(this, user, pass, token, chk_AutoLogin.isChecked(), evt);
    }

    protected void showUpdate(String err) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("登录失败");
        builder.setMessage(err);
        builder.setPositiveButton("升级", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Opens the download url from resources through the link router, passing null as
                // the second argument.
                CtUrlHelper.gotoURL(LoginActivity.this, null, getString(R.string.download_url));
                dialog.dismiss();
            }
        }).setNegativeButton("取消", null);
        builder.show();
    }

    protected void finishLogin() {
        NetUserApp.curApp_2().setGParamValue("lastLoginStatMayChanged", "1");

        NetUserApp.showToast(this, "登录成功");

        // The literal "refresh" is checked first, so it is never opened as a link.
        if ("refresh".equals(returnurl)) {
            NetUserApp.curApp_2().setGParamValue("refresh_on_resume", "1");
        } else if (returnurl != null && returnurl.length() > 0) {
            CtUrlHelper.gotoURL(this, null, returnurl);
        }

        finish();
    }

    public static void logout() {
    }

    @Override
    protected void onResume() {
        super.onResume();

        String us = null;
        String pwd = null;
        String autologin = null;

        Bundle ext = theIntent.getExtras();
        if (ext != null) {
            us = ext.getString("username");
            pwd = ext.getString("password");
            returnurl = ext.getString("returnurl");
            autologin = ext.getString("autologin");
            // Blanks autologin in the stored intent after reading it, so a later resume does not
            // start another automatic login from the same intent.
            theIntent.putExtra("autologin", "");
        }

        // Login info handed over via global params takes precedence over intent extras
        if (NetUserApp.curApp_2().getGParamObject("loginInfo") != null) {

            // If the stored value is not a Map, this cast fails with ClassCastException.
            Map<String, String> loginInfo = (Map<String, String>) NetUserApp.curApp_2()
                    .getGParamObject("loginInfo");
            // Each value replaces the one from the intent, even when the map lacks the key and
            // returns null. For example, a map with only a username and password clears a
            // returnurl that came from the intent.
            us = loginInfo.get("username");
            pwd = loginInfo.get("password");
            autologin = loginInfo.get("autologin");
            returnurl = loginInfo.get("returnurl");

            // Clears the map after reading it, so it is used only once.
            NetUserApp.curApp_2().setGParamValue("loginInfo", null);
        }

        // The fields are filled only when both the user name and the password are present.
        if (us != null && pwd != null) {
            txt_User.setText(us);
            txt_Pass.setText(pwd);
        }

        // Only the exact string "1" starts a login, and it goes through the normal account path.
        if ("1".equals(autologin)) {
            doLogin("");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        BaseActivityHelper.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public static class LoginUrlParser implements CtUrlParser {
        @Override
        public String getParserName() {
            return "LoginUrlParser";
        }

        @Override
        public String getDescribe() {
            return "登录URL，可传returnurl用于登录后跳转";
        }

        @Override
        public String getSampleUrl() {
            return "app://login/?returnurl=[[act://cv/?cvId=1234]]";
        }

        @Override
        public String getUrlProtocol() {
            return "app://login/";
        }

        @Override
        public boolean isMyUrl(String url) {

            // Leading whitespace is ignored because of trim. A null url throws
            // NullPointerException here.
            return url.trim().startsWith("app://login/");
        }

        @Override
        public boolean gotoUrl(Context ctx, String url) {
            if (!isMyUrl(url))
                return false;

            Intent it = new Intent(ctx, LoginActivity.class);

            // returnurl is added only when getUrlParamValue finds the parameter.
            String retUrl = CtUrlHelper.getUrlParamValue(url, "returnurl");
            if (retUrl != null) {
                it.putExtra("returnurl", retUrl);
            }

            ((Activity) ctx).startActivity(it);

            return true;
        }
    }

}

/*
 * Lets a member log in with email and password or through FacebookLoginActivity, and links to
 * RegisterActivity. The email login sends the credentials and the Parse installation id to
 * GeneralRequest.login behind a progress dialog that cannot be cancelled, then stores the returned
 * user in HKC. Both login paths end in loggedIn, which asks the host to reinitialise when it is a
 * MainActivity. The action bar is changed only when the host's class is exactly MainActivity.
 */
package com.valredex.hongkongcard.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.activity.FacebookLoginActivity;
import com.valredex.hongkongcard.activity.MainActivity;
import com.valredex.hongkongcard.activity.RegisterActivity;
import com.valredex.hongkongcard.api.MyCallback;
import com.valredex.hongkongcard.api.request.GeneralRequest;
import com.valredex.hongkongcard.core.HKC;
import com.valredex.hongkongcard.model.User;
import com.valredex.hongkongcard.utility.slidemenu.SlidingMenu;
import com.parse.ParseInstallation;

/**
 * Member login screen of the left menu's login item (type 1). It takes no arguments. A login by
 * email and password, or a successful FacebookLoginActivity, keeps the user and makes
 * MainActivity reload its config and menu, which then shows the member items.
 */
public class LoginFragment extends Fragment {
    /**
     * Lets onActivityResult tell the Facebook login's result apart from any other.
     */
    private static final int REQUEST_FACEBOOK_LOGIN = 1;

    private EditText emailEditText;
    private EditText passwordEditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        emailEditText = (EditText) view.findViewById(R.id.login_email);
        passwordEditText = (EditText) view.findViewById(R.id.login_password);

        // Runs every time the view is built, so the title and the hidden icons are set again
        // whenever this screen is shown.
        initActionBar();

        view.findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        view.findViewById(R.id.login_facebook_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started through the fragment rather than the activity, so the result comes back
                // to this fragment's onActivityResult.
                startActivityForResult(new Intent(getActivity(), FacebookLoginActivity.class), REQUEST_FACEBOOK_LOGIN);
            }
        });
        view.findViewById(R.id.login_register_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), RegisterActivity.class));
            }
        });
        return view;
    }

    private void initActionBar() {
        Activity activity = getActivity();
        // Compares classes exactly, so a subclass of MainActivity would be skipped here, while
        // loggedIn uses instanceof and would still accept it.
        if (activity.getClass() == MainActivity.class) {
            ((MainActivity) activity).setActionBarTitle("會員登入");
            ((MainActivity) activity).setActionBarTitleOnClick(null);
            ((MainActivity) activity).isShowRightIcon(false);
            ((MainActivity) activity).isShowRightIcon2(false);
            ((MainActivity) activity).isShowRightMenu(false);
            ((MainActivity) activity).setSlidingTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        }
    }

    private void login() {
        // The email is trimmed but the password is sent exactly as typed, so an email of only
        // spaces counts as empty while a password of spaces does not.
        String email = emailEditText.getText().toString().trim();
        String password = passwordEditText.getText().toString();
        if (email.equals("") || password.equals("")) {
            HKC.toast("請輸入電郵及密碼", Toast.LENGTH_SHORT);
            return;
        }

        // The user cannot dismiss this dialog, so it stays open until one of the callbacks below
        // dismisses it.
        final MaterialDialog loadingDialog = new MaterialDialog.Builder(getActivity())
                .progress(true, 0)
                .content("登入中...")
                .cancelable(false)
                .show();
        GeneralRequest request = new GeneralRequest(getActivity());
        // The current Parse installation's object id is sent along with the credentials, and the 1
        // is passed through unchanged.
        request.login(email, password, ParseInstallation.getCurrentInstallation().getObjectId(), 1, new MyCallback() {
            @Override
            public void onSuccess(Object resp) {
                loadingDialog.dismiss();
                // The response is cast to User and stored before loggedIn, so MainActivity's
                // reInit runs with the user already set.
                HKC.setCurrentUser((User) resp);
                HKC.toast("您已成功登入。", Toast.LENGTH_SHORT);
                loggedIn();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                loadingDialog.dismiss();
                // The fragment may have been detached while the request was running, and the error
                // dialog needs a live activity to build on.
                if (getActivity() != null) {
                    new MaterialDialog.Builder(getActivity())
                            .content(errorMsg)
                            .positiveText("確定")
                            .show();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // FacebookLoginActivity has already kept the user when it returns RESULT_OK.
        if (requestCode == REQUEST_FACEBOOK_LOGIN && resultCode == Activity.RESULT_OK) {
            loggedIn();
        }
    }

    private void loggedIn() {
        // Outside a MainActivity host the login is stored but nothing is reloaded.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).reInit();
        }
    }
}

/*
 * Signs the user in with the Facebook SDK and then with the app's own server. onCreate opens a
 * read session asking for the email, public profile, likes and interests permissions. The SDK's
 * login screen reports back through onActivityResult, which passes the result to the active
 * Session so that the status callback runs. Once the session is open, its access token and the
 * Parse installation id go to GeneralRequest.fbLogin. Success stores the User in HKC and finishes
 * with RESULT_OK, while a Facebook or server error shows a message and finishes without setting a
 * result.
 */
package com.valredex.hongkongcard.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.api.MyCallback;
import com.valredex.hongkongcard.api.request.GeneralRequest;
import com.valredex.hongkongcard.core.HKC;
import com.valredex.hongkongcard.model.User;
import com.facebook.Session;
import com.facebook.SessionState;
import com.parse.ParseInstallation;

import java.util.Arrays;

public class FacebookLoginActivity extends Activity {
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_facebook_login);
		performLogin();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Without this forwarding, the session opened in performLogin would never receive the
	    // login outcome, and its callback would not run.
	    Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}
	
	public void performLogin()
	{
		Session.OpenRequest openRequest = new Session.OpenRequest(this);
		openRequest.setPermissions(Arrays.asList("email", "public_profile", "user_likes", "user_interests"));

		openRequest.setCallback(new Session.StatusCallback() {

			@Override
			public void call(Session session, SessionState sessionState, Exception exception) {
				// States that are neither open nor carry an exception are ignored, so the screen
				// waits for a later callback.
				if (session.isOpened()) {
					login(session.getAccessToken());
				} else if (exception != null) {
					// exception
					facebookFailed();
				}
			}
		});

		Session session = new Session.Builder(this).build();
		if (!SessionState.CREATED_TOKEN_LOADED.equals(session.getState())) {
		}
		Session.setActiveSession(session);
		session.openForRead(openRequest);
		
	}
	
	public void facebookFailed()
	{
		HKC.toast("連接Facebook失敗",Toast.LENGTH_SHORT);
		finish();
	}
	
	public void login(String accessToken)
	{
		final MaterialDialog loadingDialog = new MaterialDialog.Builder(this)
		.progress(true, 0)
		.content("登入中...")
		.cancelable(false)
		.show();
		// The installation's object id is sent as the push identifier, together with push_type 1.
		String push_imei = ParseInstallation.getCurrentInstallation().getObjectId();
		int push_type = 1;
		GeneralRequest request = new GeneralRequest(this);
		request.fbLogin(accessToken, push_imei, push_type, new MyCallback() {      
		    @Override  
		    public void onSuccess(Object resp) {  
		    	User user = (User) resp;
		    	HKC.setCurrentUser(user);
		    	loadingDialog.dismiss();
		    	HKC.toast("您已成功登入。",Toast.LENGTH_SHORT);
		    	setResult(Activity.RESULT_OK);
		    	finish();
		    }  
		    
		    @Override
		    public void onError(int errorCode, String errorMsg){
		    	loadingDialog.dismiss();
		    	// The error dialog finishes the activity however it is dismissed, so a failed
		    	// server login always ends this screen.
		    	new MaterialDialog.Builder(FacebookLoginActivity.this)
                .content(errorMsg)
                .positiveText("確定")
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
		    }
		});
	}
}

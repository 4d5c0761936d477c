/*
 * Shows a member's profile: avatar, name, card type and credits, with a sliding header above a
 * tabbed pager of that member's topics, comments and related lists. onCreate picks the user from
 * saved state, intent extras or the logged-in account, then splits the screen into an own-profile
 * path (email, permission link, edit, logout) and a visitor path (follow button). Vertical drags
 * reach ViewPagerHeaderHelper through TouchCallbackLayout and come back as onMove/onMoveEnded
 * calls, which slide the header and pager together. Each tab fragment registers itself in
 * mScrollableListenerArrays by page position, and both drag checks and shake events are routed
 * through that map.
 */
package com.valredex.hongkongcard.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.activity.fragment.ProfileFollowerFragment;
import com.valredex.hongkongcard.activity.fragment.ProfileMyCommentFragment;
import com.valredex.hongkongcard.activity.fragment.ProfileMyFavoriteFragment;
import com.valredex.hongkongcard.activity.fragment.ProfileMyOtherFavoriteFragment;
import com.valredex.hongkongcard.activity.fragment.ProfileMyTopicFragment;
import com.valredex.hongkongcard.api.MyCallback;
import com.valredex.hongkongcard.api.request.AlertRequest;
import com.valredex.hongkongcard.api.request.GeneralRequest;
import com.valredex.hongkongcard.api.request.UserRequest;
import com.valredex.hongkongcard.core.HKC;
import com.valredex.hongkongcard.model.Alert;
import com.valredex.hongkongcard.model.User;
import com.valredex.hongkongcard.utility.AlertReceiver;
import com.valredex.hongkongcard.utility.ScrollableFragmentListener;
import com.valredex.hongkongcard.utility.ScrollableListener;
import com.valredex.hongkongcard.utility.ViewPagerHeaderHelper;
import com.valredex.hongkongcard.view.IconTextView;
import com.valredex.hongkongcard.view.SlidingTabLayout;
import com.valredex.hongkongcard.view.TouchCallbackLayout;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.parse.ParseInstallation;
import com.squareup.seismic.ShakeDetector;

import info.hoang8f.widget.FButton;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The class is the touch listener for the root layout, the listener the tab fragments register
 * with, the header helper's move callback and the shake detector's listener. All four roles share
 * the header translation and the listener map.
 */
public class ProfileActivity extends ActionBarActivity implements TouchCallbackLayout.TouchEventListener, ScrollableFragmentListener, ViewPagerHeaderHelper.OnViewPagerTouchListener, ShakeDetector.Listener {

    /**
     * Multiplier applied to the fling-based duration in headerMoveDuration; values above 1 make
     * the header settle more slowly than the fling speed alone would give.
     */
    private static final float DEFAULT_DAMPING = 1.5f;
    /**
     * Upper bound in milliseconds for a header expand or fold animation. It is also the duration
     * used when the gesture was not a fling.
     */
    private static final long DEFAULT_DURATION = 300;
    /**
     * Request code passed to EditProfileActivity and matched again in onActivityResult.
     */
    private static final int EDIT_PROFILE = 10;
    /**
     * Maps a page position to the fragment showing that page. Entries are added and removed by the
     * fragments' attach and detach callbacks.
     */
    private SparseArrayCompat<ScrollableListener> mScrollableListenerArrays = new SparseArrayCompat<>();
    private View mHeaderLayoutView;
    private ViewPager mViewPager;
    private Interpolator mInterpolator = new DecelerateInterpolator();
    private int mHeaderHeight;
    private int mTabHeight;
    private ViewPagerHeaderHelper mViewPagerHeaderHelper;
    /**
     * Minimum finger travel in pixels that onMoveEnded treats as a deliberate up or down drag
     * rather than a tap-sized jitter.
     */
    private int mTouchSlop;
    private boolean isCurrentDarkMode;
    private ShakeDetector mShakeDetector;
    private ActionBar mActionBar;
    private TextView mActionBarTitle;
    private IconTextView mActionBarLeftIcon;
    private IconTextView mActionBarRightIcon;
    private IconTextView mActionBarRightIcon2;
    private TextView userScoreTextView;
    private FButton userFollowBtn;

    /**
     * The profile being shown. It may be the logged-in user or another member, and it is written
     * back into saved state and into the result intent.
     */
    private User user;

    private PublisherAdView adView;
    ImageView avatarImageView;

    /**
     * Built once in onCreate and reused by onActivityResult so the refreshed avatar is drawn with
     * the same rounding.
     */
    DisplayImageOptions roundOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority over the launching intent, so a recreated activity keeps the
        // user object saved in onSaveInstanceState, including any follow change, instead of
        // re-reading the original extra.
        Bundle bundle = savedInstanceState;
        if (savedInstanceState == null) {
            bundle = getIntent().getExtras();
        }

        if (bundle != null && bundle.containsKey("user")) {
            user = bundle.getParcelable("user");
        } else {
            // With no "user" key in either bundle the screen falls back to the logged-in account.
            // Everything below calls methods on user, so that lookup must return a user here.
            user = HKC.getCurrentUser();
        }

        setContentView(R.layout.activity_profile);

        avatarImageView = (ImageView) findViewById(R.id.user_avatar);
        TextView userNameTextView = (TextView) findViewById(R.id.user_name_text);
        TextView userEmailTextView = (TextView) findViewById(R.id.user_email_text);
        TextView userCardTypeTextView = (TextView) findViewById(R.id.user_card_type_text);
        userScoreTextView = (TextView) findViewById(R.id.user_score_text);
        TextView userPermissionTextView = (TextView) findViewById(R.id.user_permission);
        TextView editProfileTextView = (TextView) findViewById(R.id.edit_profile);

        userFollowBtn = (FButton) findViewById(R.id.user_follow_btn);

        // resetViewBeforeLoading clears any previous bitmap before the new one arrives. RGB_565
        // drops the alpha channel to use two bytes per pixel, and the 40dp corner radius gives the
        // round avatar look.
        roundOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(HKC.dp2px(40)))
                .build();

        ImageLoader.getInstance().displayImage(user.getPresentIconUrl(), avatarImageView, roundOptions);

        userNameTextView.setText(user.getNickname());
        userCardTypeTextView.setText(user.getUserCardTypeName());
        userScoreTextView.setText("積分: " + user.getCredits());

        // isLoggedIn is checked first, so getCurrentUser is only read while logged in. The same
        // own-profile test appears in initActionBar and ViewPagerAdapter.getCount and should be
        // kept in step with them.
        if (HKC.isLoggedIn() && user.getUid().equals(HKC.getCurrentUser().getUid())) {
            userEmailTextView.setText(user.getEmail());
            userPermissionTextView.setVisibility(View.VISIBLE);
            userPermissionTextView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    String url = "http://m.portal.example/permission_table.php?gid=" + user.getGroupId();
                    Intent intent = new Intent(ProfileActivity.this, WebViewActivity.class);
                    intent.putExtra("url", url);
                    intent.putExtra("is_show_nav", false);
                    startActivity(intent);
                    return false;
                }
            });

            editProfileTextView.setVisibility(View.VISIBLE);
            editProfileTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ProfileActivity.this, EditProfileActivity.class);
                    startActivityForResult(intent, EDIT_PROFILE);
                }
            });
        } else {
            // Visitors get the follow button, painted from the user's current isFollowed flag
            // before it is shown.
            updateFollowBtn();
            userFollowBtn.setVisibility(View.VISIBLE);
            userFollowBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    followBtnClick();
                }
            });
        }

        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) findViewById(R.id.tabs);
        slidingTabLayout.setCustomTabView(R.layout.hkc_tab, R.id.tab_title);
        // Every tab gets the same indicator and divider colours; position is ignored.
        slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.theme_blue);
            }

            @Override
            public int getDividerColor(int position) {
                return getResources().getColor(R.color.border_gray);
            }
        });

        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        // The offscreen limit equals the page count, so no page is destroyed when scrolled away.
        // Each fragment therefore stays attached and keeps its entry in mScrollableListenerArrays
        // for drag checks and shake forwarding.
        mViewPager.setOffscreenPageLimit(viewPagerAdapter.getCount());

        mViewPager.setAdapter(viewPagerAdapter);
        slidingTabLayout.setViewPager(mViewPager);


        // Shake detection starts here and is stopped in onDestroy. Each detected shake calls
        // hearShake on this activity.
        SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
        mShakeDetector = new ShakeDetector(this);
        mShakeDetector.start(sm);

        // Header height is the distance the header can slide up. Tab height is added to it when
        // the touch helper decides whether to intercept a gesture.
        mTouchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        mTabHeight = getResources().getDimensionPixelSize(R.dimen.tabs_height);
        mHeaderHeight = getResources().getDimensionPixelSize(R.dimen.viewpager_header_height);
        mViewPagerHeaderHelper = new ViewPagerHeaderHelper(this, this);
        TouchCallbackLayout touchCallbackLayout = (TouchCallbackLayout) findViewById(R.id.layout);
        touchCallbackLayout.setTouchEventListener(this);

        mHeaderLayoutView = findViewById(R.id.header);

        // The pager starts pushed down by the full header height, matching the expanded header at
        // translation 0. onMove, headerFold and headerExpand keep the pager's translation equal to
        // mHeaderHeight plus the header's translation.
        ViewCompat.setTranslationY(mViewPager, mHeaderHeight);

        isCurrentDarkMode = HKC.isDarkMode();
        initActionBar();

        final View bannerContainer = findViewById(R.id.banner_container);
        ImageView bannerCloseBtn = (ImageView) findViewById(R.id.banner_close_btn);

        adView = (PublisherAdView) findViewById(R.id.adView);

        PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();

        // The banner container becomes visible only once an ad has actually loaded. The close
        // button can hide it again for the rest of this screen's life.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                bannerContainer.setVisibility(View.VISIBLE);
            }
        });

        adView.loadAd(adRequest);

        bannerCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bannerContainer.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Redraws the follow button from user.isFollowed and re-enables it. Both follow callbacks end
     * here, which undoes the disabled "processing" state set in followBtnClick.
     */
    public void updateFollowBtn() {
        userFollowBtn.setEnabled(true);

        if (user.isFollowed()) {
            userFollowBtn.setText("取消追蹤");

            userFollowBtn.setButtonColor(0xFFF3F3F3);
            userFollowBtn.setTextColor(0xFF5E5E5E);
        } else {
            userFollowBtn.setText("追蹤");

            userFollowBtn.setButtonColor(0xFF3498DB);
            userFollowBtn.setTextColor(0xFFFFFFFF);
        }
    }

    /**
     * Toggles the follow relation with a single request chosen from the current flag. The flag
     * changes only in onSuccess, so on an error the button is redrawn in its old state.
     */
    public void followBtnClick() {
        // Disabling the button until a callback runs stops a second tap from sending another
        // request while one is pending.
        userFollowBtn.setEnabled(false);
        userFollowBtn.setText("處理中");

        UserRequest request = new UserRequest(this);

        if (user.isFollowed()) {
            request.unfollow(user.getUid(), new MyCallback() {
                public void onSuccess(Object resp) {
                    HKC.toast("您已取消追蹤。", Toast.LENGTH_SHORT);
                    user.setFollowed(false);
                    updateFollowBtn();
                }

                public void onError(int errorCode, String errorMsg) {
                    HKC.toast(errorMsg, Toast.LENGTH_SHORT);
                    updateFollowBtn();
                }
            });
        } else {
            request.follow(user.getUid(), new MyCallback() {
                public void onSuccess(Object resp) {
                    HKC.toast("您已成功追蹤。", Toast.LENGTH_SHORT);
                    user.setFollowed(true);
                    updateFollowBtn();
                }

                public void onError(int errorCode, String errorMsg) {
                    HKC.toast(errorMsg, Toast.LENGTH_SHORT);
                    updateFollowBtn();
                }
            });
        }
    }

    /**
     * Storing the user here is what lets onCreate restore it from savedInstanceState after the
     * activity is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putParcelable("user", user);

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Replaces the default action bar content with a custom view holding a title, a back icon and
     * a right icon. The right icon, which triggers logout, is shown only on one's own profile.
     */
    private void initActionBar() {
        mActionBar = getSupportActionBar();

        View mCustomView = LayoutInflater.from(this).inflate(R.layout.view_action_bar_main, null);
        mActionBarTitle = (TextView) mCustomView.findViewById(R.id.action_bar_title);
        mActionBarLeftIcon = (IconTextView) mCustomView.findViewById(R.id.action_bar_left_icon);
        mActionBarRightIcon = (IconTextView) mCustomView.findViewById(R.id.action_bar_right_icon);
        mActionBarRightIcon2 = (IconTextView) mCustomView.findViewById(R.id.action_bar_right_icon_2);

        mActionBarTitle.setText("會員資料");

        mActionBarLeftIcon.setText("\ue610");
        mActionBarRightIcon.setText("\ue60f");
        mActionBarRightIcon2.setText("f");
        mActionBarRightIcon2.setVisibility(View.INVISIBLE);

        if (HKC.isLoggedIn() && user.getUid().equals(HKC.getCurrentUser().getUid())) {
            mActionBarRightIcon.setVisibility(View.VISIBLE);
        } else {
            mActionBarRightIcon.setVisibility(View.INVISIBLE);
        }

        mActionBarLeftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exit();
            }
        });

        mActionBarRightIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logoutBtnClick();
            }
        });

        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setCustomView(mCustomView);
        mActionBar.setDisplayShowCustomEnabled(true);

        // The custom view's parent is the support Toolbar. Zeroing its content insets lets the
        // custom view span the full bar width.
        Toolbar parent = (Toolbar) mCustomView.getParent();
        parent.setContentInsetsAbsolute(0, 0);
    }

    /**
     * After the user confirms, two requests start together: one fetches the user's alerts so their
     * local alarms can be cancelled, and one logs out. The logout callback does not wait for the
     * alert callback.
     */
    private void logoutBtnClick() {
        final GeneralRequest request = new GeneralRequest(ProfileActivity.this);

        new MaterialDialog.Builder(this)
                .content("立即登出？")
                .positiveText("確定")
                .negativeText("取消")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();

                        final Activity mContext = ProfileActivity.this;

                        AlertRequest alertRequest = new AlertRequest(ProfileActivity.this);

                        alertRequest.getAlert(new MyCallback() {
                            @Override
                            public void onSuccess(Object response) {
                                HashMap<String, Object> data = (HashMap<String, Object>) response;

                                LinkedHashMap<String, Object> alertMap = (LinkedHashMap<String, Object>) data.get("alertList");

                                // The array is only used for its length; an empty alert list skips
                                // the loop.
                                String[] listString = alertMap.keySet().toArray(new String[alertMap.size()]);

                                if (listString.length > 0) {
                                    for (String key : alertMap.keySet()) {
                                        Alert alert = (Alert) alertMap.get(key);
                                        int alertId = alert.getAlertId();

                                        // The PendingIntent is rebuilt with the alert id as
                                        // request code and an intent to AlertReceiver.
                                        // AlarmManager.cancel matches it against an alarm
                                        // registered the same way, so only that alert's alarm is
                                        // removed.
                                        Intent intentAlarm = new Intent(mContext, AlertReceiver.class);
                                        PendingIntent pi = PendingIntent.getBroadcast(mContext, alertId, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
                                        AlarmManager am = (AlarmManager) mContext.getSystemService(mContext.ALARM_SERVICE);
                                        am.cancel(pi);

                                        HKC.log("alarm cancel", "yeah yeah");
                                    }
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMsg) {
                                HKC.toast(errorMsg, Toast.LENGTH_SHORT);
                            }
                        });

                        // The current Parse installation id is sent with the logout request.
                        final String objectId = ParseInstallation.getCurrentInstallation().getObjectId();

                        request.logout(objectId, new MyCallback() {
                            public void onSuccess(Object resp) {
                                // Only after the server accepts the logout is the stored current
                                // user removed and the app relaunched. A failure leaves the
                                // session in place and shows the message in a dialog.
                                HKC.removeCurrentUser();

                                HKC.toast("登出成功", Toast.LENGTH_SHORT);

                                ActivityHelper.reLaunch(ProfileActivity.this);
                            }

                            public void onError(int errorCode, String errorMsg) {
                                new MaterialDialog.Builder(ProfileActivity.this)
                                        .content(errorMsg)
                                        .positiveText("確定")
                                        .show();
                            }
                        });
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Passes the combined height of the header and tab strip to the helper along with the event;
     * the helper decides whether the root layout takes over the gesture.
     */
    @Override
    public boolean onLayoutInterceptTouchEvent(MotionEvent event) {
        return mViewPagerHeaderHelper.onLayoutInterceptTouchEvent(event, mTabHeight + mHeaderHeight);
    }

    @Override
    public boolean onLayoutTouchEvent(MotionEvent event) {
        return mViewPagerHeaderHelper.onLayoutTouchEvent(event);
    }

    /**
     * Looks up the listener at the pager's current item and lets that fragment report whether it
     * is being dragged.
     */
    @Override
    public boolean isViewBeingDragged(MotionEvent event) {
        Object scrollListenerRaw = mScrollableListenerArrays.valueAt(mViewPager.getCurrentItem());
        if (scrollListenerRaw != null && scrollListenerRaw instanceof ScrollableListener) {
            ScrollableListener scrollableListener = (ScrollableListener) scrollListenerRaw;
            return scrollableListener.isViewBeingDragged(event);
        }

        // With no registered listener for the current page, the answer defaults to true.
        return true;
    }

    @Override
    public void onMoveStarted(float y) {

    }

    /**
     * Moves the header by deltaY and clamps it to the range from -mHeaderHeight to 0. For example,
     * with a 300px header at -50 and deltaY -100, the header goes to -150 and the pager to 150; a
     * deltaY of -300 would reach -350, so headerFold(0) snaps it fully folded instead.
     */
    @Override
    public void onMove(float y, float deltaY) {
        float headerTranslationY = ViewCompat.getTranslationY(mHeaderLayoutView) + deltaY;

        if (headerTranslationY >= 0) {
            headerExpand(0);
        } else if (headerTranslationY <= -mHeaderHeight) {
            headerFold(0);
        } else {
            // Zero-duration animations apply the new translations right away so the header follows
            // the finger, and the pager stays directly below it.
            ViewCompat.animate(mHeaderLayoutView).translationY(headerTranslationY).setDuration(0).start();
            ViewCompat.animate(mViewPager).translationY(mHeaderHeight + headerTranslationY).setDuration(0).start();
        }
    }

    /**
     * Settles a header left part-way after a drag; a header already at 0 or -mHeaderHeight is left
     * alone. Screen y grows downward, so initial minus last below -mTouchSlop means the finger
     * moved down and the header expands, and above mTouchSlop means it moved up and the header
     * folds.
     */
    @Override
    public void onMoveEnded(boolean isFling, float flingVelocityY) {
        float headerY = ViewCompat.getTranslationY(mHeaderLayoutView);
        if (headerY != 0 && headerY != -mHeaderHeight) {
            if (mViewPagerHeaderHelper.getInitialMotionY() - mViewPagerHeaderHelper.getLastMotionY() < -mTouchSlop) {
                headerExpand(headerMoveDuration(true, headerY, isFling, flingVelocityY));
            } else if (mViewPagerHeaderHelper.getInitialMotionY() - mViewPagerHeaderHelper.getLastMotionY() > mTouchSlop) {
                headerFold(headerMoveDuration(false, headerY, isFling, flingVelocityY));
            } else if (headerY > -mHeaderHeight / 2.0f) { // Expand
                headerExpand(headerMoveDuration(true, headerY, isFling, flingVelocityY));
            } else { // Fold
                headerFold(headerMoveDuration(false, headerY, isFling, flingVelocityY));
            }
        }
    }

    /**
     * Returns the animation length for the rest of the header's travel, capped at
     * DEFAULT_DURATION.
     */
    private long headerMoveDuration(boolean isExpand, float currentHeaderY, boolean isFling, float velocityY) {
        long defaultDuration = DEFAULT_DURATION;
        if (isFling) {
            // The remaining distance is the part still to reveal when expanding or the part still
            // to hide when folding, divided by the velocity in pixels per millisecond and
            // multiplied by DEFAULT_DAMPING. With a 300px header at -100, expanding at 2000px/s
            // gives 200 / 2 * 1.5 = 150ms, while folding gives 100 / 2 * 1.5 = 75ms.
            defaultDuration = (long) (((isExpand ? Math.abs(mHeaderHeight) - Math.abs(currentHeaderY) : Math.abs(currentHeaderY)) / (Math
                    .abs(velocityY) / 1000.0f)) * DEFAULT_DAMPING);
            // A slow fling yields a long duration, which is cut back to 300ms. A zero velocity
            // divides a positive float by zero, giving Infinity, which casts to Long.MAX_VALUE and
            // is likewise capped.
            if (defaultDuration > DEFAULT_DURATION) {
                defaultDuration = DEFAULT_DURATION;
            }
        }

        return defaultDuration;
    }

    /**
     * Slides the header fully up and the pager to the top, then tells the helper the header is
     * folded so its next touch decisions use that state.
     */
    private void headerFold(long duration) {
        ViewCompat.animate(mHeaderLayoutView).translationY(-mHeaderHeight).setDuration(duration).setInterpolator(mInterpolator).start();
        ViewCompat.animate(mViewPager).translationY(0).setDuration(duration).setInterpolator(mInterpolator).start();
        mViewPagerHeaderHelper.setHeaderExpand(false);
    }

    /**
     * Restores the header to translation 0 and the pager to mHeaderHeight below it, and records
     * the expanded state in the helper.
     */
    private void headerExpand(long duration) {
        ViewCompat.animate(mHeaderLayoutView).translationY(0).setDuration(duration).setInterpolator(mInterpolator).start();
        ViewCompat.animate(mViewPager).translationY(mHeaderHeight).setDuration(duration).setInterpolator(mInterpolator).start();
        mViewPagerHeaderHelper.setHeaderExpand(true);
    }

    /***********************
     * ScrollableFragmentListener
     *******************/
    @Override
    public void onFragmentAttached(ScrollableListener listener, int position) {
        // Fragments report their page position when attached. A later attach at the same position
        // replaces the earlier listener.
        mScrollableListenerArrays.put(position, listener);
    }

    @Override
    public void onFragmentDetached(ScrollableListener listener, int position) {
        // Removing by position drops whichever listener is currently held for that page.
        mScrollableListenerArrays.remove(position);
    }

    @Override
    public void hearShake() {
        // Shakes are forwarded to every registered fragment only while the shake-to-switch setting
        // is on; otherwise they are ignored.
        if (HKC.isShakeToSwitch()) {
            for (int i = 0; i < mScrollableListenerArrays.size(); i++) {
                if (mScrollableListenerArrays.valueAt(i) instanceof ScrollableListener) {
                    mScrollableListenerArrays.valueAt(i).hearShake();
                }
            }
        }
    }

    /**
     * The ad view is paused and resumed together with the activity.
     */
    @Override
    protected void onPause() {
        adView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        adView.resume();
        super.onResume();
    }

    /**
     * Stopping the detector releases its sensor listener. The null check covers the case where
     * onCreate did not reach the point of creating the detector.
     */
    @Override
    protected void onDestroy() {
        adView.destroy();
        if (mShakeDetector != null) {
            mShakeDetector.stop();
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        exit();
    }

    /**
     * Back and the left action bar icon both finish through here with RESULT_OK and the current
     * user object, so the caller receives the user as it stands, including any follow change.
     */
    public void exit() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("user", user);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Applies a new credit value only while this profile is the logged-in user's. The local user
     * is the stored current account, not the field, so the shown profile object keeps its old
     * credits while the saved account and the label are updated.
     */
    public void setCurrentUserCredits(String val) {
        if (user.getUid().equals(HKC.getCurrentUser().getUid()) && HKC.isLoggedIn()) {
            User user = HKC.getCurrentUser();
            user.setCredits(val);
            HKC.setCurrentUser(user);

            userScoreTextView.setText("積分: " + val);
        }
    }

    /**
     * Reacts only to EDIT_PROFILE returning result code 1. It reloads the stored current user and
     * redraws the avatar, while the text fields set in onCreate are left unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == EDIT_PROFILE && resultCode == 1) {
            user = HKC.getCurrentUser();
            ImageLoader.getInstance().displayImage(user.getPresentIconUrl(), avatarImageView, roundOptions);
        }
    }

    /**
     * Creates the profile tab pages by position. getCount limits visitors to the first two pages,
     * so pages 2 to 4 exist only on one's own profile.
     */
    private class ViewPagerAdapter extends FragmentStatePagerAdapter {

        String[] tabTitle = getResources().getStringArray(R.array.profile_tabs);

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;

            switch (position) {
                case 0:
                    fragment = ProfileMyTopicFragment.newInstance(user, position);
                    break;
                case 1:
                    fragment = ProfileMyCommentFragment.newInstance(user, position);
                    break;
                case 2:
                    // Unlike the first two tabs, this page is created with null instead of the
                    // shown user.
                    fragment = ProfileMyFavoriteFragment.newInstance(null, position);
                    break;
                case 3:
                    fragment = ProfileMyOtherFavoriteFragment.newInstance(position);
                    break;
                case 4:
                    fragment = ProfileFollowerFragment.newInstance(position);
                    break;
                // Positions without a matching tab get an empty Fragment.
                default:
                    fragment = new Fragment();
                    break;
            }

            return fragment;
        }

        /**
         * Own profile shows one page per entry in the profile_tabs array; anyone else's shows 2.
         */
        @Override
        public int getCount() {
            return (HKC.isLoggedIn() && user.getUid().equals(HKC.getCurrentUser().getUid())) ? tabTitle.length : 2;
        }

        /**
         * Titles come from the same array, so it must have at least as many entries as getCount
         * returns.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitle[position];
        }
    }
}

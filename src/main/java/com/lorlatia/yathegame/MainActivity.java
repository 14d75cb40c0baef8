/*
 * Runs the main screen of a two-option voting game: it fetches a question from the game API, lets
 * the user tap the top or bottom half to vote, submits the vote, shows the resulting shares and
 * prefetches the next question. One requestLock flag serialises the question, answer and like
 * requests, and hasAnswered, gotAnswer and nextQuestion drive the cycle NewGame, tap,
 * SubmitAnswer, EndGame with GetNext, then ShowNext into PopulateScreen. Account state sits in the
 * shared application object and the default SharedPreferences; UpdateUserInfo, CheckGoldVersion
 * and LogUserOut rebuild the drawer and ad visibility from it, and an "ads" broadcast carries ad
 * status to the activity's own receiver. Static receivers woken by AlarmManager post notifications
 * only while the IS_FOREGROUND flag kept by onStart and onStop is false.
 */
package com.lorlatia.yathegame;

import android.animation.ValueAnimator;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.lorlatia.methods.HttpPostRequest;
import com.lorlatia.methods.Methods;
import com.lorlatia.yathegame.Adapters.OptionsMenuAdapter;
import com.lorlatia.yathegame.Adapters.PanelAdapter;
import com.lorlatia.yathegame.Database.DataBaseHelper;
import com.lorlatia.yathegame.Dialogs.AdDialog;
import com.lorlatia.yathegame.Dialogs.AddQuestionDialog;
import com.lorlatia.yathegame.Dialogs.ConsentIconDialog;
import com.lorlatia.yathegame.Dialogs.ExpireDialog;
import com.lorlatia.yathegame.Dialogs.ExtendDialog;
import com.lorlatia.yathegame.Dialogs.HelpDialog;
import com.lorlatia.yathegame.Dialogs.PreExtendDialog;
import com.lorlatia.yathegame.Dialogs.PreRegisterDialog;
import com.lorlatia.yathegame.Dialogs.RegisterDialog;
import com.lorlatia.yathegame.Dialogs.ReportDialog;
import com.lorlatia.yathegame.Dialogs.TermsDialog;
import com.lorlatia.zt.recommendation.AppHomeFragment;
import com.lorlatia.zt.recommendation.AppListFragment;
import com.lorlatia.zt.recommendation.Recommend;
import com.spournasseh.calendartool.CalendarTool;
import com.squareup.picasso.Picasso;
import com.webmarketer.publisher.Advertise;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Counts back presses inside ExitApp's five-second window; 0 means no recent press, and 1
     * means the next press finishes the activity.
     */
    public int index = 0;
    /**
     * Depth of the fragment screens opened by OpenAppCategoryFragment and OpenAppListFragment;
     * each increments it before GoToFragment, popping decrements it, and OpenHomeFragment resets
     * it to 0. GoBack and onBackPressed pop only while it is above 1.
     */
    public int backStackIndex = 0;
    /**
     * Read by onBackPressed: while true, Back from any visible fragment goes straight to
     * OpenHomeFragment instead of popping. OpenHomeFragment is the only method here that assigns
     * it, and it assigns true.
     */
    public boolean fromHome = true;
    public boolean mainPagesVisible = true;
    Methods methods = new Methods();
    /**
     * Static, so every instance shares it: onStart increments it, onStop decrements it without
     * going below zero, and the moves from 0 to 1 and from 1 to 0 mark the app coming to and
     * leaving the foreground.
     */
    private static int sessionDepth = 0;
    /**
     * Request code passed to startActivityForResult for LoginActivity and matched again in
     * onActivityResult.
     */
    private static int LOGIN_CODE = 77;
    /**
     * Set by UpdateUserInfo right before it calls CheckGoldVersion, so the onStart that follows
     * onCreate does not run the same check a second time; LogUserOut and the last onStop clear it,
     * so the next foregrounding checks again.
     */
    public boolean alreadyChecked = false;
    /**
     * False while no instance is started; every HTTP callback tests it and drops the response, so
     * views are not updated in the background. A response that arrives then is discarded, not
     * queued for later.
     */
    public boolean appActive = true;
    /**
     * Lets NetworkReceiver ignore the first CONNECTED event it receives; every later CONNECTED
     * event, including ones after onResume registers the receiver again, triggers CheckGoldVersion
     * for a signed-in user.
     */
    public boolean firstNetwork = true;
    /**
     * Set by OpenEmailValidationDialog; while true, LoginRequest shows neither the validation nor
     * the welcome dialog.
     */
    public boolean shownEmailDialog = false;
    /**
     * Makes OpenExpireDialog show at most once per activity instance, even though CheckGoldVersion
     * can run many times.
     */
    public boolean shownExpireDialog = false;
    private Classes classes = new Classes();
    public int lastPage = 0;
    /**
     * Drawer entries for a signed-out user. The third argument is the action id MainMenuClick
     * switches on: 0 opens login, 1 starts the add-question flow, 6 the paid ad-free flow, 10
     * sharing, 3 help and 13 the app categories screen.
     */
    public List<Classes.PanelItem> firstPanelItems = Arrays.asList(classes.new PanelItem("ورود به سیستم", R.string.loginIcon, 0),
            classes.new PanelItem("افزودن سوال", R.string.addIcon, 1),
            classes.new PanelItem("حذف تبلیغات", R.string.starIcon, 6),
            classes.new PanelItem("معرفی به دوستان", R.string.shareIcon, 10),
            classes.new PanelItem("راهنما", R.string.helpDarkIcon, 3),
            classes.new PanelItem("معرفی سایر نرم افزارها", R.string.appsIcon, 13));
    /**
     * Drawer entries for a signed-in user without ad-free status: the login entry is gone and id 8
     * is added at the end, which asks for confirmation before LogUserOut.
     */
    public List<Classes.PanelItem> mainPanelItems = Arrays.asList(classes.new PanelItem("افزودن سوال", R.string.addIcon, 1),
            classes.new PanelItem("حذف تبلیغات", R.string.starIcon, 6),
            classes.new PanelItem("معرفی به دوستان", R.string.shareIcon, 10),
            classes.new PanelItem("راهنما", R.string.helpDarkIcon, 3),
            classes.new PanelItem("معرفی سایر نرم افزارها", R.string.appsIcon, 13),
            classes.new PanelItem("خروج از سیستم", R.string.ejectIcon, 8));
    /**
     * Used when CheckGoldVersion reports ads "0". It keeps the same ids as mainPanelItems, so its
     * extension entry still goes through id 6 in MainMenuClick, not id 7.
     */
    public List<Classes.PanelItem> proPanelItems = Arrays.asList(classes.new PanelItem("افزودن سوال", R.string.addIcon, 1),
            classes.new PanelItem("تمدید زمان حذف آگهی", R.string.starIcon, 6),
            classes.new PanelItem("معرفی به دوستان", R.string.shareIcon, 10),
            classes.new PanelItem("راهنما", R.string.helpDarkIcon, 3),
            classes.new PanelItem("معرفی سایر نرم افزارها", R.string.appsIcon, 13),
            classes.new PanelItem("خروج از سیستم", R.string.ejectIcon, 8));
    public ProgressDialog loader;
    TextView menuBtn, refreshBtn, topQuestion, bottomQuestion, topShareQuestion, bottomShareQuestion, topShareSelect, bottomShareSelect,
            topSharePercentText, bottomSharePercentText, topSelect, bottomSelect, topPercentText, bottomPercentText, topSum, bottomSum,
            topSumDesc, bottomSumDesc, moreBtn,menuIcon, loadingHolder;
    RelativeLayout topHolder, bottomHolder, middleHolder;
    ImageView orHolder, likeBtn;
    LinearLayout nextBtn, topStatHolder, bottomStatHolder, actionHolder, shareLayout;
    Advertise adHolder;
    /**
     * screenWidth is the slide distance that moves stat panels fully left and select markers fully
     * right; topPercent and bottomPercent hold the last answer's rounded-down shares;
     * questionCount counts shown questions and drives the API act and the periodic prompts;
     * currentChoice is 1 for top and 2 for bottom.
     */
    int screenWidth = 0, topPercent = 0, bottomPercent = 0, questionCount = 0, currentChoice = 0;
    /**
     * currentQuestion is the one on screen; nextQuestion is the one GetNext prefetches after an
     * answer, and PopulateScreen consumes it and sets it back to null.
     */
    public Classes.Question currentQuestion = null, nextQuestion = null;
    /**
     * hasAnswered blocks a second vote and turns a half tap into a request for the next question;
     * requestLock is held while a question, answer or like request is in flight and turns further
     * such calls into no-ops; gotAnswer becomes true 500 ms after EndGame so the tap that voted
     * cannot also advance; firstFetch is set once a first question arrives.
     */
    boolean hasAnswered = false, requestLock = false, gotAnswer = false, firstFetch = false;
    /**
     * Overflow entries before voting: id 2 opens the report dialog and id 1 shares a screenshot of
     * the question alone.
     */
    public List<Classes.OptionItem> menuList = Arrays.asList(classes.new OptionItem("گزارش این سوال", 2),
            classes.new OptionItem("اشتراک سوال با دوستان", 1));
    /**
     * After a successful vote the overflow also offers id 3, which shares the screenshot with both
     * percentages and the chosen side's marker visible.
     */
    public List<Classes.OptionItem> menuSubmitList = Arrays.asList(classes.new OptionItem("گزارش این سوال", 2),
            classes.new OptionItem("اشتراک سوال با دوستان", 1), classes.new OptionItem("اشتراک نتیجه با دوستان", 3));
    /**
     * The list the overflow popup shows. It is always replaced by a new copy of menuList or
     * menuSubmitList rather than changed in place, so those two source lists stay intact.
     */
    public List<Classes.OptionItem> finalMenuList = new ArrayList<>(menuList);
    // Left Panel
    public DrawerLayout mDrawerLayout;
    public RecyclerView mDrawerList;
    public LinearLayout mDrawerHolder,fragmentOverlay,profileLoggedInHolder;
    public PanelAdapter adapter;
    /**
     * Application-wide state shared with dialogs and fragments: the user token ud, which is an
     * empty string when signed out, the stored user row, and the cached report reasons.
     */
    public ApplicationData applicationData = null;
    /**
     * Registered in onResume and unregistered in onPause, so connectivity events are handled only
     * while the activity is resumed.
     */
    NetworkReceiver receiver;
    public ImageView profileImage;
    public TextView profileEmail, profileUsername, profileValidated;
    /**
     * Mirrors the last ad state received on the "ads" broadcast, so broadcastReceiver initialises
     * the ad view only when it switches from hidden to shown.
     */
    boolean showAd = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before setContentView so the inflated layout picks up AppTheme.
        setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_main);

        adHolder = (Advertise)findViewById(R.id.adHolder);
        menuBtn = (TextView) findViewById(R.id.menuBtn);
        menuIcon = (TextView) findViewById(R.id.menuIcon);
        moreBtn = (TextView) findViewById(R.id.moreBtn);
        refreshBtn = (TextView) findViewById(R.id.refreshBtn);
        topQuestion = (TextView) findViewById(R.id.topQuestion);
        bottomQuestion = (TextView) findViewById(R.id.bottomQuestion);
        topShareQuestion = (TextView) findViewById(R.id.topShareQuestion);
        bottomShareQuestion = (TextView) findViewById(R.id.bottomShareQuestion);
        topShareSelect = (TextView) findViewById(R.id.topShareSelect);
        bottomShareSelect = (TextView) findViewById(R.id.bottomShareSelect);
        topSharePercentText = (TextView) findViewById(R.id.topSharePercent);
        bottomSharePercentText = (TextView) findViewById(R.id.bottomSharePercent);
        shareLayout = (LinearLayout) findViewById(R.id.shareLayout);
        topSelect = (TextView) findViewById(R.id.topSelect);
        bottomSelect = (TextView) findViewById(R.id.bottomSelect);
        topPercentText = (TextView) findViewById(R.id.topPercent);
        bottomPercentText = (TextView) findViewById(R.id.bottomPercent);
        topStatHolder = (LinearLayout) findViewById(R.id.topStatHolder);
        bottomStatHolder = (LinearLayout) findViewById(R.id.bottomStatHolder);
        topSum = (TextView) findViewById(R.id.topSum);
        bottomSum = (TextView) findViewById(R.id.bottomSum);
        topSumDesc = (TextView) findViewById(R.id.topSumDesc);
        bottomSumDesc = (TextView) findViewById(R.id.bottomSumDesc);
        likeBtn = (ImageView) findViewById(R.id.likeBtn);
        nextBtn = (LinearLayout) findViewById(R.id.nextBtn);
        actionHolder = (LinearLayout) findViewById(R.id.actionHolder);
        topHolder = (RelativeLayout) findViewById(R.id.topHolder);
        bottomHolder = (RelativeLayout) findViewById(R.id.bottomHolder);
        orHolder = (ImageView) findViewById(R.id.orHolder);
        loadingHolder = (TextView)findViewById(R.id.loadingHolder);
        middleHolder = (RelativeLayout)findViewById(R.id.middleHolder);

        // The spinner and the retry button start hidden; AnimateOr and the failure paths of the
        // network calls reveal them when needed.
        loadingHolder.setVisibility(View.GONE);
        refreshBtn.setVisibility(View.GONE);

        // Left Panel
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerHolder = (LinearLayout) findViewById(R.id.leftPanel);
        mDrawerList = (RecyclerView) findViewById(R.id.leftPanelList);
        fragmentOverlay = (LinearLayout) findViewById(R.id.fragmentOverlay);
        profileLoggedInHolder = (LinearLayout) findViewById(R.id.leftPanelLoggedin);
        profileImage = (ImageView) findViewById(R.id.leftPanelPicture);
        profileEmail = (TextView) findViewById(R.id.leftPanelEmail);
        profileUsername = (TextView) findViewById(R.id.leftPanelName);
        profileValidated = (TextView) findViewById(R.id.leftPanelNotValid);

        // No fragment screen is open at start. GoToFragment makes the container visible and
        // OpenHomeFragment hides it again, and onBackPressed uses that visibility to choose
        // between exiting and going home.
        fragmentOverlay.setVisibility(View.GONE);
        findViewById(R.id.fragmentContainer).setVisibility(View.GONE);

        // App Catgories
        applicationData = (ApplicationData) getApplication();
        // The recommendation helper gets the app token before its two asynchronous calls: the date
        // check toggles the dot on the menu button, and the fetched categories are kept so
        // OpenAppCategoryFragment can hand them to its fragment later.
        recommend.SetAppToken(getString(R.string.app_id));
        recommend.CheckDate(this, new Recommend.CheckDateListener() {
            @Override
            public void onResult(boolean show) {
                showDot = show;
                if (showDot) menuIcon.setVisibility(View.VISIBLE);
                else menuIcon.setVisibility(View.GONE);
            }
        });
        // If the categories screen is opened before this callback runs, the fragment receives the
        // initial empty list and category 0.
        recommend.FetchApps(this, new Recommend.FetchAppResult() {
            @Override
            public void onResult(int cat, List<Recommend.AppCategory> list) {
                myCategory = cat;
                appCategories = list;
            }
        });

        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(this);
        mDrawerList.setLayoutManager(mLinearLayoutManager);
        // The drawer starts with the signed-out list; UpdateUserInfo, CheckGoldVersion and
        // LogUserOut later swap in a whole new adapter instead of changing this one's data.
        adapter = new PanelAdapter(this, firstPanelItems, new PanelAdapter.OnPanelClickListener() {
            @Override
            public void onItemClick(int id) {
                mDrawerLayout.closeDrawer(mDrawerHolder);
                MainMenuClick(id);
            }
        });
        mDrawerList.setAdapter(adapter);

        receiver = new NetworkReceiver();
        // This receiver lives from onCreate to onDestroy, unlike the network receiver that follows
        // onResume and onPause; CheckGoldVersion and CheckGoldVersionForDialog send the broadcast
        // it listens for.
        registerReceiver(broadcastReceiver, new IntentFilter("ads"));

        menuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDrawerLayout.isDrawerOpen(mDrawerHolder))
                    mDrawerLayout.closeDrawer(mDrawerHolder);
                else
                    mDrawerLayout.openDrawer(mDrawerHolder);
            }
        });

        moreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup and adapter are built on every tap, so the menu always reflects the
                // current finalMenuList. The full-screen overlay is shown behind the popup and
                // dismisses it when tapped.
                final ListPopupWindow popupWindow = new ListPopupWindow(MainActivity.this);
                OptionsMenuAdapter adapter = new OptionsMenuAdapter(MainActivity.this, finalMenuList);
                popupWindow.setAnchorView(moreBtn);
                popupWindow.setAdapter(adapter);
                popupWindow.setWidth(methods.DPtoPX(200));

                popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Sharing the question: the percentages and selection markers on the
                        // separate share layout are hidden first, so the captured bitmap shows
                        // only the two options.
                        if (finalMenuList.get(position).getID() == 1) {
                            topSharePercentText.setVisibility(View.GONE);
                            bottomSharePercentText.setVisibility(View.GONE);
                            topShareSelect.setVisibility(View.GONE);
                            bottomShareSelect.setVisibility(View.GONE);
                            Bitmap screenBitmap = methods.getScreenShot(shareLayout);
                            methods.shareImage(screenBitmap, MainActivity.this);
                        }
                        if (finalMenuList.get(position).getID() == 2) {
                            OpenReportDialog();
                        }
                        // Sharing the result: percentages are shown and only the chosen side's
                        // marker is made visible (currentChoice 1 top, 2 bottom); with any other
                        // value the markers keep whatever visibility they had.
                        if (finalMenuList.get(position).getID() == 3) {
                            topSharePercentText.setVisibility(View.VISIBLE);
                            bottomSharePercentText.setVisibility(View.VISIBLE);
                            if (currentChoice == 1) {
                                topShareSelect.setVisibility(View.VISIBLE);
                                bottomShareSelect.setVisibility(View.GONE);
                            } else if (currentChoice == 2) {
                                topShareSelect.setVisibility(View.GONE);
                                bottomShareSelect.setVisibility(View.VISIBLE);
                            }
                            Bitmap screenBitmap = methods.getScreenShot(shareLayout);
                            methods.shareImage(screenBitmap, MainActivity.this);
                        }
                        // The overlay is hidden here as well, because picking an item closes the
                        // popup without going through the overlay's own click listener.
                        popupWindow.dismiss();
                        fragmentOverlay.setVisibility(View.GONE);
                    }
                });
                popupWindow.show();
                fragmentOverlay.setVisibility(View.VISIBLE);
                fragmentOverlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupWindow.dismiss();
                        fragmentOverlay.setVisibility(View.GONE);
                    }
                });
            }
        });

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Width in pixels; SetupGame and PopulateScreen move panels by this amount so they end up
        // fully off screen.
        screenWidth = displayMetrics.widthPixels;

        // Before voting, a tap on the top half picks choice 1: its marker slides in, the bottom
        // half dims and the vote is submitted. requestLock is checked before hasAnswered is set,
        // so a tap during another request is ignored and can be repeated. If the submit fails,
        // hasAnswered stays true and gotAnswer stays false, so later taps do nothing and only the
        // refresh button retries. After a vote, a tap advances only once EndGame has set
        // gotAnswer.
        topHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasAnswered) {
                    if (requestLock) return;
                    hasAnswered = true;
                    topSelect.animate().translationX(0).setDuration(400);
                    AnimateBottomBackground(true);
                    SubmitAnswer(currentQuestion.getId(), 1, new ResultListener() {
                        @Override
                        public void onResult(boolean okay) {
                            if (okay) EndGame();
                        }
                    });
                } else {
                    if (gotAnswer) ShowNext();
                }
            }
        });

        // Mirror of the top handler for choice 2: the bottom marker slides in and the top half is
        // dimmed.
        bottomHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasAnswered) {
                    if (requestLock) return;
                    hasAnswered = true;
                    bottomSelect.animate().translationX(0).setDuration(400);
                    AnimateTopBackground(true);
                    SubmitAnswer(currentQuestion.getId(), 2, new ResultListener() {
                        @Override
                        public void onResult(boolean okay) {
                            if (okay) EndGame();
                        }
                    });
                } else {
                    if (gotAnswer) ShowNext();
                }
            }
        });

        // Signed-out users (empty ud) get a login prompt instead. Otherwise the current like state
        // picks the action, 0 sends "like" and 1 sends "dislike", and the stored state and icon
        // flip only after the server confirms; a failed reply shows the error toast. While
        // requestLock is held, LikeQuestion drops the call and neither the icon nor a toast
        // changes.
        likeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (applicationData.ud.equals("")) {
                    ConsentIconDialog consentIconDialog = ConsentIconDialog.newInstance(getString(R.string.login_prompt_title), getString(R.string.login_like),
                            getString(R.string.login), getString(R.string.cancel), getString(R.string.loginIcon), R.drawable.blue_circle, R.drawable.blue_btn);
                    consentIconDialog.SetListener(new ConsentIconDialog.OnSetClickListener() {
                        @Override
                        public void onAccept() {
                            OpenLoginActivity();
                        }

                        @Override
                        public void onReject() {
                        }
                    });
                    consentIconDialog.show(getSupportFragmentManager(), "consentIconDialog");
                } else {
                    if (currentQuestion.getLike() == 0) {
                        LikeQuestion(currentQuestion.getId(), "like", new ResultListener() {
                            @Override
                            public void onResult(boolean okay) {
                                if (okay) {
                                    currentQuestion.setLike(1);
                                    likeBtn.setImageResource(R.drawable.ic_thumb_up_white_24dp);
                                } else {
                                    Toast.makeText(MainActivity.this, R.string.error, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    } else {
                        LikeQuestion(currentQuestion.getId(), "dislike", new ResultListener() {
                            @Override
                            public void onResult(boolean okay) {
                                if (okay) {
                                    currentQuestion.setLike(0);
                                    likeBtn.setImageResource(R.drawable.outline_thumb_up_alt_white_24);
                                } else {
                                    Toast.makeText(MainActivity.this, R.string.error, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                }
            }
        });

        // Unlike the half taps, this button calls ShowNext directly with no gotAnswer or
        // hasAnswered check.
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowNext();
            }
        });

        middleHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenHelpDialog();
            }
        });

        // Start Notification Service
        StartNotificationService();
        // Both alarms are cancelled and set again on every creation, so each keeps a single
        // schedule. The calls that follow load the stored user, which also opens the home state
        // and starts the first question through SetupGame, and prefetch report reasons with no
        // callback.
        StartCheckService();
        // Update User Info
        UpdateUserInfo();
        // Get Report Reasons
        GetReportReason(null);

        // FIRST_LAUNCH defaults to true, so on a fresh install the flag is written false and the
        // help dialog is posted 500 ms later instead of being shown from inside onCreate.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean("FIRST_LAUNCH", true)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("FIRST_LAUNCH", false);
            editor.apply();
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    OpenHelpDialog();
                }
            }, 500);
        }
    }

    /**
     * Applies the ad status sent by CheckGoldVersion: "1" shows the ad view, initialising it only
     * when it had been hidden, and any other value hides it. The noadsexpire extra is sent too but
     * not read here.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            String value = intent.getStringExtra("ads");
            if (value.equals("1")) {
                if (!showAd) {
                    adHolder.initialize(MainActivity.this, "YOUR_AD_APP_ID");
                    adHolder.setVisibility(View.VISIBLE);
                }
                showAd = true;
            } else {
                showAd = false;
                adHolder.setVisibility(View.GONE);
            }
        }
    };

    // Get next question from api
    public void GetQuestion(final QuestionListener listener) {
        // Every third fetch counting from zero (questionCount 0, 3, 6 and so on) sends act=call;
        // all others send act=read. When requestLock is already held the call does nothing and the
        // listener is never invoked.
        String act = "read";
        if (questionCount % 3 == 0) act = "call";
        // Find device id
        if (!requestLock) {
            requestLock = true;
            // The ANDROID_ID and the user token ud identify the caller in every game API request;
            // ud is sent empty for a signed-out user.
            final String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            HttpPostRequest postRequest = new HttpPostRequest(null, new HttpPostRequest.TaskListener() {
                @Override
                public void onFinished(String result) {
                    // The lock is released before the appActive check, so a reply that arrives in
                    // the background still frees the next request.
                    requestLock = false;
                    if (appActive) {

                        // An empty reply is passed on as null, the same as a parse failure; every
                        // caller answers null by stopping the spinner and showing the retry
                        // button.
                        if (!result.equals("")){
                            try {
                                JSONObject mainObject = new JSONObject(result);

                                if (mainObject.getString("status").equals("ok")) {
                                    JSONObject item = mainObject.getJSONObject("question");
                                    Classes.GameUser user = null;
                                    // The user object is optional; without it the question is
                                    // built with a null GameUser.
                                    if (item.has("user")) {
                                        JSONObject userObject = item.getJSONObject("user");
                                        user = classes.new GameUser(userObject.getString("token"),
                                                userObject.getString("name"));
                                    }
                                    Classes.Question question = classes.new Question(item.getInt("id"),
                                            item.getString("choice1"), item.getString("choice2"),
                                            item.getInt("like"), item.getInt("likes"), user);
                                    listener.onResult(question);
                                    // On success the retry button left over from an earlier
                                    // failure is hidden and its spin stopped.
                                    refreshBtn.setVisibility(View.GONE);
                                    AnimateLoading(false);
                                } else {
                                    // A status other than ok is recorded in END_STATUS; the daily
                                    // CheckReceiver polls only while it is set and clears it when
                                    // it posts a notification.
                                    PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putBoolean("END_STATUS", true).apply();
                                    listener.onResult(null);
                                    AnimateLoading(false);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                listener.onResult(null);
                            }
                        } else {
                            listener.onResult(null);
                        }
                    }
                }
            });
            postRequest.execute(getString(R.string.domain) + "app_upload/applications/games/controls/yathegame/api/",
                    "deviceid=" + deviceId + "&ud=" + applicationData.ud + "&act=" + act);
        }
    }

    // Submit answer to api
    public void SubmitAnswer(final int id, final int choice, final ResultListener listener) {
        // Submits choice 1 (top) or 2 (bottom) for the question id. The centre badge spins while
        // waiting and becomes a chart icon when the reply comes. On success both percentage texts,
        // their share copies and the scaled totals are filled in, the overflow switches to
        // menuSubmitList and the listener gets true; every failure reports false and shows a
        // refresh button that resends the same vote. When requestLock is held the call is dropped
        // silently.
        if (!requestLock) {
            requestLock = true;
            AnimateOr(true, true);
            // Find device id
            final String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            HttpPostRequest postRequest = new HttpPostRequest(null, new HttpPostRequest.TaskListener() {
                @Override
                public void onFinished(String result) {
                    // The lock is cleared before the listener runs, which lets EndGame's GetNext
                    // start the prefetch from inside the success callback.
                    requestLock = false;
                    if (appActive) {
                        // Whatever the outcome, the spinner stops and the chart icon stays in the
                        // centre in place of the 'or' image.
                        AnimateOr(false, true);
                        boolean status = false;
                        if (!result.equals("")) {
                            try {
                                JSONObject mainObject = new JSONObject(result);

                                if (mainObject.getString("status").equals("ok")) {
                                    JSONObject item = mainObject.getJSONObject("question");
                                    // One vote is added to each side, so sum is at least 2 and the
                                    // division can never be by zero. Example: counts 30 and 10
                                    // become 31 and 11, sum 42, giving 3100 / 42 = 73 and 1100 /
                                    // 42 = 26 with integer division; the two shares can add up to
                                    // less than 100.
                                    int sum1 = item.getInt("sum1") + 1;
                                    int sum2 = item.getInt("sum2") + 1;
                                    int sum = sum1 + sum2;
                                    topPercent = sum1 * 100 / sum;
                                    bottomPercent = sum2 * 100 / sum;

                                    // The displayed totals are the percentages scaled to sum +
                                    // 2000, not the raw counts. With the numbers above: 73 × 2042
                                    // / 100 = 1490 and 26 × 2042 / 100 = 530.
                                    sum1 = topPercent * (sum + 2000) / 100;
                                    sum2 = bottomPercent * (sum + 2000) / 100;
                                    // Kept so the overflow's share-result entry knows which side's
                                    // marker to show.
                                    currentChoice = choice;
                                    finalMenuList = new ArrayList<>(menuSubmitList);

                                    topPercentText.setText(methods.ReplaceNumber(topPercent + "٪"));
                                    bottomPercentText.setText(methods.ReplaceNumber(bottomPercent + "٪"));
                                    topSharePercentText.setText(methods.ReplaceNumber(topPercent + "٪"));
                                    bottomSharePercentText.setText(methods.ReplaceNumber(bottomPercent + "٪"));
                                    // Totals get US digit grouping, so 1490 becomes 1,490, before
                                    // passing through ReplaceNumber.
                                    topSum.setText(methods.ReplaceNumber(NumberFormat.getNumberInstance(Locale.US).format(sum1)));
                                    bottomSum.setText(methods.ReplaceNumber(NumberFormat.getNumberInstance(Locale.US).format(sum2)));
                                    // The label under each total follows the user's pick: the
                                    // chosen side reads agree and the other disagree.
                                    if (choice == 1) {
                                        topSumDesc.setText(getString(R.string.agree));
                                        bottomSumDesc.setText(getString(R.string.disagree));
                                    } else {
                                        topSumDesc.setText(getString(R.string.disagree));
                                        bottomSumDesc.setText(getString(R.string.agree));
                                    }
                                    status = true;
                                    // For the half taps this listener is EndGame, so the stat
                                    // panels start sliding in before the retry button is hidden.
                                    listener.onResult(status);
                                    refreshBtn.setVisibility(View.GONE);
                                    AnimateLoading(false);
                                } else {
                                    listener.onResult(status);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                listener.onResult(status);
                            }
                        } else {
                            listener.onResult(status);
                        }
                        // The failure path covers a non-ok status, a JSON error and an empty
                        // reply. The retry button's listener is replaced on each failure, so it
                        // always repeats the most recent failed operation; meanwhile hasAnswered
                        // stays true and the halves ignore taps.
                        if (!status) {
                            AnimateLoading(false);
                            refreshBtn.setVisibility(View.VISIBLE);
                            refreshBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AnimateLoading(true);
                                    SubmitAnswer(id, choice, listener);
                                }
                            });
                        }
                    }
                }
            });
            postRequest.execute(getString(R.string.domain) + "app_upload/applications/games/controls/yathegame/api/",
                    "deviceid=" + deviceId + "&ud=" + applicationData.ud + "&act=submit&id=" + id + "&choice=" + choice);
        }
    }

    // Like or dislike a question
    public void LikeQuestion(final int id, final String act, final ResultListener listener) {
        // Sends act=like or act=dislike. Success requires the status to echo the act as "liked" or
        // "disliked"; any other status, a JSON error or an empty reply reports false. It shares
        // requestLock with the question and answer calls, so a like tapped during a fetch is
        // dropped without a callback.
        if (!requestLock) {
            requestLock = true;
            // Find device id
            final String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            HttpPostRequest postRequest = new HttpPostRequest(null, new HttpPostRequest.TaskListener() {
                @Override
                public void onFinished(String result) {
                    // Released first, as in the other calls, so a reply received in the background
                    // still frees the lock.
                    requestLock = false;
                    if (appActive) {

                        if (!result.equals("")){
                            try {
                                JSONObject mainObject = new JSONObject(result);

                                if (act.equals("like")) {
                                    if (mainObject.getString("status").equals("liked")) {
                                        listener.onResult(true);
                                    } else {
                                        listener.onResult(false);
                                    }
                                } else {
                                    if (mainObject.getString("status").equals("disliked")) {
                                        listener.onResult(true);
                                    } else {
                                        listener.onResult(false);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                listener.onResult(false);
                            }
                        } else {
                            listener.onResult(false);
                        }
                    }
                }
            });
            postRequest.execute(getString(R.string.domain) + "app_upload/applications/games/controls/yathegame/api/",
                    "deviceid=" + deviceId + "&ud=" + applicationData.ud + "&act=" + act + "&id=" + id);
        }
    }

    /**
     * Puts the board into its unanswered layout without animation: action row transparent, stat
     * panels one screen width to the left, select markers one width to the right, texts cleared;
     * NewGame then loads the first question. PopulateScreen animates back to the same positions
     * for every later question.
     */
    public void SetupGame() {
        // Setup Views
        actionHolder.setAlpha(0f);
        topStatHolder.setTranslationX(-screenWidth);
        bottomStatHolder.setTranslationX(-screenWidth);
        topSelect.setTranslationX(screenWidth);
        bottomSelect.setTranslationX(screenWidth);

        topQuestion.setText("");
        bottomQuestion.setText("");

        topPercentText.setText("");
        bottomPercentText.setText("");

        topSum.setText("");
        bottomSum.setText("");

        NewGame();
    }

    /**
     * Loads a question onto an empty board. hasAnswered is set true first so the halves ignore
     * taps until a question arrives, then cleared. On null it stops the spinner and offers a
     * refresh button that repeats NewGame. Unlike PopulateScreen it does not reset gotAnswer or
     * nextQuestion and does not trigger the periodic prompts or ads.
     */
    public void NewGame() {
        hasAnswered = true;
        AnimateOr(true, false);
        GetQuestion(new QuestionListener() {
            @Override
            public void onResult(Classes.Question question) {
                AnimateOr(false, false);
                if (question != null) {
                    finalMenuList = new ArrayList<>(menuList);
                    firstFetch = true;
                    hasAnswered = false;
                    // The count rises only when a question actually arrives, so a failed fetch
                    // does not shift the act=call rhythm in GetQuestion.
                    questionCount++;
                    currentQuestion = question;
                    topQuestion.setText(question.getChoice1());
                    bottomQuestion.setText(question.getChoice2());
                    topShareQuestion.setText(question.getChoice1());
                    bottomShareQuestion.setText(question.getChoice2());
                    if (question.getLike() == 1) {
                        likeBtn.setImageResource(R.drawable.ic_thumb_up_white_24dp);
                    } else {
                        likeBtn.setImageResource(R.drawable.outline_thumb_up_alt_white_24);
                    }
                } else {
                    AnimateLoading(false);
                    refreshBtn.setVisibility(View.VISIBLE);
                    refreshBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AnimateLoading(true);
                            NewGame();
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs after a successful SubmitAnswer: both stat panels slide in, the action row fades in
     * after a 100 ms delay, advancing is enabled half a second later and the next question is
     * prefetched.
     */
    public void EndGame() {
        // Show stat
        topStatHolder.animate().translationX(0).setDuration(400);
        bottomStatHolder.animate().translationX(0).setDuration(400);
        actionHolder.animate().alpha(1f).setDuration(400).setStartDelay(100);
        // Prevent next question press
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                gotAnswer = true;
            }
        },500);
        GetNext();
    }

    /**
     * Prefetches into nextQuestion. On failure the results stay on screen and a refresh button
     * retries the prefetch; ShowNext can still fetch on its own because nextQuestion stays null.
     * If requestLock is held the fetch is dropped without a callback.
     */
    public void GetNext() {
        GetQuestion(new QuestionListener() {
            @Override
            public void onResult(Classes.Question question) {
                if (question != null) {
                    nextQuestion = question;
                } else {
                    AnimateLoading(false);
                    refreshBtn.setVisibility(View.VISIBLE);
                    refreshBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AnimateLoading(true);
                            GetNext();
                        }
                    });
                }
            }
        });
    }

    /**
     * Uses the prefetched question when there is one; otherwise it shows the spinner and fetches
     * directly, offering a refresh button that calls ShowNext again if that fetch fails.
     */
    public void ShowNext() {
        if (nextQuestion != null) {
            PopulateScreen(nextQuestion);
        } else {
            AnimateOr(true, false);
            GetQuestion(new QuestionListener() {
                @Override
                public void onResult(Classes.Question question) {
                    if (question != null) {
                        PopulateScreen(question);
                    } else {
                        AnimateLoading(false);
                        refreshBtn.setVisibility(View.VISIBLE);
                        refreshBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AnimateLoading(true);
                                ShowNext();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Animates the board back to its unanswered layout, fills in the given question and resets the
     * answer flags and nextQuestion. After the count rises it fires the periodic prompts: the stop
     * dialog on every 20th question, the login prompt for signed-out users on the 3rd and every
     * 22nd unless the stop dialog was just shown, and on every 5th a refresh of the ad view from
     * the stored setting.
     */
    public void PopulateScreen(Classes.Question question) {
        AnimateBottomBackground(false);
        AnimateTopBackground(false);
        topStatHolder.animate().translationX(-screenWidth).setDuration(400);
        bottomStatHolder.animate().translationX(-screenWidth).setDuration(400);
        actionHolder.animate().alpha(0f).setDuration(400);
        topSelect.animate().translationX(screenWidth).setDuration(400);
        bottomSelect.animate().translationX(screenWidth).setDuration(400);
        finalMenuList = new ArrayList<>(menuList);
        gotAnswer = false;
        hasAnswered = false;
        questionCount++;
        currentQuestion = question;
        nextQuestion = null;
        AnimateOr(false, false);
        topQuestion.setText(question.getChoice1());
        bottomQuestion.setText(question.getChoice2());
        topShareQuestion.setText(question.getChoice1());
        bottomShareQuestion.setText(question.getChoice2());
        if (question.getLike() == 1) {
            likeBtn.setImageResource(R.drawable.ic_thumb_up_white_24dp);
        } else {
            likeBtn.setImageResource(R.drawable.outline_thumb_up_alt_white_24);
        }
        // On 20 questions
        boolean shownDialog = false;
        // Example: question 220 is a multiple of both 20 and 22, so only the stop dialog appears
        // and shownDialog suppresses the login prompt.
        if (questionCount % 20 == 0) {
            shownDialog = true;
            OpenStopDialog();
        }
        // On 3,22,44,... questions
        if ((questionCount == 3 || questionCount % 22 == 0) && applicationData.user == null && !shownDialog) {
            // applicationData.user is null only when signed out, so signed-in users never see this
            // prompt.
            OpenLoginPromptDialog();
        }
        // Ad the 5*i
        if (questionCount % 5 == 0) {
            // The ads value is written by CheckGoldVersion and defaults to "1", so before any
            // check the ad is shown and initialised.
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            String ads = settings.getString("ads", "1");
            if (ads.equals("1")) {
                adHolder.setVisibility(View.VISIBLE);
                adHolder.initialize(this, "YOUR_AD_APP_ID");
            } else {
                adHolder.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The centre badge has two views, the 'or' image and a text icon. Starting hides the image and
     * spins the text as a loading icon; stopping with turnChart leaves the text visible as a chart
     * icon for the answered state, and stopping without it brings the image back.
     */
    public void AnimateOr(boolean start, boolean turnChart) {
        if (start) {
            loadingHolder.setText(getString(R.string.loadingIcon));
            loadingHolder.setVisibility(View.VISIBLE);
            orHolder.setVisibility(View.GONE);
            loadingHolder.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate_animation));
        } else {
            loadingHolder.clearAnimation();
            if (turnChart) {
                loadingHolder.setText(getString(R.string.chartIcon));
            } else {
                loadingHolder.setVisibility(View.GONE);
                orHolder.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Blends the top half's background over 300 ms: dim goes from topColor to topDarkerColor and
     * undim the other way. Each frame looks both colours up again and sets their blend at the
     * animated fraction, which runs from 0 to 1.
     */
    public void AnimateTopBackground(boolean dim) {
        // Smoothly animate Views details
        if (dim) {
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);
            valueAnimator.setDuration(300);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float fractionAnim = (float) valueAnimator.getAnimatedValue();
                    topHolder.setBackgroundColor(ColorUtils.blendARGB(ContextCompat.getColor(MainActivity.this,R.color.topColor), ContextCompat.getColor(MainActivity.this,R.color.topDarkerColor), fractionAnim));
                }
            });
            valueAnimator.start();
        } else {
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);
            valueAnimator.setDuration(300);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float fractionAnim = (float) valueAnimator.getAnimatedValue();
                    topHolder.setBackgroundColor(ColorUtils.blendARGB(ContextCompat.getColor(MainActivity.this,R.color.topDarkerColor), ContextCompat.getColor(MainActivity.this,R.color.topColor), fractionAnim));
                }
            });
            valueAnimator.start();
        }
    }

    /**
     * Same blend for the bottom half with bottomColor and bottomDarkerColor. A half is dimmed when
     * the other half is voted for, and PopulateScreen undims both halves for the next question.
     */
    public void AnimateBottomBackground(boolean dim) {
        if (dim) {
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);
            valueAnimator.setDuration(300);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float fractionAnim = (float) valueAnimator.getAnimatedValue();
                    bottomHolder.setBackgroundColor(ColorUtils.blendARGB(ContextCompat.getColor(MainActivity.this,R.color.bottomColor), ContextCompat.getColor(MainActivity.this,R.color.bottomDarkerColor), fractionAnim));
                }
            });
            valueAnimator.start();
        } else {
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);
            valueAnimator.setDuration(300);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float fractionAnim = (float) valueAnimator.getAnimatedValue();
                    bottomHolder.setBackgroundColor(ColorUtils.blendARGB(ContextCompat.getColor(MainActivity.this,R.color.bottomDarkerColor), ContextCompat.getColor(MainActivity.this,R.color.bottomColor), fractionAnim));
                }
            });
            valueAnimator.start();
        }
    }

    // Dialogs
    public void OpenLoginPromptDialog() {
        // Login prompt with a skip option; accepting opens LoginActivity and skipping does
        // nothing. Shown by PopulateScreen and half a second after LogUserOut.
        ConsentIconDialog consentIconDialog = ConsentIconDialog.newInstance(getString(R.string.login_prompt_title), getString(R.string.login_prompt_desc),
                getString(R.string.login), getString(R.string.skip), getString(R.string.loginIcon), R.drawable.green_circle, R.drawable.green_btn);
        consentIconDialog.SetListener(new ConsentIconDialog.OnSetClickListener() {
            @Override
            public void onAccept() {
                OpenLoginActivity();
            }

            @Override
            public void onReject() {
            }
        });
        consentIconDialog.show(getSupportFragmentManager(), "consentIconDialog");
    }

    /**
     * Shown every 20 questions. Accepting finishes the activity; rejecting opens a full-screen
     * AdDialog whose accept callback does nothing here.
     */
    public void OpenStopDialog() {
        ConsentIconDialog consentIconDialog = ConsentIconDialog.newInstance(getString(R.string.stop_title), getString(R.string.stop_desc),
                getString(R.string.stop_accept), getString(R.string.stop_reject), getString(R.string.stopIcon), R.drawable.yellow_circle, R.drawable.yellow_btn);
        consentIconDialog.SetListener(new ConsentIconDialog.OnSetClickListener() {
            @Override
            public void onAccept() {
                finish();
            }

            @Override
            public void onReject() {
                AdDialog adDialog = AdDialog.newInstance();
                adDialog.setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                adDialog.SetListener(new AdDialog.OnSetClickListener() {
                    @Override
                    public void onAccept() {

                    }
                });
                adDialog.show(getSupportFragmentManager(), "adDialog");
            }
        });
        consentIconDialog.show(getSupportFragmentManager(), "consentIconDialog");
    }

    /**
     * Posts the two option texts, URL-encoded, with act=add; only status "add" reports true, and
     * the listener runs only while the app is active. It does not check requestLock before
     * sending.
     */
    public void AddQuestionRequest(final String choice1, final String choice2, final ResultListener listener) {
        // Find device id
        final String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        HttpPostRequest postRequest = new HttpPostRequest(null, new HttpPostRequest.TaskListener() {
            @Override
            public void onFinished(String result) {
                if (appActive) {
                    requestLock = false;

                    if (!result.equals("")){
                        try {
                            JSONObject mainObject = new JSONObject(result);

                            if (mainObject.getString("status").equals("add")) {
                                listener.onResult(true);
                            } else {
                                listener.onResult(false);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.onResult(false);
                        }
                    } else {
                        listener.onResult(false);
                    }
                }
            }
        });
        postRequest.execute(getString(R.string.domain) + "app_upload/applications/games/controls/yathegame/api/",
                "deviceid=" + deviceId + "&ud=" + applicationData.ud + "&act=add&choice1=" + Uri.encode(choice1) + "&choice2=" + Uri.encode(choice2));
    }

    /**
     * Posts a report with the chosen reason id, the question id and a URL-encoded description. The
     * listener gets true whenever the request finishes while the app is active; the reply itself
     * is not read.
     */
    public void Report(int id, int choice, String desc, final ResultListener listener) {
        HttpPostRequest postRequest = new HttpPostRequest(null, new HttpPostRequest.TaskListener() {
            @Override
            public void onFinished(String result) {
                if (appActive) {
                    listener.onResult(true);
                }
            }
        });
        postRequest.execute(getString(R.string.domain) + "app_upload/applications/reports/console/action.aspx?lang=fa",
                "act=addreport&callfrom=app&appname=games&reportname=yathegame-questions&ud=" + applicationData.ud + "&choiceid=" + choice + "&appparameter=" + id + "&choicedesc=" + Uri.encode(desc));
    }

    /**
     * Loads the report reasons into applicationData.reportReasons, clearing the old list before
     * filling it. When showtype is 0 a placeholder with id 0 and the choose text goes first. The
     * listener may be null, as in onCreate; a JSON error reports false, and if it comes after the
     * clear the list is left empty or partly filled.
     */
    public void GetReportReason(final ResultListener listener) {
        HttpPostRequest postRequest = new HttpPostRequest(null, new HttpPostRequest.TaskListener() {
            @Override
            public void onFinished(String result) {
                if (appActive) {
                    if (!result.equals("")) {
                        try {
                            JSONObject data = new JSONObject(result);
                            JSONArray urls = data.getJSONArray("options");
                            applicationData.reportShowType = Integer.parseInt(data.getString("showtype"));
                            applicationData.reportReasons.clear();
                            if (applicationData.reportShowType == 0)
                                applicationData.reportReasons.add(classes.new ReportReason(0, getString(R.string.choose)));
                            for (int i = 0; i < urls.length(); i++) {
                                JSONObject url = urls.getJSONObject(i);
                                if (url != null) {
                                    applicationData.reportReasons.add(classes.new ReportReason(Integer.parseInt(url.getString("choiceid")), url.getString("choicetext")));
                                }
                            }
                            if (listener != null) listener.onResult(true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (listener != null) listener.onResult(false);
                        }
                    } else {
                        if (listener != null) listener.onResult(false);
                    }
                }
            }
        });
        postRequest.execute(getString(R.string.domain) + "app_upload/applications/reports/api/json/report.aspx?lang=fa",
                "appname=games&reportname=yathegame-questions");
    }

    /**
     * Opens the report dialog for the current question when reasons are cached; otherwise it
     * fetches them and calls itself again once they load. If that fetch fails, nothing is shown.
     */
    public void OpenReportDialog() {
        if (applicationData.reportReasons.size() > 0) {
            ReportDialog reportDialog = ReportDialog.newInstance(currentQuestion.getId());
            reportDialog.show(getSupportFragmentManager(), "reportDialog");
        } else {
            GetReportReason(new ResultListener() {
                @Override
                public void onResult(boolean okay) {
                    if (okay) {
                        OpenReportDialog();
                    }
                }
            });
        }
    }

    /**
     * Spins or stops the refresh button only; callers set its visibility themselves.
     */
    public void AnimateLoading(boolean start) {
        if (start) {
            refreshBtn.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate_animation));
        } else {
            refreshBtn.clearAnimation();
        }
    }

    // Recommendations
    /////////////////////////////////////////////////////////////////////////////////////////////////
    AppHomeFragment appHomeFragment;
    AppListFragment appListFragment;
    /**
     * These fields are filled by the asynchronous calls in onCreate and read when the categories
     * screen opens.
     */
    Recommend recommend = new Recommend();
    public boolean showDot = false;
    List<Recommend.AppCategory> appCategories = new ArrayList<>();
    int myCategory = 0;

    /**
     * Pushes the recommendation home screen. GoToFragment runs its transaction at once, so
     * findFragmentByTag right after it finds the new fragment and can hand it the cached
     * categories, the dot state and its listeners. The date check is repeated to refresh the dot
     * and the drawer; Back from the fragment goes through GoBack, and picking a category opens the
     * list screen.
     */
    public void OpenAppCategoryFragment() {
        backStackIndex++;
        Bundle args = new Bundle();
        args.putString("token", getString(R.string.app_id));
        args.putBoolean("negate", false);
        args.putFloat("alpha", 1f);
        appHomeFragment = new AppHomeFragment();
        appHomeFragment.setArguments(args);
        GoToFragment("appHomeFragment", appHomeFragment);
        recommend.CheckDate(this, new Recommend.CheckDateListener() {
            @Override
            public void onResult(boolean show) {
                showDot = show;
                if (showDot) {
                    menuIcon.setVisibility(View.VISIBLE);
                    adapter.notifyDataSetChanged();
                } else {
                    menuIcon.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        AppHomeFragment fragment = (AppHomeFragment) getSupportFragmentManager().findFragmentByTag("appHomeFragment");
        if (fragment != null) {
            fragment.SetData(myCategory, appCategories, showDot);
            fragment.SetBackListener(new Recommend.BackListener() {
                @Override
                public void onBack() {
                    GoBack();
                }
            });
            fragment.SetClickListener(new Recommend.ListClickListener() {
                @Override
                public void onClick(int id, String name) {
                    OpenAppListFragment(id, name);
                }
            });
        }
    }

    /**
     * Pushes the app list for one category; the arguments carry its id and name, and Back is wired
     * to GoBack as for the home screen.
     */
    public void OpenAppListFragment(int category, String name) {
        backStackIndex++;
        Bundle args = new Bundle();
        args.putInt("category", category);
        args.putString("name", name);
        appListFragment = new AppListFragment();
        appListFragment.setArguments(args);
        GoToFragment("appListFragment", appListFragment);
        AppListFragment fragment = (AppListFragment) getSupportFragmentManager().findFragmentByTag("appListFragment");
        if (fragment != null) {
            fragment.SetBackListener(new Recommend.BackListener() {
                @Override
                public void onBack() {
                    GoBack();
                }
            });
        }
    }

    // User Functions
    /////////////////////////////////////////////////////////////////////////////////////////////////
    public void UpdateUserInfo() {
        // Reads the stored user from the local database and rebuilds the signed-in parts from it:
        // profile header, avatar, request token and drawer, plus a CheckGoldVersion call. The home
        // state and SetupGame run whether or not a user is stored, so every call restarts the game
        // with a new question; a database error skips all of it, including the game.
        try {
            DataBaseHelper DBHelper = new DataBaseHelper(this);
            DBHelper.opendatabase();
            applicationData.user = DBHelper.getUser();
            DBHelper.closeDatabase();
            if (applicationData.user != null) {
                profileLoggedInHolder.setVisibility(View.VISIBLE);
                profileUsername.setText(applicationData.user.getUserfullname());
                profileEmail.setText(applicationData.user.getUsermail());
                // Every later API call carries this token; LogUserOut sets it back to an empty
                // string.
                applicationData.ud = applicationData.user.getUsertoken();
                // An empty avatar name uses the bundled default image; otherwise Picasso loads it
                // from the usermedia path under the domain resource.
                if (!applicationData.user.getUseravatar().equals("")) {
                    Picasso.with(this).load(getString(R.string.domain) + "app_upload/uploads/usermedia/" + applicationData.user.getUseravatar()).into(profileImage);
                } else {
                    profileImage.setImageResource(R.drawable.defaultavatar);
                }
                profileValidated.setVisibility(View.GONE);
                adapter = new PanelAdapter(this, mainPanelItems, new PanelAdapter.OnPanelClickListener() {
                    @Override
                    public void onItemClick(int id) {
                        mDrawerLayout.closeDrawer(mDrawerHolder);
                        MainMenuClick(id);
                    }
                });
                mDrawerList.setAdapter(adapter);
                // Set before CheckGoldVersion so the onStart that follows onCreate does not send a
                // second check.
                alreadyChecked = true;
                CheckGoldVersion();

                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                // EMAIL_VALID defaults to "1", which is treated as validated; "4" is the value
                // treated as not validated. In that case the header turns grey and the stored
                // username and password are sent again so LoginRequest can refresh the status.
                String uvalid = settings.getString("EMAIL_VALID", "1");
                String username = settings.getString("USERNAME", "");
                String password = settings.getString("PASSWORD", "");

                if (uvalid.equals("4")) {
                    profileLoggedInHolder.setBackgroundColor(ContextCompat.getColor(this, R.color.grayText));
                    profileValidated.setText(getString(R.string.not_validated));
                    profileValidated.setVisibility(View.VISIBLE);
                    try {
                        LoginRequest(username, password);
                    } catch (ExecutionException | InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    profileLoggedInHolder.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryTheme));
                    profileValidated.setVisibility(View.GONE);
                }
            } else {
                profileLoggedInHolder.setVisibility(View.GONE);
            }
            // Runs even when no user is stored, so a signed-out start still gets the home state
            // and a first question.
            OpenHomeFragment();
            SetupGame();
        } catch (IOException | SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the account server about ad-free status for this device and user. The reply is Base64
     * text that decodes to UTF-8 JSON. Status logout signs the user out; any other status stores
     * ads, expiry, price, status and currency, updates the drawer and profile line and broadcasts
     * "ads" so broadcastReceiver shows or hides the ad view. An empty reply only reapplies the
     * home state.
     */
    public void CheckGoldVersion() {
        final String deviceId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        final String deviceName = Build.MODEL;
        final String deviceOs = Build.VERSION.RELEASE;
        HttpPostRequest postRequest = new HttpPostRequest(null, new HttpPostRequest.TaskListener() {
            @Override
            public void onFinished(String result) {
                if (appActive) {
                    if (!result.equals("")) {
                        try {
                            byte[] data = Base64.decode(result, Base64.DEFAULT);
                            String text = new String(data, "UTF-8");

                            JSONObject mainObject = new JSONObject(text);
                            String status = mainObject.getString("status");
                            // On logout the server is told one second later, and LogUserOut runs
                            // when that request finishes, whatever it returns.
                            if (status.equals("logout")) {
                                final Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        HttpPostRequest httpPostRequest = new HttpPostRequest(null, new HttpPostRequest.TaskListener() {
                                            @Override
                                            public void onFinished(String result) {
                                                if (appActive) {
                                                    LogUserOut();
                                                }
                                            }
                                        });
                                        httpPostRequest.execute(getString(R.string.register_domain) + "app_upload/applications/appintro/api/default.aspx",
                                                "act=logout&ud=" + applicationData.ud + "&token=" + getString(R.string.app_id) + "&id=" + deviceId + "&device=" + deviceName + "&os=android" + deviceOs);
                                    }
                                }, 1000);
                            } else {
                                // Later screens read these prefs: PopulateScreen and
                                // OpenHomeFragment use ads, and OpenPreRegisterDialog and
                                // OpenPreExtendDialog need a price other than "0".
                                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putString("ads", mainObject.getString("ads"));
                                editor.putString("noadsexpire", mainObject.getString("noadsexpire"));
                                editor.putString("price", mainObject.getString("price"));
                                editor.putString("status", mainObject.getString("status"));
                                editor.putString("currency", mainObject.getString("currency"));
                                editor.apply();

                                // ads "0" selects the pro drawer; the expiry string is parsed with
                                // pattern MM/dd/yyyy HH:mm:ss a and shown through CalendarTool's
                                // short date text.
                                if (mainObject.getString("ads").equals("0")) {
                                    adapter = new PanelAdapter(MainActivity.this, proPanelItems, new PanelAdapter.OnPanelClickListener() {
                                        @Override
                                        public void onItemClick(int id) {
                                            mDrawerLayout.closeDrawer(mDrawerHolder);
                                            MainMenuClick(id);
                                        }
                                    });
                                    mDrawerList.setAdapter(adapter);
                                    Date dateObject = methods.StringDateToDate(mainObject.getString("noadsexpire"), "MM/dd/yyyy HH:mm:ss a");
                                    final Calendar calendar = Calendar.getInstance();
                                    calendar.setTime(dateObject);
                                    CalendarTool nowTool = new CalendarTool();
                                    CalendarTool tool = new CalendarTool();
                                    // Calendar.MONTH is zero-based, hence the +1 when handing the
                                    // date to CalendarTool.
                                    tool.setGregorianDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
                                    profileValidated.setText(getString(R.string.extend_until, methods.ReplaceNumber(tool.getIranianStringShort())));
                                    profileValidated.setVisibility(View.VISIBLE);
                                    // days is CalendarTool's difference between the expiry date
                                    // and today; only values from 0 to 7 inclusive open the expiry
                                    // dialog, one second later, and OpenExpireDialog shows it at
                                    // most once.
                                    final int days = nowTool.dateDifferenceInDays(tool.getIranianDate(), nowTool.getIranianDate());
                                    if (days <= 7 && days >= 0) {
                                        final Handler handler = new Handler();
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                OpenExpireDialog(days);
                                            }
                                        }, 1000);
                                    }
                                } else {
                                    adapter = new PanelAdapter(MainActivity.this, mainPanelItems, new PanelAdapter.OnPanelClickListener() {
                                        @Override
                                        public void onItemClick(int id) {
                                            mDrawerLayout.closeDrawer(mDrawerHolder);
                                            MainMenuClick(id);
                                        }
                                    });
                                    mDrawerList.setAdapter(adapter);
                                    profileValidated.setVisibility(View.GONE);
                                }

                                // The prefs above keep the values for later reads, while this
                                // broadcast lets the receiver registered in onCreate update the ad
                                // view now.
                                Intent intent = new Intent("ads");
                                intent.putExtra("ads", mainObject.getString("ads"));
                                intent.putExtra("noadsexpire", mainObject.getString("noadsexpire"));
                                sendBroadcast(intent);
                            }
                        } catch (UnsupportedEncodingException | JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // With an empty reply, OpenHomeFragment reapplies the ad setting already
                        // stored in the prefs.
                        OpenHomeFragment();
                    }
                }
            }
        });
        postRequest.execute(getString(R.string.register_domain) + "app_upload/applications/appintro/api/default.aspx",
                "ud=" + applicationData.ud + "&token=" + getString(R.string.app_id) + "&id=" + deviceId + "&device=" + deviceName + "&os=android" + deviceOs);
    }

    // Log user out
    public void LogUserOut() {
        // The token and user are cleared first so any request sent from here on goes out without a
        // token. Then the signed-out drawer returns, the stored user is deleted, account and score
        // prefs are reset, UpdateUserInfo rebuilds the screen and restarts the game, and the login
        // prompt follows after 500 ms.
        applicationData.ud = "";
        applicationData.user = null;
        alreadyChecked = false;
        //User
        profileLoggedInHolder.setVisibility(View.GONE);
        adapter = new PanelAdapter(this, firstPanelItems, new PanelAdapter.OnPanelClickListener() {
            @Override
            public void onItemClick(int id) {
                mDrawerLayout.closeDrawer(mDrawerHolder);
                MainMenuClick(id);
            }
        });
        mDrawerList.setAdapter(adapter);
        try {
            DataBaseHelper DBHelper = new DataBaseHelper(this);
            DBHelper.deleteUser();
            DBHelper.closeDatabase();
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("USER_NAME", "");
            editor.putString("USER_TOKEN", "");
            editor.putInt("USER_IMAGE", 0);
            editor.putInt("AVATAR_COUNT", 0);
            editor.putInt("HIGH_SCORE", 0);
            editor.putInt("GAME_COUNT", 0);
            editor.putString("LAST_LEADER_TOKEN", "");
            editor.putInt("LAST_LEADER_SCORE", 0);
            editor.putString("LAST_NOTIF_TIME", "");
            editor.putString("LAST_FRIEND_TOKEN", "");
            editor.putInt("LAST_FRIEND_SCORE", 0);
            // ads goes back to "1" so ads appear again the next time the ad setting is applied.
            editor.putString("ads", "1");
            editor.putString("noadsexpire", "");
            editor.putString("price", "");
            editor.putString("status", "");
            editor.putString("currency", "");
            editor.apply();
            UpdateUserInfo();
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    OpenLoginPromptDialog();
                }
            }, 500);
        } catch (IOException | SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * One-button notice whose callbacks do nothing. Setting shownEmailDialog keeps LoginRequest
     * from showing a validation or welcome dialog on top of it.
     */
    public void OpenEmailValidationDialog() {
        shownEmailDialog = true;
        ConsentIconDialog consentIconDialog = ConsentIconDialog.newInstance(getString(R.string.validate_email), getString(R.string.validate_email_text),
                getString(R.string.continue_pay), "", getString(R.string.loginIcon), R.drawable.yellow_circle, R.drawable.yellow_btn);
        consentIconDialog.SetListener(new ConsentIconDialog.OnSetClickListener() {
            @Override
            public void onAccept() {
            }

            @Override
            public void onReject() {
            }
        });
        consentIconDialog.show(getSupportFragmentManager(), "consentIconDialog");
    }

    /**
     * Shown by LoginRequest after a sign-in whose EMAIL_VALID is not "4"; an empty second label is
     * passed and both callbacks do nothing.
     */
    public void OpenWelcomeDialog() {
        ConsentIconDialog consentIconDialog = ConsentIconDialog.newInstance(getString(R.string.welcome_title), getString(R.string.welcome_text),
                getString(R.string.continue_pay), "", getString(R.string.tickIcon), R.drawable.green_circle, R.drawable.green_btn);
        consentIconDialog.SetListener(new ConsentIconDialog.OnSetClickListener() {
            @Override
            public void onAccept() {
            }

            @Override
            public void onReject() {
            }
        });
        consentIconDialog.show(getSupportFragmentManager(), "consentIconDialog");
    }

    public void OpenRegisterDialog() {
        RegisterDialog registerDialog = RegisterDialog.newInstance();
        registerDialog.show(getSupportFragmentManager(), "registerDialog");
    }

    /**
     * Needs the price stored by CheckGoldVersion; when no price is stored the default "0" applies
     * and only an error toast is shown.
     */
    public void OpenPreRegisterDialog() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        String price = prefs.getString("price", "0");
        if (price.equals("0")) {
            Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
        } else {
            PreRegisterDialog preRegisterDialog = PreRegisterDialog.newInstance();
            preRegisterDialog.show(getSupportFragmentManager(), "preRegisterDialog");
        }
    }

    /**
     * Same price guard as OpenPreRegisterDialog; type is passed through to the dialog.
     */
    public void OpenPreExtendDialog(int type) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        String price = prefs.getString("price", "0");
        if (price.equals("0")) {
            Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
        } else {
            PreExtendDialog preExtendDialog = PreExtendDialog.newInstance(type);
            preExtendDialog.show(getSupportFragmentManager(), "preExtendDialog");
        }
    }

    public void OpenExtendDialog(int type) {
        ExtendDialog extendDialog = ExtendDialog.newInstance(type);
        extendDialog.show(getSupportFragmentManager(), "extendDialog");
    }

    /**
     * Shown to signed-out users who pick the purchase entry; accepting opens the login screen.
     */
    public void OpenLoginRegisterDialog() {
        ConsentIconDialog consentIconDialog = ConsentIconDialog.newInstance(getString(R.string.register_gold), getString(R.string.login_register_desc1), getString(R.string.login_register_desc2),
                getString(R.string.login), getString(R.string.cancel), getString(R.string.loginIcon), R.drawable.blue_circle, R.drawable.blue_btn);
        consentIconDialog.SetListener(new ConsentIconDialog.OnSetClickListener() {
            @Override
            public void onAccept() {
                OpenLoginActivity();
            }

            @Override
            public void onReject() {
            }
        });
        consentIconDialog.show(getSupportFragmentManager(), "consentIconDialog");
    }

    public void OpenExpireDialog(int days) {
        if (!shownExpireDialog) {
            shownExpireDialog = true;
            ExpireDialog expireDialog = ExpireDialog.newInstance(days);
            expireDialog.show(getSupportFragmentManager(), "expireDialog");
        }
    }

    /**
     * Same request and reply handling as CheckGoldVersion, without the expiry date or the
     * empty-reply fallback, then opens the purchase flow chosen by type: 0 shows the validation
     * notice when EMAIL_VALID is "4" and the pre-register dialog otherwise, and 1 opens the
     * pre-extend dialog with 0. MainMenuClick uses it behind the no-internet retry button, so the
     * price guard runs against freshly stored values.
     */
    public void CheckGoldVersionForDialog(final int type) {
        final String deviceId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        final String deviceName = Build.MODEL;
        final String deviceOs = Build.VERSION.RELEASE;
        HttpPostRequest postRequest = new HttpPostRequest(null, new HttpPostRequest.TaskListener() {
            @Override
            public void onFinished(String result) {
                if (appActive) {
                    if (!result.equals("")) {
                        try {
                            byte[] data = Base64.decode(result, Base64.DEFAULT);
                            String text = new String(data, "UTF-8");

                            JSONObject mainObject = new JSONObject(text);
                            String status = mainObject.getString("status");
                            if (status.equals("logout")) {
                                final Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        HttpPostRequest httpPostRequest = new HttpPostRequest(null, new HttpPostRequest.TaskListener() {
                                            @Override
                                            public void onFinished(String result) {
                                                if (appActive) {
                                                    LogUserOut();
                                                }
                                            }
                                        });
                                        httpPostRequest.execute(getString(R.string.register_domain) + "app_upload/applications/appintro/api/default.aspx",
                                                "act=logout&ud=" + applicationData.ud + "&token=" + getString(R.string.app_id) + "&id=" + deviceId + "&device=" + deviceName + "&os=android" + deviceOs);
                                    }
                                }, 1000);
                            } else {
                                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putString("ads", mainObject.getString("ads"));
                                editor.putString("noadsexpire", mainObject.getString("noadsexpire"));
                                editor.putString("price", mainObject.getString("price"));
                                editor.putString("status", mainObject.getString("status"));
                                editor.putString("currency", mainObject.getString("currency"));
                                editor.apply();

                                if (mainObject.getString("ads").equals("0")) {
                                    adapter = new PanelAdapter(MainActivity.this, proPanelItems, new PanelAdapter.OnPanelClickListener() {
                                        @Override
                                        public void onItemClick(int id) {
                                            mDrawerLayout.closeDrawer(mDrawerHolder);
                                            MainMenuClick(id);
                                        }
                                    });
                                    mDrawerList.setAdapter(adapter);
                                } else {
                                    adapter = new PanelAdapter(MainActivity.this, mainPanelItems, new PanelAdapter.OnPanelClickListener() {
                                        @Override
                                        public void onItemClick(int id) {
                                            mDrawerLayout.closeDrawer(mDrawerHolder);
                                            MainMenuClick(id);
                                        }
                                    });
                                    mDrawerList.setAdapter(adapter);
                                }

                                Intent intent = new Intent("ads");
                                intent.putExtra("ads", mainObject.getString("ads"));
                                intent.putExtra("noadsexpire", mainObject.getString("noadsexpire"));
                                sendBroadcast(intent);

                                if (type == 0) {
                                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                                    String uvalid = preferences.getString("EMAIL_VALID", "1");
                                    if (uvalid.equals("4")) {
                                        OpenEmailValidationDialog();
                                    } else {
                                        OpenPreRegisterDialog();
                                    }
                                } else if (type == 1) {
                                    OpenPreExtendDialog(0);
                                }
                            }
                        } catch (UnsupportedEncodingException | JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        postRequest.execute(getString(R.string.register_domain) + "app_upload/applications/appintro/api/default.aspx",
                "ud=" + applicationData.ud + "&token=" + getString(R.string.app_id) + "&id=" + deviceId + "&device=" + deviceName + "&os=android" + deviceOs);
    }

    // Login Request
    public boolean LoginRequest(final String username, final String password) throws ExecutionException, InterruptedException {
        // Sends the username and password URL-encoded to the login API and returns true at once,
        // before any reply; the result is applied only in the callback. A reply counts as a
        // sign-in when it is a non-empty JSON array whose first object has no status key; then
        // EMAIL_VALID and the credentials are stored, a dialog may be shown and the profile header
        // recoloured.
        HttpPostRequest postRequest = new HttpPostRequest(null, new HttpPostRequest.TaskListener() {
            @Override
            public void onFinished(String result) {
                if (appActive) {
                    try {
                        JSONArray data = new JSONArray(result);
                        if (data.length() != 0) {
                            JSONObject usr = data.getJSONObject(0);
                            if (!usr.has("status")) {
                                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putString("EMAIL_VALID", usr.getString("uvalid"));
                                editor.putString("USERNAME", username);
                                editor.putString("PASSWORD", password);
                                editor.apply();

                                // At most one of the two dialogs is shown, and neither once the
                                // validation notice has been shown in this activity.
                                if (!shownEmailDialog) {
                                    if (usr.getString("uvalid").equals("4")) {
                                        OpenEmailValidationDialog();
                                    } else {
                                        OpenWelcomeDialog();
                                    }
                                }

                                if (usr.getString("uvalid").equals("4")) {
                                    profileLoggedInHolder.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.grayText));
                                    profileValidated.setText(getString(R.string.not_validated));
                                } else {
                                    profileLoggedInHolder.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.colorPrimaryTheme));
                                    profileValidated.setVisibility(View.GONE);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // JSON errors, including a reply that is an object instead of an array,
                        // are only logged.
                        Log.e("JSON Parser", "Error parsing data " + e.toString());
                    }
                }
            }
        });
        postRequest.execute(getString(R.string.domain) + "app_upload/applications/users/api/json/login.aspx?lang=fa",
                "username=" + Uri.encode(username) + "&password=" + Uri.encode(password));
        return true;
    }

    // Background Work
    /////////////////////////////////////////////////////////////////////////////////////////////////
    public static class NotificationReceiver extends BroadcastReceiver {
        /**
         * Woken by the alarm from StartNotificationService. It posts the reminder only when
         * IS_FOREGROUND is false and at least three days have passed since LAST_NOTIF_TIME, which
         * is updated before posting and cleared by LogUserOut.
         */
        Methods methods = new Methods();
        @Override
        public void onReceive(Context context, Intent intent) {
            NotifyApp(context);
        }

        void NotifyApp(Context context) {
            // Starts true, so a device with no stored reminder time qualifies at once.
            boolean passedDays = true;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String lastDate = prefs.getString("LAST_NOTIF_TIME", "");

            if (!lastDate.equals("")) {
                Date dateObject = methods.StringDateToDate(lastDate, "MM/dd/yyyy HH:mm:ss a");
                Calendar cal = Calendar.getInstance();
                cal.setTime(dateObject);
                // The block lasts until the stored time plus three calendar days; until then cal
                // is after the current time and the reminder is skipped.
                cal.add(Calendar.DATE, 3);

                Calendar today = Calendar.getInstance();
                if (cal.getTime().after(today.getTime())) {
                    passedDays = false;
                }
            }

            // IS_FOREGROUND defaults to true, so nothing is posted until MainActivity has stopped
            // at least once and written false.
            if (!prefs.getBoolean("IS_FOREGROUND", true) && passedDays) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("LAST_NOTIF_TIME", methods.calendarToString(Calendar.getInstance(), "MM/dd/yyyy HH:mm:ss a"));
                editor.apply();

                // Notification channels exist from Android O on; creating a channel with an id
                // that already exists does not add a second one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Create channel to show notifications.
                    String channelId  = context.getString(R.string.default_notification_channel_id);
                    String channelName = context.getString(R.string.default_notification_channel_name);
                    NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                    notificationManager.createNotificationChannel(new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH));
                }

                RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
                // Title and text are drawn into bitmaps with a bundled font file and placed in
                // image views of the custom layout.
                contentView.setImageViewBitmap(R.id.notifTitle, methods.getFontBitmap(context, context.getString(R.string.notify_title), ContextCompat.getColor(context, R.color.darkText), 14,"iranyekanregular.ttf"));
                contentView.setImageViewBitmap(R.id.notifText, methods.getFontBitmap(context, context.getString(R.string.notify_desc), ContextCompat.getColor(context, R.color.grayText), 13,"iranyekanregular.ttf"));

                Intent notificationIntent = new Intent(context, MainActivity.class);
                // Tapping opens MainActivity; request code 0 with FLAG_UPDATE_CURRENT reuses a
                // single PendingIntent for it.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                Notification.Builder builder = new Notification.Builder(context);
                builder.setSmallIcon(R.drawable.icon);
                builder.setAutoCancel(true);
                builder.setContentIntent(pendingIntent);
                builder.setDefaults(Notification.DEFAULT_ALL);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    builder.setChannelId(context.getString(R.string.default_notification_channel_id));
                }

                // setContent is used below Android N and setCustomContentView from N on.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    // API 23 and below
                    builder.setContent(contentView);
                } else {
                    // API 24 and above
                    builder.setCustomContentView(contentView);
                }

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Both receivers post with the same id, so a new notification replaces an earlier
                // one from either receiver.
                notificationManager.notify(8008, builder.build());
            }
        }
    }

    /**
     * Replaces the daily alarm that wakes CheckReceiver: any existing PendingIntent for it is
     * cancelled, then a new one repeats every day starting at the current time, so the first check
     * runs right away.
     */
    public void StartCheckService() {
        try {
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            Intent i = new Intent(this, CheckReceiver.class);
            PendingIntent pi = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
            // Cancelling both the alarm and the PendingIntent removes the old schedule before the
            // new one is set; the catch covers a missing alarm service.
            alarmManager.cancel(pi);
            pi.cancel();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        Intent myIntent = new Intent(this, CheckReceiver.class);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, myIntent, 0);
        Calendar calendar = Calendar.getInstance();
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * Same replacement for NotificationReceiver, starting at 17:00:00 today and repeating every
     * three days. When 17:00 has already passed today the start time lies in the past, and
     * AlarmManager fires such an alarm immediately.
     */
    public void StartNotificationService() {
        try {
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            Intent i = new Intent(this, NotificationReceiver.class);
            PendingIntent pi = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(pi);
            pi.cancel();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        Intent myIntent = new Intent(this, NotificationReceiver.class);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, myIntent, 0);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 17);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 3, pendingIntent);
    }

    // ENTIRE APP FUNCTIONS
    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Navigation Menu
    public void MainMenuClick(int id) {
        // Dispatches drawer and dialog actions by id; the blocks are separate ifs, but each id
        // matches at most one. Ids 6 and 7 check connectivity first, and offline the retry button
        // of the no-internet dialog refreshes account data through CheckGoldVersionForDialog
        // before going on.
        if (id == 0) {
            OpenLoginActivity();
        }
        // Adding a question requires a token; signed-in users see the terms dialog, and accepting
        // the terms opens the add dialog.
        if (id == 1) {
            if (applicationData.ud.equals("")) {
                ConsentIconDialog consentIconDialog = ConsentIconDialog.newInstance(getString(R.string.login_prompt_title), getString(R.string.login_add),
                        getString(R.string.login), getString(R.string.cancel), getString(R.string.loginIcon), R.drawable.blue_circle, R.drawable.blue_btn);
                consentIconDialog.SetListener(new ConsentIconDialog.OnSetClickListener() {
                    @Override
                    public void onAccept() {
                        OpenLoginActivity();
                    }

                    @Override
                    public void onReject() {
                    }
                });
                consentIconDialog.show(getSupportFragmentManager(), "consentIconDialog");
            } else {
                OpenTermsDialog();
            }
        }
        if (id == 3) {
            OpenHelpDialog();
        }
        // Online, the purchase path reads the stored prefs directly: EMAIL_VALID "4" shows the
        // validation notice, otherwise the pre-register dialog opens, still subject to its price
        // guard.
        if (id == 6) {
            if (!methods.isInternetAvailable(this)) {
                ConsentIconDialog consentIconDialog = ConsentIconDialog.newInstance(getString(R.string.no_internet), getString(R.string.no_net_register),
                        getString(R.string.try_again), getString(R.string.cancel), getString(R.string.wifiIcon), R.drawable.blue_circle, R.drawable.blue_btn);
                consentIconDialog.SetListener(new ConsentIconDialog.OnSetClickListener() {
                    @Override
                    public void onAccept() {
                        if (applicationData.ud.equals("")) {
                            OpenLoginRegisterDialog();
                        } else {
                            CheckGoldVersionForDialog(0);
                        }
                    }

                    @Override
                    public void onReject() {
                    }
                });
                consentIconDialog.show(getSupportFragmentManager(), "consentIconDialog");
            } else {
                if (applicationData.ud.equals("")) {
                    OpenLoginRegisterDialog();
                } else {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    String uvalid = preferences.getString("EMAIL_VALID", "1");
                    if (uvalid.equals("4")) {
                        OpenEmailValidationDialog();
                    } else {
                        OpenPreRegisterDialog();
                    }
                }
            }
        }
        // Online, id 7 opens the pre-extend dialog without checking the token.
        if (id == 7) {
            if (!methods.isInternetAvailable(this)) {
                ConsentIconDialog consentIconDialog = ConsentIconDialog.newInstance(getString(R.string.no_internet), getString(R.string.no_net_extend),
                        getString(R.string.try_again), getString(R.string.cancel), getString(R.string.wifiIcon), R.drawable.blue_circle, R.drawable.blue_btn);
                consentIconDialog.SetListener(new ConsentIconDialog.OnSetClickListener() {
                    @Override
                    public void onAccept() {
                        if (applicationData.ud.equals("")) {
                            OpenLoginRegisterDialog();
                        } else {
                            CheckGoldVersionForDialog(1);
                        }
                    }

                    @Override
                    public void onReject() {
                    }
                });
                consentIconDialog.show(getSupportFragmentManager(), "consentIconDialog");
            } else {
                OpenPreExtendDialog(0);
            }
        }

        // Logout goes through a confirmation dialog; only accepting calls LogUserOut.
        if (id == 8) {
            ConsentIconDialog consentIconDialog = ConsentIconDialog.newInstance(getString(R.string.logout_title), getString(R.string.logout_msg),
                    getString(R.string.validate), getString(R.string.cancel), getString(R.string.ejectIcon), R.drawable.yellow_circle, R.drawable.yellow_btn);
            consentIconDialog.SetListener(new ConsentIconDialog.OnSetClickListener() {
                @Override
                public void onAccept() {
                    LogUserOut();
                }

                @Override
                public void onReject() {
                }
            });
            consentIconDialog.show(getSupportFragmentManager(), "consentIconDialog");
        }
        // Shows a toast, then shares a plain-text store link for the app through the system
        // chooser.
        if (id == 10) {
            Toast.makeText(this, R.string.share_friends, Toast.LENGTH_LONG).show();
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.lorlatia.yathegame");
            startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_using)));
        }
        if (id == 13) {
            OpenAppCategoryFragment();
        }
    }

    // Open Home Fragment And Close Others
    public void OpenHomeFragment() {
        // Returns to the game by hiding the fragment container; fragments stay where they are,
        // backStackIndex goes to 0, and the stored ads value decides whether the ad view is shown
        // and initialised again.
        lastPage = 0;
        mainPagesVisible = true;
        fromHome = true;
        findViewById(R.id.fragmentContainer).setVisibility(View.GONE);
        backStackIndex = 0;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String ads = settings.getString("ads", "1");
        if (ads.equals("1")) {
            adHolder.setVisibility(View.VISIBLE);
            adHolder.initialize(this, "YOUR_AD_APP_ID");
        } else {
            adHolder.setVisibility(View.GONE);
        }
    }

    // Help Dialog
    public void OpenHelpDialog() {
        // Full-screen style is set before show so the help dialog covers the game.
        HelpDialog helpDialog = HelpDialog.newInstance();
        helpDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.FullDialog);
        helpDialog.show(getSupportFragmentManager(), "helpDialog");
    }

    // Login Activity
    public void OpenLoginActivity() {
        // Online, starts LoginActivity for a result, and onActivityResult reloads the user when it
        // returns logged_in. Offline, the no-internet dialog's button calls this method again, so
        // it repeats until a connection is found or the dialog is left.
        if (methods.isInternetAvailable(this)) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivityForResult(intent, LOGIN_CODE);
        } else {
            ConsentIconDialog consentIconDialog = ConsentIconDialog.newInstance(getString(R.string.no_internet), getString(R.string.no_internet_desc),
                    getString(R.string.try_again), "", getString(R.string.wifiIcon), R.drawable.blue_circle, R.drawable.blue_btn);
            consentIconDialog.SetListener(new ConsentIconDialog.OnSetClickListener() {
                @Override
                public void onAccept() {
                    OpenLoginActivity();
                }

                @Override
                public void onReject() {
                }
            });
            consentIconDialog.show(getSupportFragmentManager(), "consentIconDialog");
        }
    }

    // Add Question Dialogs
    public void OpenAddDialog() {
        // When the add dialog reports success, a thank-you notice with do-nothing callbacks
        // follows.
        AddQuestionDialog addQuestionDialog = AddQuestionDialog.newInstance();
        addQuestionDialog.SetListener(new AddQuestionDialog.OnSetClickListener() {
            @Override
            public void onAccept() {
                ConsentIconDialog consentIconDialog = ConsentIconDialog.newInstance(getString(R.string.thank_title), getString(R.string.thank_desc),
                        getString(R.string.youre_welcome), "", getString(R.string.heartIcon), R.drawable.green_circle, R.drawable.green_btn);
                consentIconDialog.SetListener(new ConsentIconDialog.OnSetClickListener() {
                    @Override
                    public void onAccept() {
                    }

                    @Override
                    public void onReject() {
                    }
                });
                consentIconDialog.show(getSupportFragmentManager(), "consentIconDialog");
            }
        });
        addQuestionDialog.show(getSupportFragmentManager(), "addQuestionDialog");
    }

    public void OpenTermsDialog() {
        // The add dialog opens only after the terms are accepted.
        TermsDialog termsDialog = TermsDialog.newInstance();
        termsDialog.SetListener(new TermsDialog.OnSetClickListener() {
            @Override
            public void onAccept() {
                OpenAddDialog();
            }
        });
        termsDialog.show(getSupportFragmentManager(), "termsDialog");
    }

    // Go to pages
    /////////////////////////////////////////////////////////////////////////////////////////////////
    public void GoToFragment(String tag, Fragment newFragment) {
        // Shows a fragment in the container under tag. Empty container: replace and push a back
        // stack entry. Occupied container with a new tag: hide the current fragment and add the
        // new one on top, also on the back stack. Tag already present: "gameFragment" is reused
        // with the new arguments and no back stack entry, and any other tag is replaced by the new
        // instance. Every branch runs its transaction at once so callers can look the fragment up
        // right after.
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        Fragment previousFragment = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        if (previousFragment == null) {
            trans.replace(R.id.fragmentContainer, newFragment, tag);
            trans.addToBackStack(null);
            // commitAllowingStateLoss lets this run even after the activity's state was saved, at
            // the cost that the change can be lost if that state is restored.
            trans.commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
        } else {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
            if (fragment == null) {
                trans.hide(previousFragment);
                trans.add(R.id.fragmentContainer, newFragment, tag);
                trans.addToBackStack(null);
                trans.commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
            } else {
                if (tag.equals("gameFragment")) {
                    if (!previousFragment.getTag().equals(tag)) {
                        trans.hide(previousFragment);
                    }
                    // Detaching and attaching again rebuilds the fragment's view so it picks up
                    // the arguments copied in between.
                    trans.detach(fragment);
                    fragment.setArguments(newFragment.getArguments());
                    trans.attach(fragment);
                    if (fragment.isHidden()) {
                        trans.show(fragment);
                    }
                    trans.commitAllowingStateLoss();
                    getSupportFragmentManager().executePendingTransactions();
                } else {
                    trans.replace(R.id.fragmentContainer, newFragment, tag);
                    trans.addToBackStack(null);
                    trans.commitAllowingStateLoss();
                    getSupportFragmentManager().executePendingTransactions();
                }
            }
        }
        findViewById(R.id.fragmentContainer).setVisibility(View.VISIBLE);
    }

    // Exit Application
    public void ExitApp() {
        // The first press shows the exit toast and arms index for five seconds; a second press
        // within that time finishes the activity.
        if (index == 1) {
            finish();
        } else {
            index++;
            Toast.makeText(this, R.string.exit, Toast.LENGTH_LONG).show();
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    index = 0;
                }
            }, 5000);
        }
    }

    /**
     * Callback for GetQuestion and its callers; null means no question could be obtained.
     */
    public interface QuestionListener {
        void onResult(Classes.Question question);
    }

    /**
     * Boolean outcome callback shared by the submit, like, add, report and reason-loading
     * requests.
     */
    public interface ResultListener {
        void onResult(boolean okay);
    }

    // Handle Back Button
    @Override
    public void onBackPressed () {
        // With no fragment visible Back goes to ExitApp. With a fragment visible and fromHome set
        // it returns straight to the game. Otherwise a game fragment goes home, deeper stacks pop
        // one level and the last level goes home; an exception here is reported to Crashlytics
        // with its first stack line number instead of crashing.
        if (findViewById(R.id.fragmentContainer).getVisibility() == View.GONE) {
            ExitApp();
        } else if (fromHome) {
            OpenHomeFragment();
        } else {
            try {
                Fragment currentFragment = MainActivity.this.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
                if (currentFragment != null && currentFragment.getTag().equals("gameFragment")) {
                    OpenHomeFragment();
                } else if (backStackIndex > 1) {
                    backStackIndex--;
                    getSupportFragmentManager().popBackStack();
                } else {
                    OpenHomeFragment();
                }
            } catch (Exception e) {
                Crashlytics.logException(new RuntimeException(MainActivity.class + " PopBackStack " + e.toString() + " line " + e.getStackTrace()[0].getLineNumber()));
            }
        }
    }
    // Go Back In Fragments
    public void GoBack() {
        // Go back
        if (backStackIndex > 1) {
            // Called by the recommendation fragments' back listeners: pops while more than one
            // level is open, returns home from the last level and does nothing at 0.
            backStackIndex--;
            getSupportFragmentManager().popBackStack();
        } else if (backStackIndex == 1) {
            OpenHomeFragment();
        }
    }

    // Monitor App State
    // Distroy
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration of the "ads" receiver in onCreate.
        unregisterReceiver(broadcastReceiver);
    }

    // Pause
    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume.
        unregisterReceiver(receiver);
    }

    // Resume
    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(receiver, intentFilter);
    }

    // Start
    @Override
    protected void onStart() {
        super.onStart();
        // Only the first start of any instance from the background marks the app active, writes
        // IS_FOREGROUND true for the receivers and, for a signed-in user not just checked by
        // UpdateUserInfo, refreshes the account status.
        sessionDepth++;
        if (sessionDepth == 1) {
            appActive = true;
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("IS_FOREGROUND", true).apply();
            if (applicationData.user != null && !alreadyChecked) {
                CheckGoldVersion();
            }
        }
    }

    // Stop
    @Override
    protected void onStop() {
        super.onStop();
        // The counter never drops below 0; when it reaches 0 the app counts as in the background:
        // replies are dropped, the receivers may notify, and the next start checks the account
        // again.
        if(sessionDepth > 0)
            sessionDepth--;
        if(sessionDepth==0) {
            appActive = false;
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("IS_FOREGROUND", false).apply();
            alreadyChecked = false;
        }
    }

    // On Activity Result
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the login request returning logged_in true reloads the user, which also restarts
        // the game through SetupGame.
        if(requestCode == LOGIN_CODE && data != null && data.getBooleanExtra("logged_in",false)) {
            UpdateUserInfo();
        }
    }

    // Network Listener
    public class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each CONNECTED state after the first refreshes a signed-in user's account status;
            // other states and a missing NetworkInfo are ignored.
            if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                NetworkInfo info = intent
                        .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (info != null) {
                    if (info.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                        if (firstNetwork) {
                            firstNetwork = false;
                        } else {
                            if (applicationData.user != null)
                                CheckGoldVersion();
                        }
                    }
                }
            }
        }
    }

    // Periodically Check API
    ////////////////////////////////////////////////////////////////////////////////////////////
    public static class CheckReceiver extends BroadcastReceiver {
        /**
         * Woken daily by StartCheckService. It acts only while END_STATUS is true, which
         * GetQuestion sets when the last fetch found no question; it then reads the stored user's
         * token from the database, empty when signed out, and asks the game API for a question.
         */
        Methods methods = new Methods();
        @Override
        public void onReceive(Context context, Intent intent) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            boolean end = settings.getBoolean("END_STATUS", false);
            if (end) {
                try {
                    DataBaseHelper DBHelper = new DataBaseHelper(context);
                    DBHelper.opendatabase();
                    Classes.User user = DBHelper.getUser();
                    DBHelper.closeDatabase();
                    String ud = "";
                    if (user != null) ud = user.getUsertoken();
                    GetNextQuestion(context, ud);
                } catch (IOException | SQLiteException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Posts the new-questions notification only while the app is in the background, and clears
         * END_STATUS so polling stops. In the foreground nothing happens and END_STATUS stays set,
         * so the next daily alarm polls again.
         */
        void NotifyNew(Context context) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (!prefs.getBoolean("IS_FOREGROUND", true)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("END_STATUS", false);
                editor.apply();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Create channel to show notifications.
                    String channelId  = context.getString(R.string.default_notification_channel_id);
                    String channelName = context.getString(R.string.default_notification_channel_name);
                    NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                    notificationManager.createNotificationChannel(new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH));
                }

                RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
                contentView.setImageViewBitmap(R.id.notifTitle, methods.getFontBitmap(context, context.getString(R.string.new_title), ContextCompat.getColor(context, R.color.darkText), 14,"iranyekanregular.ttf"));
                contentView.setImageViewBitmap(R.id.notifText, methods.getFontBitmap(context, context.getString(R.string.new_desc), ContextCompat.getColor(context, R.color.grayText), 13,"iranyekanregular.ttf"));

                Intent notificationIntent = new Intent(context, MainActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                Notification.Builder builder = new Notification.Builder(context);
                builder.setSmallIcon(R.drawable.icon);
                builder.setAutoCancel(true);
                builder.setDefaults(Notification.DEFAULT_ALL);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    builder.setChannelId(context.getString(R.string.default_notification_channel_id));
                }

                builder.setContentIntent(pendingIntent);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    // API 23 and below
                    builder.setContent(contentView);
                } else {
                    // API 24 and above
                    builder.setCustomContentView(contentView);
                }

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(8008, builder.build());
            }
        }

        /**
         * Sends act=read with the device id and the token; only status ok leads to NotifyNew, and
         * empty or unparsable replies are ignored. Unlike the activity's requests it neither takes
         * requestLock nor checks appActive.
         */
        void GetNextQuestion(final Context context, String userToken) {
            // Find device id
            final String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            HttpPostRequest postRequest = new HttpPostRequest(null, new HttpPostRequest.TaskListener() {
                @Override
                public void onFinished(String result) {
                    if (!result.equals("")){
                        try {
                            JSONObject mainObject = new JSONObject(result);
                            if (mainObject.getString("status").equals("ok")) {
                                NotifyNew(context);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            postRequest.execute(context.getString(R.string.domain) + "app_upload/applications/games/controls/yathegame/api/",
                    "deviceid=" + deviceId + "&ud=" + userToken + "&act=read");
        }
    }
}

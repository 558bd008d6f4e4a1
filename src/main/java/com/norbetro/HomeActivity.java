/*
 * Runs the home screen. onCreate loads the saved game, wires the views and sound controls, builds
 * the list shown in the RecyclerViewPager and checks that enough card drawables exist. The list
 * mData mixes plain integer items with placeholder slots at the indexes stored in nativePositions.
 * CMS callbacks later swap those slots to native ad items or back, and the adapter is refreshed
 * each time. Background music lives in the shared UIAplication.mediaPlayer, which the lifecycle
 * methods, the music toggle and the ad takeover callbacks stop or recreate, gated by the
 * is_music_on preference and UIAplication.isPause. Daily reward ticks arrive through the
 * DRObserver callbacks, which switch between the countdown text and the collect button.
 */
package com.norbetro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drmanager.helpers.DRManager;
import com.drmanager.helpers.DRObserver;
import com.kovacnicaCmsLibrary.CMSFragmentActivity;
import com.kovacnicaCmsLibrary.CMSMain;
import com.kpn.KPNMain;
import com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager;
import com.norbetro.adapters.AdapterWithNative;
import com.norbetro.adapters.HomeAdapter;
import com.norbetro.customComponents.ShopDialog;
import com.norbetro.helpers.LoadingManager;
import com.norbetro.helpers.PreferencesManager;
import com.norbetro.helpers.RecycleViewController;
import com.norbetro.helpers.SoundManager;
import com.norbetro.models.Game;
import com.norbetro.models.Settings;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * Acts both as the CMS activity and as the daily reward observer, so ad callbacks and timer
 * callbacks both land on this screen.
 */
public class HomeActivity extends CMSFragmentActivity implements DRObserver {

    /**
     * Loaded from the assets font in init and held statically; it is null until init has run.
     */
    public static Typeface typeface;

    /**
     * Set to true in onCreate only when the isGrid string resource equals YES exactly.
     */
    public static boolean isGrid = false;

    /**
     * Created once in init; onStop dismisses it if it is still showing.
     */
    ShopDialog shopDialog;
    ImageView soundOnOff;
    ImageView musicOnOff;
    HomeAdapter adapter;

    /**
     * Assigned in init, which must run before onCreate builds the RecycleViewController and sets
     * the adapter on it.
     */
    RecyclerViewPager content;

    /**
     * Measured from the tmpImage view on the first window focus change; zero before that, because
     * views have no size until they are laid out.
     */
    public static int ITEM_WIDTH;
    public static int ITEM_HEIGHT;


    /**
     * Filled by setScale from the default display size in pixels.
     */
    public static int SCREEN_WIDTH;

    public static int SCREEN_HEIGHT;

    /**
     * Display density, raised by setScale on larger screens.
     */
    public static float scale;

    TextView chronometer;
    TextView numOfStarsTextView;
    TextView coinsTextView;
    TextView txtPrivacyPolicy;
    /**
     * Shown when the daily reward timer finishes and hidden on each tick.
     */
    ImageView collectReward;

    /**
     * Filled by listRaw with drawable ids; names holds the matching field names at the same
     * indexes.
     */
    public ArrayList<Integer> resources;
    public ArrayList<String> names;

    /**
     * Backing list for HomeAdapter: Integer items 0 to 6, plus placeholder or native ad items at
     * the nativePositions indexes when native ads are enabled.
     */
    ArrayList<Object> mData = new ArrayList<Object>();
    /**
     * Settings key whose value YES turns on the native ad slots.
     */
    private final static String nativeType = "nativesHome";
    /**
     * Final list indexes of the ad slots, appended by setData.
     */
    ArrayList<Integer> nativePositions = new ArrayList<>();


    /**
     * Only the header container uses this listener; tapping it opens the shop.
     */
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.headerContainer:
                    showShopDialog();
                    break;
            }
        }
    };

    /**
     * Limits the measuring in onWindowFocusChanged to the first focus event.
     */
    boolean firstInit = true;

    /**
     * Order matters here: setContentView comes before init and initSettings, which look views up,
     * and init assigns content before the pager controller and the adapter use it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getString(R.string.isGrid).equals("YES")){
            isGrid = true;
        }

        setContentView(R.layout.activity_home);
        LoadingManager.getInstance().onCreate(this, getString(R.string.cms_app_start));
        initImageLoader();

        // The reward interval in minutes is parsed from a string resource, so a non-numeric value
        // makes Integer.valueOf throw NumberFormatException.
        DRManager.getInstance().initDRManager(getApplicationContext(), -1,
                Integer.valueOf(getString(R.string.dailyRewardTimeInMinutes)),
                R.drawable.ic_launcher,
                getString(R.string.notification_title),
                getString(R.string.notification_message),
                getString(R.string.notification_message),
                R.raw.level_solved);

        // Loads the saved game state before the views are filled.
        getGameSettings();

        init();

        initSettings();

        setData();

        new RecycleViewController(content, HomeActivity.this);

        adapter = new HomeAdapter(this, R.layout.native_item_home, mData);
        content.setAdapter(adapter);

        // Calls init with 18 before preloading the five effects this screen plays for locked
        // levels, popups, clicks and coins.
        SoundManager.getInstance(getApplicationContext()).init(18);
        SoundManager.getInstance(getApplicationContext()).loadSounds(R.raw.level_locked, R.raw.popup_enter, R.raw.popup_exit ,R.raw.click,R.raw.adding_coins);

        // Seeds minutesCounter with the reward interval only when the key is absent, so an
        // existing stored value is kept.
        if (!PreferencesManager.getInstance(getApplicationContext()).isContain("minutesCounter")) {
            PreferencesManager.getInstance(getApplicationContext()).setIntValue("minutesCounter", Integer.valueOf(getString(R.string.dailyRewardTimeInMinutes)));
        }

        // Runs last, once the rest of the screen is set up.
        checkCardsNumberAndDisplayAlertIfNessesery();
    }

    /**
     * Music is stopped only while UIAplication.isPause is true, which onResume and
     * takeoverADdisplayedForActionID set.
     */
    public void onPause() {

        if (UIAplication.isPause)
            UIAplication.mediaPlayer.stop();
        super.onPause();
    }

    public void onResume() {

        // Passes this activity to the reward manager on every resume, paired with the onStop call.
        DRManager.getInstance().onResume(HomeActivity.this);

        UIAplication.isPause = true;
        // A new looping player is created only when none is playing and music is enabled,
        // releasing and replacing the shared instance.
        if (!UIAplication.mediaPlayer.isPlaying() && PreferencesManager.getInstance(getApplicationContext()).getBooleanValue("is_music_on", true)) {
            UIAplication.mediaPlayer.release();

            UIAplication.mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.bg_music);
            UIAplication.mediaPlayer.setLooping(true);
            UIAplication.mediaPlayer.setVolume(100, 100);
            UIAplication.mediaPlayer.start();
        }

        // Resets the adapter's singlePlayerOpen and openedMultiplayer flags and redraws the pager;
        // updateActivity and takeoverADhiddenForActionID repeat the same reset.
        if (adapter != null) {
            adapter.singlePlayerOpen = false;
            adapter.openedMultiplayer = false;
            adapter.notifyDataSetChanged();
            content.invalidate();
        }

        super.onResume();

    }

    @Override
    public void onBackPressed() {
        // Finishes right away when the CMS library shows no exit interstitial; otherwise
        // takeoverADhiddenForActionID finishes once the ad with the exit action id closes.
        if (!CMSMain.showExitInterstitialForActionID(this, getString(R.string.cms_app_exit))) {
            finish();
        }
    }

    @Override
    protected void onStop() {
        // Saves the game each time the screen stops, so progress is stored whenever the screen
        // leaves view.
        DRManager.getInstance().onStop(HomeActivity.this);
        Game.getInstance().saveGame(getApplicationContext());
        super.onStop();
        if (shopDialog.isShowing())
            shopDialog.dismiss();

        // Native slots go back to empty placeholders only when the activity stays alive and the
        // CMS library asks for it.
        if(!isFinishing() && CMSMain.shouldRemoveNativeAd()){
            removeNative();
        }
    }

    /**
     * With 7 items and step 3, adsNumber is 7 / 3 = 2, and positions 3 and 6 are recorded.
     * Inserting at 3 gives [0,1,2,E,3,4,5,6]; inserting at 6 then gives [0,1,2,E,3,4,E,5,6]. Each
     * stored index is therefore the placeholder's final index in the 9-item list. This holds only
     * because the inserts run in ascending order.
     */
    private void setData() {

        if (mData != null)
            mData.clear();

        for (int i = 0; i < 7; i++) {
            mData.add(i);
        }

            // Slots are created only when the Settings value is exactly YES; a null value leaves
            // the list at 7 plain items.
            if (Settings.getInstance(this).getValue(nativeType) != null && Settings.getInstance(this).getValue(nativeType).equals("YES")) {

            int step = 3;
            int adsNumber = mData.size() / step;

            for (int i = 1; i <= adsNumber; i++) {
                nativePositions.add(i * step);
            }
                for (int i = 0; i < nativePositions.size(); i++) {
                    mData.add(nativePositions.get(i), new AdapterWithNative.EmptyItem());
                }
        }
    }


    /**
     * Sets up the shared ImageLoader: disk caching, exact scaling, RGB_565 bitmaps at 2 bytes per
     * pixel instead of the 4 of ARGB_8888, a weak-reference memory cache and one cached size per
     * image.
     */
    public void initImageLoader() {
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(this).defaultDisplayImageOptions(defaultOptions)
                .memoryCache(new WeakMemoryCache()).denyCacheImageMultipleSizesInMemory();
        ImageLoaderConfiguration config = builder.build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Colors come from Settings as hex without the leading #. Color.parseColor throws
     * IllegalArgumentException on a value it cannot read, including a missing one, which becomes
     * the text #null.
     */
    public void initSettings() {

        TextView txtvw = (TextView) findViewById(R.id.chronometer);
        txtvw.setTextColor(Color.parseColor("#" + Settings.getInstance(getApplicationContext()).getValue("timeColor")));

        txtvw = (TextView) findViewById(R.id.coinsTextView);
        txtvw.setTextColor(Color.parseColor("#" + Settings.getInstance(getApplicationContext()).getValue("coinsColor")));

        txtvw = (TextView) findViewById(R.id.numOfStarsTextView);
        txtvw.setTextColor(Color.parseColor("#" + Settings.getInstance(getApplicationContext()).getValue("totalStarsColor")));

        //color of txtPrivacyPolicy is set in init method

    }

    /**
     * Looks up views and wires the header, music, sound and privacy policy controls; both toggle
     * icons start from the stored preferences, which default to on.
     */
    public void init() {
        typeface = Typeface.createFromAsset(getAssets(), "HelveticaRoundedLT-Bold.otf");


        soundOnOff = (ImageView) findViewById(R.id.soundOnOff);
        musicOnOff = (ImageView) findViewById(R.id.musicOnOff);

        collectReward = (ImageView) findViewById(R.id.collectReward);

        content = (RecyclerViewPager) findViewById(R.id.content);

        chronometer = (TextView) findViewById(R.id.chronometer);
        chronometer.setTypeface(typeface);

        numOfStarsTextView = (TextView) findViewById(R.id.numOfStarsTextView);
        coinsTextView = (TextView) findViewById(R.id.coinsTextView);

        // Stars and coins are read from preferences and shown as 0 when never stored.
        numOfStarsTextView.setText(String.valueOf(PreferencesManager.getInstance(getApplicationContext()).getIntValue("stars_earned", 0)));
        numOfStarsTextView.setTypeface(typeface);

        coinsTextView.setText(String.valueOf(PreferencesManager.getInstance(getApplicationContext()).getIntValue("coins_earned", 0)));
        coinsTextView.setTypeface(typeface);

        // System click sounds are turned off here and on both toggles, so only the SoundManager
        // effects are heard.
        findViewById(R.id.headerContainer).setSoundEffectsEnabled(false);
        findViewById(R.id.headerContainer).setOnClickListener(mOnClickListener);


        musicOnOff.setSoundEffectsEnabled(false);
        musicOnOff.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Turning music off stores false, swaps the icon and stops the shared player.
                // Turning it on recreates the player, because a stopped MediaPlayer cannot start
                // again without being prepared.
                if (PreferencesManager.getInstance(getApplicationContext()).getBooleanValue("is_music_on", true)) {

                    PreferencesManager.getInstance(getApplicationContext()).setBooleanValue("is_music_on", false);
                    musicOnOff.setImageResource(R.drawable.music_off_btn);
                    UIAplication.mediaPlayer.stop();
                } else {

                    PreferencesManager.getInstance(getApplicationContext()).setBooleanValue("is_music_on", true);
                    musicOnOff.setImageResource(R.drawable.music_on_btn);

                    if (!UIAplication.mediaPlayer.isPlaying()) {


                        // Releases the old player before creating a new looping one from bg_music.
                        UIAplication.mediaPlayer.release();
                        UIAplication.mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.bg_music);
                        UIAplication.mediaPlayer.setLooping(true);
                        UIAplication.mediaPlayer.setVolume(100, 100);
                        UIAplication.mediaPlayer.start();
                    }

                }
            }
        });


        soundOnOff.setSoundEffectsEnabled(false);
        soundOnOff.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (PreferencesManager.getInstance(getApplicationContext()).getBooleanValue("is_sound_on", true)) {

                    PreferencesManager.getInstance(getApplicationContext()).setBooleanValue("is_sound_on", false);
                    soundOnOff.setImageResource(R.drawable.sound_off_btn);
                    // Keeps SoundManager in step with the stored is_sound_on value.
                    SoundManager.getInstance(getApplicationContext()).setSoundState(false);

                } else {

                    PreferencesManager.getInstance(getApplicationContext()).setBooleanValue("is_sound_on", true);
                    soundOnOff.setImageResource(R.drawable.sound_on_btn);
                    SoundManager.getInstance(getApplicationContext()).setSoundState(true);

                }
            }
        });

        // Builds the drawable name, for example music_on_btn or music_off_btn, and resolves it by
        // name; getIdentifier returns 0 when no such drawable exists.
        boolean isMusicOn = PreferencesManager.getInstance(getApplicationContext()).getBooleanValue("is_music_on", true);
        musicOnOff.setImageResource(
                getResources().getIdentifier(
                        "music_" + (isMusicOn ? "on" : "off") + "_btn", "drawable",
                        getPackageName()));

        boolean isSoundOn = PreferencesManager.getInstance(getApplicationContext()).getBooleanValue("is_sound_on", true);
        soundOnOff.setImageResource(
                getResources().getIdentifier(
                        "sound_" + (isSoundOn ? "on" : "off") + "_btn", "drawable",
                        getPackageName()));

        // Applies the stored sound state at start, not only when the toggle is tapped.
        SoundManager.getInstance(getApplicationContext()).setSoundState(isSoundOn);


        shopDialog = new ShopDialog(HomeActivity.this);

        // Makes the shop dialog fill the whole screen without the status bar.
        shopDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);

        shopDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);


        // On dismiss the exit sound plays and the screen refreshes. Any exception there is
        // swallowed, so IS_DIALOG_UP is still reset and the shop can open again.
        shopDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    SoundManager.getInstance(getApplicationContext()).playSounds(R.raw.popup_exit);
                    updateActivity();
                } catch (Exception e) {
                }
                Game.IS_DIALOG_UP = false;
            }
        });


        //PRIVACY POLICY TEXT
        txtPrivacyPolicy = (TextView) findViewById(R.id.txtPrivacyPolicy);
        // ORs the underline flag into the existing paint flags, keeping the others.
        txtPrivacyPolicy.setPaintFlags(txtPrivacyPolicy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txtPrivacyPolicy.setTextColor(Color.parseColor("#" + Settings.getInstance(getApplicationContext()).getValue("privacyPolicyTextColorHome")));
        txtPrivacyPolicy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Opens the Settings URL in a browser only when it is non-null and non-empty; a
                // failure to start the intent, such as no app able to handle it, is ignored.
                String url = Settings.getInstance(getApplicationContext()).getValue("privacyPolicyUrl");

                if (url != null && url.length() > 0)
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(browserIntent);
                    } catch (Exception e) {

                    }

            }
        });

    }

    public void getGameSettings() {
        Game.getInstance().loadGame(getApplicationContext());
    }

    /**
     * screenInches is the pixel diagonal divided by densityDpi. At 1600 by 2560 and 320 dpi the
     * diagonal is about 3019 px, or about 9.4 inches, so scale becomes density 2.0 times 2 = 4.0.
     * At 1080 by 1920 and 480 dpi it is about 4.6 inches, so scale stays at density 3.0. Between 6
     * and 9 inches, density is multiplied by 1.5.
     */
    public void setScale() {

        DisplayMetrics dm = getResources().getDisplayMetrics();
        double screenInches = Math.sqrt(dm.widthPixels * dm.widthPixels + dm.heightPixels * dm.heightPixels) / dm.densityDpi;

        scale = dm.density;

        // larger screens get a bigger scale
        if (screenInches > 9)
            scale *= 2f;
        else if (screenInches > 6)
            scale = (float) (scale * 1.5);

        // SCREEN_WIDTH and SCREEN_HEIGHT come from Display.getSize, the app's window area in
        // pixels, which may exclude system bars.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        SCREEN_WIDTH = size.x;
        SCREEN_HEIGHT = size.y;
    }

    /**
     * Re-reads stars, coins and toggle states from preferences and resets the adapter; it runs
     * after the shop closes and when request code 1 returns.
     */
    public void updateActivity() {

        if (adapter != null) {
            adapter.singlePlayerOpen = false;
            adapter.openedMultiplayer = false;
            adapter.notifyDataSetChanged();
            content.invalidate();
        }

        numOfStarsTextView.setText(String.valueOf(PreferencesManager.getInstance(getApplicationContext()).getIntValue("stars_earned", 0)));
        coinsTextView.setText(String.valueOf(PreferencesManager.getInstance(getApplicationContext()).getIntValue("coins_earned", 0)));

        boolean isMusicOn = PreferencesManager.getInstance(getApplicationContext()).getBooleanValue("is_music_on", true);
        musicOnOff.setImageResource(
                getResources().getIdentifier(
                        "music_" + (isMusicOn ? "on" : "off") + "_btn", "drawable",
                        getPackageName()));

        boolean isSoundOn = PreferencesManager.getInstance(getApplicationContext()).getBooleanValue("is_sound_on", true);
        soundOnOff.setImageResource(
                getResources().getIdentifier(
                        "sound_" + (isSoundOn ? "on" : "off") + "_btn", "drawable",
                        getPackageName()));
    }

    /**
     * Game.IS_DIALOG_UP blocks a second open until the dismiss listener clears it.
     */
    public void showShopDialog() {
        if (!Game.IS_DIALOG_UP) {
            Game.IS_DIALOG_UP = true;
            shopDialog.show();
            SoundManager.getInstance(getApplicationContext()).playSounds(R.raw.popup_enter);
        }
    }

    /**
     * Uses the same rule as onPause: the player is stopped only when isPause is true.
     */
    public void musicOnPause() {
        if (UIAplication.isPause)
            UIAplication.mediaPlayer.stop();
    }

    /**
     * Formats a duration in milliseconds as a UTC time of day, so 3,723,000 ms gives 01:02:03.
     * Values of 24 hours or more wrap, so 25 hours shows 01:00:00.
     */
    public static String convert(long duration) {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
        df.setTimeZone(tz);
        return df.format(new Date(duration));
    }

    /**
     * Uses HH:mm from one hour (3,600,000 ms) upward and mm:ss below it. 90,000 ms gives 01:30 as
     * minutes and seconds, while 5,400,000 ms also gives 01:30, but as hours and minutes.
     */
    public static String convertMini(long duration) {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        SimpleDateFormat df;
        if (duration >= 3600000)
            df = new SimpleDateFormat("HH:mm");
        else
            df = new SimpleDateFormat("mm:ss");
        df.setTimeZone(tz);
        return df.format(new Date(duration));
    }

    /**
     * Repeats the music block of onResume: it marks isPause and recreates the looping player only
     * if nothing is playing and music is enabled.
     */
    public void musicOnResume() {
        UIAplication.isPause = true;
        if (!UIAplication.mediaPlayer.isPlaying() && PreferencesManager.getInstance(getApplicationContext()).getBooleanValue("is_music_on", true)) {
            UIAplication.mediaPlayer.release();
            UIAplication.mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.bg_music);
            UIAplication.mediaPlayer.setLooping(true);
            UIAplication.mediaPlayer.setVolume(100, 100);
            UIAplication.mediaPlayer.start();
        }
    }

    /**
     * Does nothing; the neutral button only closes the alert.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };

    /**
     * Shows an alert with an OK button when fewer than 25 drawables have names starting with
     * card_.
     */
    private void checkCardsNumberAndDisplayAlertIfNessesery() {

        listRaw("card_");
        if (resources.size() < 25) {
            new AlertDialog.Builder(this)
                    .setMessage("MORATE IMATI NAJMANJE 25 RAZLICITIH KARTICA !!!")
                    .setNeutralButton("OK", dialogClickListener)
                    .show();
        }
    }

    /**
     * Scans R.drawable by reflection and keeps each field whose name starts with prefix, storing
     * its resource id in resources and its name in names at the same index. Class.getFields gives
     * no defined order, so the list order cannot be relied on. Both lists are replaced with new
     * ones on every call.
     */
    public void listRaw(String prefix) {
        Field[] fields = R.drawable.class.getFields();

        if (resources != null)
            resources.clear();

        resources = new ArrayList<Integer>();

        if (names != null)
            names.clear();

        names = new ArrayList<String>();


        for (Field field : fields) {
            String resourceName = field.getName();
            if (resourceName.startsWith(prefix)) {
                int resImg = getResources().getIdentifier(field.getName(), "drawable", getPackageName());
                names.add(field.getName());
                resources.add(resImg);
            }
        }
    }

    /**
     * Receives the time left from the reward manager, shows it through convertMini and hides the
     * collect button.
     */
    @Override
    public void onTimeTick(long remaining) {
        chronometer.setText(convertMini(remaining));
        chronometer.setVisibility(View.VISIBLE);
        collectReward.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onTimeFinish() {
        // Resolves collect_plus_btn by name and shows it in place of the countdown.
        collectReward.setBackgroundResource(getResources().getIdentifier("collect_plus_btn", "drawable", getPackageName()));
        collectReward.setVisibility(View.VISIBLE);
        chronometer.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Runs only on the first focus change, when views are laid out and report real sizes.
        if (firstInit) {
            setScale();

            ITEM_HEIGHT = findViewById(R.id.tmpImage).getHeight();
            ITEM_WIDTH = findViewById(R.id.tmpImage).getWidth();

            // Pager height follows the screen width: (SCREEN_WIDTH * 450 / 720) * 1.75, with the
            // integer division done first. A 1080 px wide screen gives 675 * 1.75 = 1181.25, cut
            // to 1181.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)(((SCREEN_WIDTH * 450) / 720) * 1.75));
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            content.setLayoutParams(params);

            firstInit = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only request code 1 triggers a refresh; other results are ignored.
        if (requestCode == 1) {
            updateActivity();
        }

    }

    @Override
    public void cmsStarted() {
        super.cmsStarted();
        // Whether the loading screen shows again after a CMS restart depends on the
        // showLoadingAfterCMSRestart setting, compared ignoring case.
        LoadingManager.getInstance().cmsStarted(this, getString(R.string.cms_app_start), Settings.getInstance(this).getValue("showLoadingAfterCMSRestart").equalsIgnoreCase("YES"));
    }

    @Override
    public void startInterstitialAvaiableForActionID(String actionID) {
        // The available and unavailable paths both notify LoadingManager and then start KPNMain
        // with this activity.
        LoadingManager.getInstance().startInterstitialAvaiableForActionID();
        KPNMain.INSTANCE.start(this);
    }

    @Override
    public void startInterstitialUnavaiableForActionID(String actionID) {
        LoadingManager.getInstance().startInterstitialUnavaiableForActionID();
        KPNMain.INSTANCE.start(this);
    }

    @Override
    public void nativeDidClick(String actionID) {
        super.nativeDidClick(actionID);

        // Redraws the list after a native ad click.
        if(adapter != null)
            adapter.notifyDataSetChanged();
        }

    @Override
    public void nativeAvaiableForActionID(String actionID) {
        super.nativeAvaiableForActionID(actionID);


        // When native slots are enabled and not all of them hold ads yet, a Runnable posted with a
        // 250 ms delay on this thread's looper turns each slot inside mData into a NativeAdItem
        // and notifies the adapter.
        if (Settings.getInstance(this).getValue(nativeType) != null && Settings.getInstance(this).getValue(nativeType).equals("YES")) {

                if (!nativeAdAdded()) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            for (int i = 0; i < nativePositions.size(); i++) {
                                // Skips any slot index past the end of mData.
                                if (mData.size() > nativePositions.get(i))
                                    mData.set(nativePositions.get(i), new AdapterWithNative.NativeAdItem());
                            }

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }, 250);
                }
            }
    }

    @Override
    public void nativeUnavaiableForActionID(String actionID) {
        super.nativeUnavaiableForActionID(actionID);

    }

    @Override
    public void takeoverADdisplayedForActionID(String actionID) {

        // Setting isPause first makes musicOnPause stop the player while the takeover ad is shown.
        UIAplication.isPause = true;
        musicOnPause();

    }

    @Override
    public void takeoverADhiddenForActionID(String actionID) {
        // Closing the exit ad finishes the activity; any other takeover resumes the music and
        // resets the adapter, as onResume does.
        if (actionID.equalsIgnoreCase(getString(R.string.cms_app_exit))) {
            finish();
        } else {

            musicOnResume();
            if (adapter != null) {
                adapter.singlePlayerOpen = false;
                adapter.openedMultiplayer = false;
                adapter.notifyDataSetChanged();
                content.invalidate();
            }

        }
    }

    @Override
    public void bannerAvaiableForActionID(String actionID) {

        // Clears the container before adding, so repeated callbacks leave a single banner view.
        ViewGroup banner = CMSMain.bannerViewForActionID(this, getString(R.string.cms_banner));
        if (banner != null) {
            RelativeLayout bannerR = (RelativeLayout) findViewById(R.id.adView);
            bannerR.setVisibility(View.VISIBLE);
            bannerR.removeAllViews();
            bannerR.addView(banner);
        }

    }

    @Override
    public void bannerUnavaibleForActionID(String actionID) {
        // Hides the container with GONE, so it takes no layout space.
        RelativeLayout bannerR = (RelativeLayout) findViewById(R.id.adView);
        if (bannerR != null) {
            bannerR.setVisibility(View.GONE);
        }
    }

    /**
     * Reverses nativeAvaiableForActionID: each in-range slot becomes an EmptyItem again.
     */
    private void removeNative(){

        for (int i=0;i<nativePositions.size();i++) {
            if(mData.size() > nativePositions.get(i))
                mData.set(nativePositions.get(i),new AdapterWithNative.EmptyItem());
        }

        if(adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Returns true only when every recorded slot holds a NativeAdItem; with no slots it returns
     * true, since 0 equals 0.
     */
    private boolean nativeAdAdded(){

        int numberOfNativeAd = 0;

        for(int i=0;i<nativePositions.size();i++){
            if(mData.get(nativePositions.get(i)) instanceof  AdapterWithNative.NativeAdItem)
                numberOfNativeAd++;
        }

        return numberOfNativeAd == nativePositions.size();
    }
}

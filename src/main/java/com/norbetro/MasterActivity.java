/*
 * Base activity for the game screens. It loads the card artwork and sounds, keeps the shared
 * background music in step with the lifecycle, saves the game on every stop, and animates a pause
 * menu in and out. onCreate collects every drawable named with the "card_" prefix, counts them as
 * pairs and loads sounds, some at once and the rest on a background task. The pause menu uses
 * pauseDialogOpened as a gate: it is set only when the opening animation ends and is checked
 * before closing. The container, mask, soundBtn and musicBtn fields are not set here and must be
 * assigned before openPauseDialog runs.
 */
package com.norbetro;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.kovacnicaCmsLibrary.CMSActivity;
import com.kovacnicaCmsLibrary.models.ads.CMSAd;
import com.kpn.KPNMain;
import com.norbetro.customComponents.FlipImageView;
import com.norbetro.helpers.LoadingManager;
import com.norbetro.helpers.PreferencesManager;
import com.norbetro.helpers.SoundManager;
import com.norbetro.models.Game;
import com.norbetro.models.Settings;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Master Activity koji ujedinjuje neke od zajednickih elemenata i pozadinskih taskova koji se pozivaju na mnogo mestu
 */
public class MasterActivity extends CMSActivity {

    public int numOfTouched = 0; //broj trenutnih izvucenih parova
    int numberOfPairs; //broj ukupnih parova, za razliku od ukupnog broja polja u gridu

    public ArrayList<Integer> resources; //spisak svih resursa za karte
    public ArrayList<String> names; //spisak svih imena za karte

    RelativeLayout container, mask;

    ImageView musicBtn, soundBtn;

    ImageView homeBtn, restartBtn, resumeBtn;

    boolean pauseDialogOpened = false;
    LinearLayout pause;

    /**
     * Reused scratch list for building animator sets; it is cleared before each set is built, so
     * earlier animators never run twice.
     */
    ArrayList<ObjectAnimator> animators = new ArrayList<>();

    public ArrayList<CMSAd> nativeAds;

    @Override
    public void onPause() {
        // Music is stopped before the platform pause, while the shared player is still the one
        // started on resume.
        musicOnPause();
        super.onPause();
    }

    public void musicOnPause(){
        // The player is stopped only while the shared flag is true; musicOnResume sets it true on
        // every resume.
        if (UIAplication.isPause) {
            UIAplication.mediaPlayer.stop();
        }
    }

    @Override
    public void onResume() {
        musicOnResume();
        super.onResume();
    }

    public void musicOnResume(){
        // Set on every resume so that the next onPause stops the music.
        UIAplication.isPause = true;
        // Music restarts only when nothing is playing and the preference is on; a new player is
        // created because a stopped MediaPlayer cannot be started again without preparing it, and
        // the stopped one is released.
        if (!UIAplication.mediaPlayer.isPlaying() && PreferencesManager.getInstance(getApplicationContext()).getBooleanValue("is_music_on", true)) {
            UIAplication.mediaPlayer.release();
            UIAplication.mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.bg_music);
            UIAplication.mediaPlayer.setLooping(true);
            UIAplication.mediaPlayer.setVolume(100, 100);
            UIAplication.mediaPlayer.start();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //ucitavaju se resursi i broj parova
        listRaw("card_");
        numberOfPairs = resources.size();

        soundMenager();
    }

    /**
     * oslobadja drawable resurse kako bi se sprecio memory leak
     * @param view
     */
    public void unbindDrawables(View view) {
        // One try covers the whole recursive walk. An exception, such as a background that is not
        // a BitmapDrawable failing the cast, ends the rest of that view's steps and is only
        // printed.
        try {
            Log.d("unbinding", view.toString());
            if (view.getBackground() != null) {
                ((BitmapDrawable) view.getBackground()).getBitmap().recycle();
                view.getBackground().setCallback(null);
            }
            if(view instanceof FlipImageView){
                ((FlipImageView) view).setImageResource(0);
                ((FlipImageView) view).setImageDrawable(null);
            }
            if (view instanceof ViewGroup) {
                // Children are unbound before removeAllViews; removing them first would make the
                // child count zero and skip their drawables.
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                ((ViewGroup) view).removeAllViews();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void soundMenager() { //task za azuriranje menadzera zvuka
        // These sounds load on the calling thread because flips, wrong moves, pausing and matches
        // need them from the first move.
        SoundManager.getInstance(getApplicationContext()).loadSounds(R.raw.filp_card, R.raw.wrong_move, R.raw.pause_entry, R.raw.pause_exit, R.raw.cards_guessed1, R.raw.cards_guessed2);

        //ostali zvukovi se ucitavaju u pozadini
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new LoadSounds().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new LoadSounds().execute();
        }
    }

    /**
     * otvara meni za pauzu
     */
    public void openPauseDialog() {

        SoundManager.getInstance(getApplicationContext()).playSounds(R.raw.pause_entry);

        //animira prikaz pause menija
        animators.clear();
        // The menu is looked up on each open and kept in pause for closePauseDialog.
        pause = (LinearLayout) findViewById(R.id.pause);
        pause.setVisibility(View.VISIBLE);

        // The pivot is the bottom-left corner, so the rotation swings the menu around that corner.
        pause.setPivotX(0);
        pause.setPivotY(pause.getHeight());
        // A zero-length set places the menu at once at 65% of screen width and 30% of height. On a
        // 1080 by 1920 screen that is X 702 and Y 576.
        ObjectAnimator x = ObjectAnimator.ofFloat(pause, "X", HomeActivity.SCREEN_WIDTH * 0.65f);
        ObjectAnimator y = ObjectAnimator.ofFloat(pause, "Y", HomeActivity.SCREEN_HEIGHT * 0.3f);
        animators.add(x);
        animators.add(y);

        ObjectAnimator[] arr = animators.toArray(new ObjectAnimator[animators.size()]);
        AnimatorSet animScale = new AnimatorSet();
        animScale.playTogether(arr);
        animScale.setDuration(0);
        animScale.start();

        animators.clear();
        // The menu swings from 40 to -15 degrees with overshoot while it and its title fade in and
        // the board dims to 20% opacity, all over 700 ms.
        ObjectAnimator rotationAnimator = ObjectAnimator.ofFloat(pause, "rotation", 40, -15);
        rotationAnimator.setInterpolator(new AnticipateOvershootInterpolator());
        animators.add(rotationAnimator);
        ObjectAnimator a = ObjectAnimator.ofFloat(pause, "alpha", 0, 1);
        ObjectAnimator b = ObjectAnimator.ofFloat(container, "alpha", 1, 0.2f);
        ObjectAnimator c = ObjectAnimator.ofFloat(findViewById(R.id.pauseTitle), "alpha", 0, 1);
        animators.add(a);
        animators.add(b);
        animators.add(c);

        arr = animators.toArray(new ObjectAnimator[animators.size()]);
        animScale = new AnimatorSet();
        animScale.playTogether(arr);
        animScale.setDuration(700);
        animScale.start();

        boolean state = PreferencesManager.getInstance(getApplicationContext()).getBooleanValue("is_sound_on", true);
        // The icon drawable is found by name, so a stored true gives "sound_on". A missing
        // preference also counts as on.
        soundBtn.setImageResource(getResources().getIdentifier("sound_" + (state ? "on" : "off"), "drawable", getPackageName()));

        boolean state2 = PreferencesManager.getInstance(getApplicationContext()).getBooleanValue("is_music_on", true);
        musicBtn.setImageResource(getResources().getIdentifier("music_" + (state2 ? "on" : "off"), "drawable", getPackageName()));

        // The mask is shown at the start of the animation, not at its end.
        mask.setVisibility(View.VISIBLE);

        // The listener is attached after start(), which still works because the animation runs on
        // later frames. Until the 700 ms rotation ends, closePauseDialog does nothing.
        rotationAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                pauseDialogOpened = true;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

    }

    /**
     * zatvara meni za pauzu
     */
    public void closePauseDialog() {
        if (pauseDialogOpened) {

            // The flag is cleared first, so a second call during the closing animation cannot
            // start another one.
            pauseDialogOpened = false;

            SoundManager.getInstance(getApplicationContext()).playSounds(R.raw.pause_exit);

            animators.clear();
            // This is the reverse of the opening: the rotation goes back to 40 degrees, the menu
            // and title fade out, and the board returns to full opacity.
            ObjectAnimator rotationAnimator = ObjectAnimator.ofFloat(pause, "rotation", -15, 40);
            rotationAnimator.setInterpolator(new AnticipateInterpolator());
            animators.add(rotationAnimator);
            ObjectAnimator a = ObjectAnimator.ofFloat(pause, "alpha", 1, 0);
            ObjectAnimator b = ObjectAnimator.ofFloat(container, "alpha", 0.2f, 1);
            ObjectAnimator c = ObjectAnimator.ofFloat(findViewById(R.id.pauseTitle), "alpha", 1, 0);
            animators.add(a);
            animators.add(b);
            animators.add(c);

            ObjectAnimator[] arr = animators.toArray(new ObjectAnimator[animators.size()]);
            AnimatorSet animScale = new AnimatorSet();
            animScale.playTogether(arr);
            animScale.setDuration(700);
            animScale.start();

            // The mask is hidden right away, while the menu is still fading.
            mask.setVisibility(View.GONE);

            rotationAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Faded out, the menu must no longer take the board's touches.
                    pause.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
    }


    @Override
    protected void onStop() {
        // The game is saved on every stop, before the platform stop runs.
        Game.getInstance().saveGame(getApplicationContext());
        super.onStop();
    }

    /**
     * prolazi kroz drawable resurse i ucitava sve koji pocinju datim prefiksom u spisak
     *
     * @param contains String po kome se filtriraju resursi
     */
    public void listRaw(String contains) {

        // Reflection lists every generated drawable field. The order of getFields is not
        // specified, so the card order follows whatever order it returns.
        Field[] flist = R.drawable.class.getFields();

        // The old lists are emptied before being replaced, so any code still holding them sees
        // them empty.
        if (resources != null)
            resources.clear();
        resources = new ArrayList<>();
        if (names != null)
            names.clear();
        names = new ArrayList<>();

        for (Field field : flist) {

            if (field.getName().startsWith(contains)) {
                // Looking up the field's own name gives that drawable's id. names and resources
                // stay parallel, so index i refers to the same card in both.
                int resImg = getResources().getIdentifier(field.getName(), "drawable", getPackageName());
                names.add(field.getName());
                resources.add(resImg);
            }
        }

    }

    /**
     * Ucitavaju se zvukovi
     */
    public class LoadSounds extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {

            // The result, failure, later match and star sounds are loaded off the UI thread,
            // because they are needed only later in a level.
            SoundManager.getInstance(getApplicationContext()).loadSounds(R.raw.level_solved, R.raw.level_failed, R.raw.cards_guessed3, R.raw.cards_guessed4, R.raw.star1, R.raw.star2, R.raw.star3);

            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Boolean result) {
        }

        @Override
        protected void onCancelled() {
        }

    }

    /**
     * Native ad availability is ignored here.
     */
    @Override
    public void nativeAvaiableForActionID(String actionID) {

    }

    @Override
    public void startInterstitialAvaiableForActionID(String actionID) {
        // The superclass handles the callback first, then LoadingManager is told, then KPNMain is
        // started. The unavailable case below runs the same sequence.
        super.startInterstitialAvaiableForActionID(actionID);
        LoadingManager.getInstance().startInterstitialAvaiableForActionID();
        KPNMain.INSTANCE.start(this);
    }

    @Override
    public void startInterstitialUnavaiableForActionID(String actionID) {
        super.startInterstitialUnavaiableForActionID(actionID);
        LoadingManager.getInstance().startInterstitialUnavaiableForActionID();
        KPNMain.INSTANCE.start(this);
    }

    @Override
    public void cmsStarted() {
        super.cmsStarted();

        // Only the value "YES", in any letter case, turns on showing the loading screen; any other
        // value turns it off.
        boolean showLoading =  Settings.getInstance(getApplicationContext()).getValue("showLoadingAfterCMSRestart").equalsIgnoreCase("YES");
        LoadingManager.getInstance().cmsStarted(this, getString(R.string.cms_app_start)  , showLoading);

    }
}

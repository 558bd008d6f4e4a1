/*
 * Shows a rating bar and, on the first change of its value, closes itself and sends the user
 * either to the app's store listing or to a feedback e-mail. The shown flag lives in the
 * SharedPreferences passed in and is set by show, so callers check isAlreadyShown before showing
 * the dialog.
 */
package com.norbetro.customComponents;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RatingBar;

import com.norbetro.R;

/**
 * Asks for a star rating once. A rating at or above the threshold opens the app's store page, a
 * lower one an e-mail to the feedback address.
 */
public class RaterDialog extends Dialog {

    private static final String SHOWN = "rater_shown";

    Activity activity;
    SharedPreferences pref;
    float rating;
    float step;
    int threshold;
    String feedbackMail;

    public RaterDialog(Activity activity, SharedPreferences pref, float rating, float step, int threshold, String feedbackMail) {
        super(activity, R.style.Dialog);
        this.activity = activity;
        this.pref = pref;
        this.rating = rating;
        this.step = step;
        this.threshold = threshold;
        this.feedbackMail = feedbackMail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_rater);
        RatingBar ratingBar = (RatingBar) findViewById(R.id.ratingBar);
        ratingBar.setStepSize(step);
        ratingBar.setRating(rating);
        // The listener is attached after setRating, so the starting value does not call rate;
        // fromUser is ignored, so any later change does.
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                rate(rating);
            }
        });
    }

    @Override
    public void show() {
        // Marked before the dialog appears, so a dialog closed without rating still counts as
        // shown.
        pref.edit().putBoolean(SHOWN, true).apply();
        super.show();
    }

    public boolean isAlreadyShown() {
        return pref.getBoolean(SHOWN, false);
    }

    void rate(float rating) {
        dismiss();
        // With threshold 4, a rating of 4.0 or 4.5 opens the store and 3.5 opens mail.
        if (rating >= threshold) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
            } catch (ActivityNotFoundException e) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName())));
            }
        } else {
            Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + feedbackMail));
            mail.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
            // The address doubles as the chooser title.
            activity.startActivity(Intent.createChooser(mail, feedbackMail));
        }
    }
}

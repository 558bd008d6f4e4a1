/*
 * Small working replacement for the daily-reward library, which is not served here. The reward
 * is available until it is collected; collecting starts a wait whose end is kept in preferences,
 * so it outlives a restart. While a wait runs its observers hear the time left about once a
 * second; when it ends a notification is posted, and observers hear onTimeFinish then and
 * whenever they register while the reward is ready.
 */
package com.drmanager.helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class DRManager {

    private static final String WAIT_END = "wait_end";
    private static final String CHANNEL = "daily_reward";
    private static DRManager instance;

    private final ArrayList<DRObserver> observers = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context context;
    private int icon;
    private String title;
    private String message;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(this);
            long left = timeLeft(context);
            if (left > 0) {
                for (DRObserver observer : new ArrayList<>(observers)) {
                    observer.onTimeTick(left);
                }
                handler.postDelayed(this, observers.isEmpty() ? left : Math.min(1000, left));
                return;
            }
            if (prefs(context).contains(WAIT_END)) {
                prefs(context).edit().remove(WAIT_END).apply();
                postNotification();
            }
            for (DRObserver observer : new ArrayList<>(observers)) {
                observer.onTimeFinish();
            }
        }
    };

    public static DRManager getInstance() {
        if (instance == null) {
            instance = new DRManager();
        }
        return instance;
    }

    public void initDRManager(Context context, int requestCode, int minutes, int icon, String title,
                              String message, String bigMessage, int sound) {
        this.context = context.getApplicationContext();
        this.icon = icon;
        this.title = title;
        this.message = message;
        tick.run();
    }

    public boolean isDailyRewardAvailable(Context context) {
        return timeLeft(context) <= 0;
    }

    public void rewardCollected(Context context, int minutes) {
        prefs(context).edit().putLong(WAIT_END, System.currentTimeMillis() + minutes * 60000L).apply();
        tick.run();
    }

    public void onResume(DRObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
        tick.run();
    }

    public void onStop(DRObserver observer) {
        observers.remove(observer);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("daily_reward", Context.MODE_PRIVATE);
    }

    private static long timeLeft(Context context) {
        return prefs(context).getLong(WAIT_END, 0) - System.currentTimeMillis();
    }

    private void postNotification() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, title, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        PendingIntent open = PendingIntent.getActivity(context, 0,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()),
                PendingIntent.FLAG_IMMUTABLE);
        manager.notify(1, builder.setSmallIcon(icon).setContentTitle(title).setContentText(message)
                .setContentIntent(open).setAutoCancel(true).build());
    }
}

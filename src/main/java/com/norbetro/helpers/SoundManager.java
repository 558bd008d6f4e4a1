/*
 * Wraps one SoundPool in a singleton. init builds the pool, and loadSounds queues each resource
 * once and records its sample id in a Sound entry. Each play keeps the returned stream id on that
 * entry, so stop, pause and resume act on every stream started for the resource. init must run
 * before loadSounds or any playback, since they all use mSoundPool. isSoundOn gates playing and
 * resuming but not stopping or pausing, and each batch method returns false when any given
 * resource has no loaded sample.
 */
package com.norbetro.helpers;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.text.Html;
import android.util.TypedValue;
import android.widget.Toast;

import com.kovacnicaCmsLibrary.helpers.CMSHelperFunctions;

import java.util.ArrayList;

public class SoundManager {

    private static SoundManager soundManager;
    private Context context;
    private SoundPool mSoundPool;
    private AudioManager mAudioManager;
    private float curVolume;
    private float maxVolume;
    private float leftVolume;
    private float rightVolume;
    private ArrayList<Sound> listOfSounds;
    private boolean isSoundOn = true;

    private SoundManager(Context context) {
        this.context = context;
        listOfSounds = new ArrayList<>();
    }

    /**
     * Only the first call's context is kept; later calls return the existing instance and ignore
     * their argument.
     */
    public static SoundManager getInstance(Context context) {
        if (soundManager == null) {
            soundManager = new SoundManager(context);
        }
        return soundManager;
    }

    public void init(int maxStreams) {
        buildSoundPool(maxStreams);
    }

    /**
     * Builds the pool only once, so later init calls keep the first pool and its maxStreams.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private SoundPool buildSoundPool(int maxStreams) {
        if (mSoundPool == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                mSoundPool = new SoundPool.Builder()
                        .setMaxStreams(maxStreams)
                        .setAudioAttributes(audioAttributes)
                        .build();
                // From Lollipop on, the pool uses game sound attributes and full per-play volume.
                rightVolume = 1;
                leftVolume = 1;
            } else {
                mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                curVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // Older devices scale play volume by the music stream level read once here; for
                // example, 7 of 15 gives about 0.47 for both channels.
                leftVolume = rightVolume = curVolume / maxVolume;
                mSoundPool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);
            }

            mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                }
            });
        }
        return mSoundPool;
    }

    /**
     * Skips resources that already have a positive sample id. load queues decoding with priority 1
     * and returns the id at once, so an entry may exist before its sample is ready.
     */
    public void loadSounds(int... resID) {
        for (int ID : resID) {
            if (!isSoundLoaded(ID)) {
                soundManager.listOfSounds.add(new Sound(ID, soundManager.mSoundPool.load(soundManager.context, ID, 1)));
            }
        }
    }

    public void setSoundState(boolean isSoundOn) {
        this.isSoundOn = isSoundOn;
    }

    public boolean isSoundOn() {
        return this.isSoundOn;
    }

    public boolean isSoundLoaded(int resID) {
        Sound sound = getSoundByResID(resID);
        // Loaded means the resource has an entry with a sample id; the pool gives 0 for a failed
        // load.
        return sound != null && sound.soundID > 0;
    }

    /**
     * Always returns false. The toast showing the resource's value string appears only when
     * CMSHelperFunctions.checkFromGooglePlay returns false.
     */
    private boolean soundNotLoaded(int resID) {

        if (!CMSHelperFunctions.checkFromGooglePlay(context)) {
            TypedValue value = new TypedValue();
            context.getResources().getValue(resID, value, true);
            Toast.makeText(context, Html.fromHtml("<big>Ton<br/>****<big>" + value.string.toString() + "****<br><big><b>nije loadovan</b></big>"), Toast.LENGTH_LONG).show();
        }
        return false;
    }

    /**
     * Plays each loaded resource once at priority 1 and normal rate, and keeps every stream id for
     * stop, pause and resume. With sound off nothing plays and true is returned.
     */
    public boolean playSounds(int... resID) {
        boolean flag = true;
        if (isSoundOn) {
            for (int ID : resID) {
                if (isSoundLoaded(ID)) {
                    Sound sound = getSoundByResID(ID);
                    sound.streamID.add(mSoundPool.play(sound.soundID, leftVolume, rightVolume, 1, 0, 1.0f));
                } else {
                    flag = soundNotLoaded(ID);
                }
            }
        }
        return flag;
    }

    public boolean playSoundsWithLoop(int... resID) {
        boolean flag = true;
        if (isSoundOn) {
            for (int ID : resID) {
                if (isSoundLoaded(ID)) {
                    Sound sound = getSoundByResID(ID);
                    // Loop -1 repeats the stream until it is stopped.
                    sound.streamID.add(mSoundPool.play(sound.soundID, leftVolume, rightVolume, 1, -1, 1.0f));
                } else {
                    flag = soundNotLoaded(ID);
                }
            }
        }
        return flag;
    }

    public boolean stopSounds(int... resID) {
        boolean flag = true;
        for (int ID : resID) {
            if (isSoundLoaded(ID)) {
                Sound sound = getSoundByResID(ID);
                for (int i = 0; i < sound.streamID.size(); i++) {
                    mSoundPool.stop(sound.streamID.get(i));
                }
                // Stopped ids are dropped. pauseSounds keeps its ids so that resumeSounds can find
                // them.
                sound.streamID.clear();
            } else {
                flag = soundNotLoaded(ID);
            }
        }
        return flag;
    }

    /**
     * Linear search that returns the first entry for the resource, or null when none matches.
     */
    private Sound getSoundByResID(int resID) {
        if (soundManager.listOfSounds != null && soundManager.listOfSounds.size() > 0) {
            for (int i = 0; i < soundManager.listOfSounds.size(); i++) {
                if (soundManager.listOfSounds.get(i).resID == resID) {
                    return soundManager.listOfSounds.get(i);
                }
            }
        }
        return null;
    }

    public boolean pauseSounds(int... resID) {
        boolean flag = true;
        for (int ID : resID) {
            if (isSoundLoaded(ID)) {
                Sound sound = getSoundByResID(ID);
                for (int i = 0; i < sound.streamID.size(); i++) {
                    mSoundPool.pause(sound.streamID.get(i));
                }
            } else {
                flag = soundNotLoaded(ID);
            }
        }
        return flag;
    }

    public boolean resumeSounds(int... resID) {
        boolean flag = true;
        if (isSoundOn) {
            for (int ID : resID) {
                if (isSoundLoaded(ID)) {
                    Sound sound = getSoundByResID(ID);
                    for (int i = 0; i < sound.streamID.size(); i++) {
                        mSoundPool.resume(sound.streamID.get(i));
                    }
                } else {
                    flag = soundNotLoaded(ID);
                }
            }
        }
        return flag;
    }

    class Sound {
        int resID;
        /**
         * -1, like the 0 of a failed load, means not loaded. The constructor always replaces it
         * with the value passed in.
         */
        int soundID = -1;
        /**
         * Stream ids from each play of this sample, in play order.
         */
        ArrayList<Integer> streamID;

        public Sound(int resID, int soundID) {
            this.resID = resID;
            this.soundID = soundID;
            streamID = new ArrayList<>();
        }
    }
}

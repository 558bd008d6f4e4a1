/*
 * Binds the 15 level cells of one stage in a RecyclerView, using the same numbering, drawables and
 * colors as the home pager's cell binding. A tap on an unlocked cell stores the stage and game in
 * the Game singleton and starts PlayActivity through HomeActivity. A tap on a locked cell blinks
 * it with a lazily created Handler and a Runnable that re-posts itself. Adapter fields hold the
 * blink state and the blinking view, so only one cell blinks at a time.
 */
package com.norbetro.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norbetro.HomeActivity;
import com.norbetro.PlayActivity;
import com.norbetro.R;
import com.norbetro.UIAplication;
import com.norbetro.models.Game;
import com.norbetro.models.OneGame;
import com.norbetro.models.Settings;
import com.norbetro.models.Stage;

public class HomeGridAdapter extends RecyclerView.Adapter<HomeGridAdapter.ItemHolder> {

    /**
     * The stage whose cells this adapter shows; it is fixed at construction.
     */
    Stage stage;

    int idStar;

    Context mContext;

	private Handler customHandler;

	private Runnable updateTimerThread;

	boolean blink;

	int numOfBlink;

	int previousTick;

	View currentViewForBlink;

    LayoutInflater layoutInflater;

    public HomeGridAdapter(Context c, Stage  stage){
        mContext = c;
        this.stage = stage;
        layoutInflater = LayoutInflater.from(mContext);
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RelativeLayout cell = (RelativeLayout) layoutInflater.inflate(R.layout.item_grid_home, parent, false);
        return new ItemHolder(cell);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        // There are 15 games per stage and both indices are 1-based: position 0 on stage 3 is game
        // 31, read from games.get(30).
        final  int number = position + 1 + (stage.getIndex() - 1) * 15;
        oneGame = Game.getInstance().games.get(number - 1);
		idMask = 0;
        if (oneGame.isLocked()) {
            holder.gameNumberTextView.setVisibility(View.GONE);
            holder.starts.setVisibility(View.GONE);
            idMask = mContext.getResources().getIdentifier("level_lock", "drawable", mContext.getPackageName());
        } else {
            holder.gameNumberTextView.setText(String.valueOf(number));
            if (oneGame.isLevelPast()) {
                idMask = mContext.getResources().getIdentifier("level_past", "drawable", mContext.getPackageName());
                idStar = mContext.getResources().getIdentifier("level_star_" + oneGame.getStarsEarned(), "drawable", mContext.getPackageName());
                holder.gameNumberTextView.setTextColor(Color.parseColor("#" + Settings.getInstance(mContext).getValue("levelPassedColor")));
            } else {
                idMask = mContext.getResources().getIdentifier("level_unlock", "drawable", mContext.getPackageName());
               idStar = mContext.getResources().getIdentifier("level_star_" + oneGame.getStarsEarned(), "drawable", mContext.getPackageName());
                holder.gameNumberTextView.setTextColor(Color.parseColor("#" + Settings.getInstance(mContext).getValue("levelLockedColor")));
            }
            holder.gameNumberTextView.setVisibility(View.VISIBLE);
            holder.starts.setVisibility(View.VISIBLE);
        }
        holder.starts.setImageResource(idStar);
		holder.itemRoot.setBackgroundResource(idMask);
        holder.itemRoot.setTag(oneGame);

		// The listener reads its game from the tag because each bind overwrites oneGame.
		holder.itemRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OneGame tmpGame = (OneGame) v.getTag();
				if (!tmpGame.isLocked()) {
                    Game.getInstance().selectedStageindex = stage.getIndex();
                    Game.getInstance().selectedGame = (OneGame) v.getTag();

					Intent i = new Intent(mContext, PlayActivity.class);
					((HomeActivity) mContext).startActivityForResult(i, 1);
					UIAplication.isPause = false;
				} else {
					// As in the home pager, a cell cut off mid-blink is shown again, and one loop
					// restarts a full blink for the tapped cell.
					if (currentViewForBlink != null) {
						currentViewForBlink.setVisibility(View.VISIBLE);
					}
				    currentViewForBlink = v;
					checkIsRunnableInitialize();
					customHandler.removeCallbacks(updateTimerThread);
					numOfBlink = 0;
					blink = false;
					// The counters restart but previousTick does not, so when the tap lands in the
					// same 250 ms tick as the last change, the first hide waits for the next tick.
					customHandler.postDelayed(updateTimerThread, 0);
				}
			}
		});
    }

	public void checkIsRunnableInitialize() {
		if (customHandler == null) {
			initRunnable();
        }
    }

	public void initRunnable() {
		numOfBlink = 0;
		blink = false;
		previousTick = 0;
		customHandler = new Handler();
		updateTimerThread = new Runnable() {

            public void run() {
                // Re-posted with no delay, the runnable runs on each pass of the handler's queue
                // but changes the view only when the 250 ms tick number moves: uptime 1000–1249 ms
                // is tick 4, and 1250 ms starts tick 5.
                int tick = (int) (SystemClock.uptimeMillis() / 250L);
                if (previousTick != tick) {
                    if (blink) {
                        numOfBlink += 1;
                        currentViewForBlink.setVisibility(View.VISIBLE);
                    } else {
                        // GONE rather than INVISIBLE, so the view gives up its layout space while
                        // hidden.
                        currentViewForBlink.setVisibility(View.GONE);
                    }
                    blink =! blink;
				    previousTick = tick;
                }

                // After four counted shows the view is visible again and the loop stops;
                // numOfBlink is reset for the next tap.
                if (numOfBlink < 4) {
					customHandler.postDelayed(this, 0);
				} else {
                    numOfBlink = 0;
                }
            }
        };
    }

    OneGame oneGame;

    @Override
    public int getItemCount() {
        // Fixed at 15, the number of games per stage used in the numbering above.
        return 15;
    }
	class ItemHolder extends RecyclerView.ViewHolder {
	    ImageView starts;
		RelativeLayout itemRoot;
	    TextView gameNumberTextView;
        public ItemHolder(View itemView) {
            super(itemView);
			starts = (ImageView)itemView.findViewById(R.id.starts);
            itemRoot = (RelativeLayout) itemView.findViewById(R.id.itemRoot);
            gameNumberTextView = (TextView) itemView.findViewById(R.id.gameNumberTextView);
			// The font is loaded from assets for each holder created; createFromAsset throws if
			// font.otf is missing.
			gameNumberTextView.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "font.otf"));
        }
    }

    int idMask;
}

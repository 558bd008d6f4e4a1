/*
 * Supplies a RecyclerView with a fixed number of play cells, each inflated from item_grid_play,
 * with its card image looked up once when the holder is built.
 */
package com.norbetro.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.norbetro.R;

public class PlayGridAdapter extends RecyclerView.Adapter<PlayGridAdapter.ItemHolder>{

    Context mContext;

    LayoutInflater layoutInflater;

    /**
     * Item count, fixed at construction and returned as given by getItemCount.
     */
    int numOfElements;

    public PlayGridAdapter(Context c, int num){
        mContext = c;
        numOfElements = num;
        layoutInflater = LayoutInflater.from(mContext);
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RelativeLayout cell = (RelativeLayout) layoutInflater.inflate(R.layout.item_grid_play, parent, false);
        return new ItemHolder(cell);
    }

    /**
     * Binding does nothing, so every cell shows its card image exactly as the layout inflates it.
     */
    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
       
    }

     @Override
    public int getItemCount() {
        return numOfElements;
    }
    class ItemHolder extends RecyclerView.ViewHolder {
        ImageView card;

        public ItemHolder(View itemView) {
            super(itemView);
            card = (ImageView) itemView.findViewById(R.id.card);
        }
    }

    int idStar;

    int idMask;
}

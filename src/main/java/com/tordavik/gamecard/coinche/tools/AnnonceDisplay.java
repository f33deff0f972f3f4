/*
 * Shows a horizontal gallery of drawable resource ids and remembers which id is selected. The
 * inner adapter reads the same list the gallery holds and wraps each image in its own frame. The
 * selection listener writes the chosen id into itemId, which getItemId hands to callers.
 */
package com.tordavik.gamecard.coinche.tools;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.List;

public class AnnonceDisplay extends Gallery {
    private List<Integer> bitmapIdlist;
    /**
     * Holds a drawable resource id taken from the list, not a position; it stays 0 until the first
     * selection event.
     */
    private int itemId;
    private static final String LOG_TAG = "CouincheDrawer";

    public AnnonceDisplay(Context context, List<Integer> bitmapIdlist) {
        super(context);
        this.bitmapIdlist = bitmapIdlist;

        setAdapter(new ImageAdapter(context, bitmapIdlist));
        setOnItemSelectedListener(new GallerySelectedListener());
        setSpacing(0);
    }

    public int getItemId() {
        return itemId;
    }

    public class ImageAdapter extends BaseAdapter {
        private Context context;

        /**
         * The list argument is not stored; counts, items and images all come from the enclosing
         * gallery's bitmapIdlist.
         */
        public ImageAdapter(Context c, List<Integer> bitmapIdlist) {
            context = c;
        }

        @Override
        public int getCount() {
            return bitmapIdlist.size();
        }

        @Override
        public Integer getItem(int position) {
            return bitmapIdlist.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FrameLayout layout = new FrameLayout(context);

            ImageView imageView = new ImageView(context);
            imageView.setImageResource(bitmapIdlist.get(position));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            imageView.setAdjustViewBounds(true);
            layout.addView(imageView);

            return layout;
        }
    }

    public class GallerySelectedListener implements android.widget.AdapterView.OnItemSelectedListener {
        public void onItemSelected(AdapterView parent, View v, int position, long id) {
            // Maps the selected position back to its id, so with the list [r0, r1, r2] selecting
            // position 1 stores r1.
            itemId = bitmapIdlist.get(position);
        }

        public void onNothingSelected(AdapterView parent) {}
    }
}

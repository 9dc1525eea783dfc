/*
 * Feeds a list of media items to a list view and draws only each item's icon into a recycled row.
 * The list is kept in this class rather than handed to ArrayAdapter, so getCount and getItem are
 * overridden to read it. Rows reuse a ViewHolder, so findViewById runs once per inflated row.
 */
package app.radio;

import android.app.Activity;
import android.content.Context;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class MediaItemAdapter extends ArrayAdapter<MediaBrowserCompat.MediaItem> {

    private final Context context;
    private final ArrayList<MediaBrowserCompat.MediaItem> items;

    public MediaItemAdapter(Context context, ArrayList<MediaBrowserCompat.MediaItem> items) {
        // Only the row layout goes to the superclass, so its own item storage stays empty.
        super(context, LayoutRes.itemStationLayout);
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list shows as an empty view instead of failing.
        return (null == items) ? 0 : items.size();
    }

    @Override
    public MediaBrowserCompat.MediaItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Each call reloads the icon through Picasso, which shows the placeholder drawable until the
     * image arrives.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MediaDescriptionCompat item = items.get(position).getDescription();
        ViewHolder holder;
        if (convertView == null) {
            // The constructor's context must be an Activity; any other Context throws
            // ClassCastException here.
            LayoutInflater mInflater = (LayoutInflater) ((Activity) context).getLayoutInflater();
            convertView = mInflater.inflate(LayoutRes.itemStationLayout, parent, false);

            // set up the ViewHolder
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(IdRes.stationIcon);
            // store the holder with the view.
            convertView.setTag(holder);
        } else {
            // we've just avoided calling findViewById() on resource everytime
            // just use the viewHolder
            holder = (ViewHolder) convertView.getTag();
        }
        // load the station icon into the holder's image view
        Picasso.get().load(item.getIconUri())
                .placeholder(DrawableRes.placeholderBanner)
                .into(holder.icon);

        return convertView;
    }


    static class ViewHolder {
        ImageView icon;
    }

}

/*
 * Lists discovered cast devices, marking connected ones with a tinted row and a connected icon.
 * Clicking an unconnected row plays a connecting animation on its cast icon. bindContent stores
 * the row's icon and device as item-view tags, and onClick reads them back. The icon itself
 * carries an integer marker that is 1 while animating and 0 once stopped. Animated icons are kept
 * in a list so that stopAnimations can halt them in one call.
 */
package unnamed;

import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torsavia.cast.core.device.ConnectableDevice;
import com.torsavia.cast.xcast.R;

import java.util.ArrayList;

public class DeviceAdapter extends BaseItemAdapter {

    /**
     * Icons whose animation onClick started and stopAnimations has not yet removed.
     */
    private ArrayList<ImageView> animatingIcons = new ArrayList<ImageView>();

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onClick(View v) {
        // Both tags are set at the end of bindContent; a view without the icon tag skips the
        // animation and goes straight to the base click handling.
        Object iconTag = v.getTag(R.id.cast_icon);
        Object deviceTag = v.getTag(R.id.item_parent);
        if (iconTag != null && iconTag instanceof ImageView) {
            ImageView imageView = (ImageView) iconTag;
            Object animatingMarker = imageView.getTag(R.id.cast_icon);
            // Because && binds tighter than ||, this returns when the icon is already animating or
            // the device is connected; in both cases the base onClick is not reached.
            if (animatingMarker != null && (Integer) animatingMarker == 1 || (deviceTag != null &&  ((ConnectableDevice)deviceTag).isConnected())) return;
            imageView.setVisibility(View.VISIBLE);
            animatingIcons.add(imageView);
            imageView.setImageResource(R.drawable.connect_anim);
            Drawable drawable = imageView.getDrawable();
            if (drawable != null && drawable instanceof AnimationDrawable) {
                ((AnimationDrawable)drawable).start();
            }
            // Marker 1 stops repeated clicks from restarting the animation and tells bindContent
            // to resume it when this view is bound again.
            imageView.setTag(R.id.cast_icon, 1);
            Log.i("jfldjfldjf", imageView.getVisibility()==View.VISIBLE?"true":"false");

        }
        super.onClick(v);
    }

    public void stopAnimations() {
        // Matches are collected first and removed after the loop, because removing them inside the
        // index loop would skip entries.
        ArrayList<ImageView> removeList = new ArrayList<>();
        for (int i = 0, size = animatingIcons.size(); i < size; i++) {
            ImageView imageView = animatingIcons.get(i);
            if (imageView == null) continue;
            // The marker is cleared for every tracked icon, but only icons whose drawable is an
            // AnimationDrawable are stopped, hidden and dropped from the list.
            imageView.setTag(R.id.cast_icon, 0);
            Drawable drawable = imageView.getDrawable();
            if (drawable != null && drawable instanceof AnimationDrawable) {
                ((AnimationDrawable)drawable).stop();
                imageView.setVisibility(View.INVISIBLE);
                removeList.add(imageView);
            }
        }
        if (removeList.size() != 0) {
            animatingIcons.removeAll(removeList);
        }
    }

    @Override
    protected void bindContent(ItemViewHolder holder, int position) {
        ConnectableDevice device = (ConnectableDevice) getItem(position);
        // Connected rows get orange at alpha 50 of 255; all other rows are white.
        holder.findViewById(R.id.item_parent).setBackgroundColor(device.isConnected() ? Color.argb(50, 252, 151, 34) : Color.WHITE);
        holder.findTextView(R.id.name).setText(device.getFriendlyName());
        String serviceNames = device.getConnectedServiceNames();
        if (serviceNames != null) {
            // Service names are matched by substring in this order, so a device listing both
            // Chromecast and Roku gets the Chromecast image.
            if (serviceNames.contains("Chromecast")) {
                holder.findImageView(R.id.cover).setImageResource(R.drawable.ic_chromecast);
            } else if (serviceNames.contains("FireTV")) {
                holder.findImageView(R.id.cover).setImageResource(R.drawable.ic_img_device_firetv);
            } else if (serviceNames.contains("Roku")) {
                holder.findImageView(R.id.cover).setImageResource(R.drawable.ic_img_roku);
            } else {
                holder.findImageView(R.id.cover).setImageResource(R.drawable.ic_img_device_default);
            }
            holder.findTextView(R.id.contrast).setText(serviceNames);
        } else {
            // Without service names, the cover and subtitle are cleared so that a reused row keeps
            // nothing from its previous device.
            holder.findImageView(R.id.cover).setImageDrawable(null);
            holder.findTextView(R.id.contrast).setText("");
        }

        ImageView imageView = holder.findImageView(R.id.cast_icon);
        // The marker lives on the ImageView, so it follows the recycled holder rather than the
        // device; a marked view keeps animating whichever device it now shows.
        Object animatingMarker = imageView.getTag(R.id.cast_icon);
        if (animatingMarker != null && (Integer) animatingMarker == 1) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.drawable.connect_anim);
            Drawable drawable = imageView.getDrawable();
            if (drawable != null && drawable instanceof AnimationDrawable) {
                ((AnimationDrawable)drawable).start();
            }
        } else {
            imageView.setImageResource(device.isConnected() ? R.drawable.ic_cast_connected_yellow : R.drawable.ic_cast_yellow);
            imageView.setVisibility(device.isConnected() ? View.VISIBLE : View.INVISIBLE);
        }
        // These tags feed onClick; they are rewritten on every bind so that they match the row's
        // current device.
        holder.itemView.setTag(R.id.cast_icon, imageView);
        holder.itemView.setTag(R.id.item_parent, device);
    }

    public ItemViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.device_list_item, parent, false);
        return new ItemViewHolder(view);
    }
}

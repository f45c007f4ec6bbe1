/*
 * Supplies a fixed set of website shortcuts and binds each one to a row showing its title and
 * icon. getDefaultTabs builds the twelve WebTab entries, each with a display title, a start
 * address and an icon resource. bindContent reads only the title and icon, so the address is left
 * to whatever handles the item.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.torsavia.cast.xcast.R;

import java.util.ArrayList;

public class WebTabAdapter extends BaseItemAdapter {
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * Builds a new mutable list on each call, so changes by one caller don't affect later calls.
     */
    public static ArrayList<WebTab> getDefaultTabs() {
        ArrayList<WebTab> tabs = new ArrayList<>();
        tabs.add(new WebTab("Youtube", "https://m.youtube.com", R.mipmap.img_youtube));
        tabs.add(new WebTab("Livestream", "https://livestream.com/watch", R.mipmap.img_livestream));
        tabs.add(new WebTab("Buzzvideo", "https://www.buzzvideos.com", R.mipmap.img_buzz));
        tabs.add(new WebTab("ESPN", "http://www.espn.com/", R.mipmap.img_espn));
        tabs.add(new WebTab("Twitch", "https://www.twitch.tv/", R.mipmap.img_twitch));
        tabs.add(new WebTab("Google", "https://www.google.com", R.mipmap.img_google));
        tabs.add(new WebTab("IMDB", "https://www.imdb.com", R.mipmap.img_imdb));
        tabs.add(new WebTab("YTB Game", "https://gaming.youtube.com", R.mipmap.img_ytbgame));
        tabs.add(new WebTab("Vimeo", "https://vimeo.com", R.mipmap.img_vimeo));
        tabs.add(new WebTab("Yahoo", "https://www.yahoo.com", R.mipmap.img_yahoo));
        tabs.add(new WebTab("FOX", "https://www.fox.com", R.mipmap.img_fox));
        tabs.add(new WebTab("SoundCloud", "https://soundcloud.com", R.mipmap.img_soundcloud));
        return tabs;
    }

    @Override
    protected void bindContent(ItemViewHolder holder, int position)
    {
        // Items must be WebTab, or this cast throws ClassCastException.
        WebTab webTab = (WebTab) getItem(position);
        holder.findTextView(R.id.name).setText(webTab.title);
        holder.findImageView(R.id.cover).setImageResource(webTab.icon);
    }

    public ItemViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.web_tab_item, parent, false));
    }
}

/*
 * Lists IPTV channels, each with a title, its URL, a lettered coloured avatar and a more button
 * that opens a popup of channel actions. The button is tagged with its channel during binding. The
 * shared listener reads that tag back and passes the chosen menu id to handleMenuAction, which
 * calls into the hosting PlayerFragment.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.torsavia.cast.xcast.R;
import com.torsavia.cast.xcast.view.ColorCircleDrawable;

public class IptvAdapter extends BaseItemAdapter {

	private PlayerFragment host;

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final Object item = v.getTag();
			if (!(item instanceof IptvChannel)) return;
			final IptvChannel channel = (IptvChannel) item;
			PopupMenu menu = new PopupMenu(v.getContext(), v);
			MenuInflater inflater = menu.getMenuInflater();
			inflater.inflate(R.menu.channel_pop, menu.getMenu());
			menu.show();
			menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					handleMenuAction(item.getItemId(), channel);
					return true;
				}
			});
		}
	};

	public IptvAdapter(PlayerFragment host) {
		this.host = host;
	}

	@Override
	protected void bindContent(ItemViewHolder holder, int position) {
		IptvChannel channel = (IptvChannel) getItem(position);
		String title;
		// A channel without a name is titled by its URL, and that same title drives the avatar's
		// letter and colour.
		if (TextUtils.isEmpty(channel.name)) {
			title = channel.url;
		} else {
			title = channel.name;
		}
		holder.findTextView(R.id.name).setText(title);
		holder.findTextView(com.facebook.ads.R.id.url).setText(channel.url);
		// An empty title gives an empty letter instead of calling substring on an empty string.
		holder.findTextView(R.id.cover).setText(title.length() > 0 ? title.substring(0, 1).toUpperCase() : "");
		holder.findTextView(R.id.cover).setBackground(new ColorCircleDrawable(AvatarColors.getColor(title)));

		holder.findViewById(R.id.more).setTag(channel);
		holder.findViewById(R.id.more).setOnClickListener(clickListener);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}

	private void handleMenuAction(int actionId, IptvChannel channel) {
		// Without a host, no action runs.
		if (host == null) return;

		if (actionId == R.id.cast_to) {
			host.castChannel(channel);
		} else if (actionId == R.id.open_with) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// The HLS playlist MIME type lets a stream-capable app take the URL; if no app can,
			// startActivity throws and the error is only logged.
			intent.setDataAndType(Uri.parse(channel.url), "application/vnd.apple.mpegurl");
			try {
				host.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (actionId == R.id.share) {
			// Shares the channel's URL as plain text.
			AppUtils.shareText(host.getActivity(), channel.url);
		}

	}

	public ItemViewHolder createHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.iptv_item, parent, false);
		return new ItemViewHolder(itemView);
	}
}

/*
 * Supplies a ViewPager with one ImageView per PlaylistManager entry. instantiateItem builds the
 * view, loads the entry's path into it and adds it to the container. destroyItem releases its
 * bitmap and removes it. isViewFromObject matches views by identity, because the page key is the
 * view itself. getCount reads the playlist size on each call.
 */
package unnamed;

import com.bumptech.glide.Glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class ImagePagerAdapter extends PagerAdapter {
    private int cachedCount;

    public ImagePagerAdapter(Context context) {
    }

    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(container.getContext());
        Log.i("imagetcontents", imageView == null ? "null" : imageView.toString());
        if (!(imageView == null || imageView.getParent() == null)) {
            ((ViewGroup) imageView.getParent()).removeView(imageView);
        }
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The page view is laid out at 240 by 360 dp, while Glide decodes the image at 80 by 120
        // dp and center-crops it, so FIT_CENTER scales the smaller bitmap up to fit the view.
        imageView.setLayoutParams(new ViewGroup.LayoutParams(DimenUtil.dpToPx(container.getContext(), 240.0f), DimenUtil.dpToPx(container.getContext(), 360.0f)));
        Glide.with(container.getContext()).load(PlaylistManager.getInstance().getItem(position).getPath()).override(DimenUtil.dpToPx(container.getContext(), 80.0f), DimenUtil.dpToPx(container.getContext(), 120.0f)).centerCrop().dontAnimate().into(imageView);
        container.addView(imageView);
        return imageView;
    }

    public void destroyItem(ViewGroup container, int position, Object object) {
        if (!(object == null || !(object instanceof ImageView) || ((ImageView) object).getDrawable() == null)) {
            Drawable drawable = ((ImageView) object).getDrawable();
            if (drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                    ((ImageView) object).setImageDrawable(null);
                }
            }
        }
        container.removeView((View) object);
    }

    public int getCount() {
        int count = PlaylistManager.getInstance().size();
        // When the size differs from the last value seen, the cached count is updated before
        // notifying, so the next call finds the two equal and does not notify again.
        if (count != this.cachedCount) {
            this.cachedCount = count;
            notifyDataSetChanged();
        }
        return count;
    }

    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}

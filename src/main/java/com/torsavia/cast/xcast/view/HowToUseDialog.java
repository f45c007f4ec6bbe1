/*
 * Loads page strings from the how_to_use_pages array, shows one padded TextView per page in a
 * 200dp-high ViewPager inside an AlertDialog, and drives paging from the positive button. The
 * dialog is created first so that listeners can be attached. The page-change listener relabels the
 * button and notifies the PageListener. onShow installs the button's click handler and reports the
 * starting page.
 */
package com.torsavia.cast.xcast.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torsavia.cast.xcast.R;

import unnamed.DimenUtil;

/**
 * Pages that explain how to cast a web video. Next moves on a page; on the last page it closes
 * the dialog. The listener hears every page that gets shown, the first one included.
 */
public class HowToUseDialog {

    public interface PageListener {
        void onPageSelected(HowToUseDialog dialog, int position);
    }

    private PageListener listener;
    private String[] pages;

    public HowToUseDialog(PageListener listener) {
        this.listener = listener;
    }

    public int getPageCount() {
        // Returns 0 until show() has loaded the pages.
        return pages == null ? 0 : pages.length;
    }

    public void show(final Activity activity) {
        // The pages are kept in a field so that getPageCount and the adapter read the same array;
        // each show() reloads it.
        pages = activity.getResources().getStringArray(R.array.how_to_use_pages);
        final ViewPager pager = new ViewPager(activity);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                TextView text = new TextView(activity);
                int padding = DimenUtil.dpToPx(activity, 20);
                text.setPadding(padding, padding, padding, padding);
                text.setTextSize(16);
                // Example: the second of five pages starts with "2/5" followed by a blank line and
                // then the page text.
                text.setText((position + 1) + "/" + pages.length + "\n\n" + pages[position]);
                container.addView(text);
                return text;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // ViewPager keeps only pages near the current one. Removing the view that
                // instantiateItem added keeps the container in step.
                container.removeView((View) object);
            }
        });
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(pager, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                DimenUtil.dpToPx(activity, 200)));

        // create() is used instead of show() so the show listener can be set first. The positive
        // button only exists after the dialog is shown.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.how_to_use)
                .setView(frame)
                .setPositiveButton(R.string.how_to_use_next, null)
                .create();
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // getButton can return null if the dialog is not showing, so the relabel is
                // skipped rather than failing.
                Button next = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (next != null) {
                    // With 3 pages, position 2 shows OK. Paging back to position 1 restores Next.
                    next.setText(position == pages.length - 1 ? R.string.ok : R.string.how_to_use_next);
                }
                if (listener != null) {
                    listener.onPageSelected(HowToUseDialog.this, position);
                }
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // Replacing the button's click listener after show bypasses AlertDialog's
                // dismiss-on-click, so the dialog stays open while the user pages through. Only
                // the last page closes it.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (pager.getCurrentItem() < pages.length - 1) {
                            pager.setCurrentItem(pager.getCurrentItem() + 1);
                        } else {
                            dialog.dismiss();
                        }
                    }
                });
                if (listener != null) {
                    // ViewPager does not call onPageSelected for the page it starts on, so that
                    // page is reported here.
                    listener.onPageSelected(HowToUseDialog.this, pager.getCurrentItem());
                }
            }
        });
        dialog.show();
    }
}

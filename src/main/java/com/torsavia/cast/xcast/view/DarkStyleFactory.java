/*
 * Gives VideoSelectSheet a dark theme by overriding two of its hooks: the popup container, which
 * is a DialogPopup, and a fixed set of colors and drawable resources. Each call to getColorScheme
 * builds a new anonymous ThemeColors, but the values it returns never change.
 */
package com.torsavia.cast.xcast.view;

import android.content.Context;
import android.graphics.Color;

import com.torsavia.cast.xcast.R;
import com.torsavia.cast.xcast.service.PlayService;

import unnamed.VideoSelectSheet;

public class DarkStyleFactory extends VideoSelectSheet {
    public DarkStyleFactory(Context context, PlayService.PlayBinder playService) {
        super(context, playService);
    }

    @Override
    protected Popup createDialog() {
        // Uses the AlertDialog-backed popup, unlike LightStyleFactory, which returns a sliding
        // PopupLayout.
        return new DialogPopup(context);
    }

    @Override
    protected ThemeColors getColorScheme() {
        return new ThemeColors() {
            @Override
            public int getPrimaryTextColor() {
                // parseColor reads eight-digit strings as #AARRGGBB, so here and in the colors
                // below the leading pair is alpha, which makes these texts partly transparent.
                return Color.parseColor("#DECCCCCC");
            }

            @Override
            public int getTitleTextColor() {
                return Color.parseColor("#ffCCCCCC");
            }

            @Override
            public int getSelectedItemColor() {
                return Color.parseColor("#26B24900");
            }

            @Override
            public int getResolutionTextColor() {
                return Color.WHITE;
            }

            @Override
            public int getResolutionBackground() {
                // Returns a drawable resource id rather than a color value, as do the three icon
                // getters below.
                return R.drawable.yellow_holo_rect_dark;
            }

            @Override
            public int getMimeTypeTextColor() {
                return Color.parseColor("#CCFFFFFF");
            }

            @Override
            public int getSecondaryTextColor() {
                return Color.parseColor("#89FFFFFF");
            }

            @Override
            public int getVideoIcon() {
                return R.drawable.web_video_place_holder_dark;
            }

            @Override
            public int getFaqIcon() {
                return R.drawable.ic_icon_faq_dark;
            }

            @Override
            public int getAudioIcon() {
                return R.drawable.web_audio_place_holder_dark;
            }

            @Override
            public int getDividerColor() {
                return Color.parseColor("#FF333333");
            }

            @Override
            public int getBackgroundColor() {
                return Color.parseColor("#FF212121");
            }
        };
    }
}

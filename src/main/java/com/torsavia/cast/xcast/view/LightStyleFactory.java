/*
 * Gives VideoSelectSheet a light theme by overriding two of its hooks: a PopupLayout as the
 * container, and fixed colors and drawable resources. The title and MIME-type text colors call
 * getPrimaryTextColor, so changing that one value changes all three.
 */
package com.torsavia.cast.xcast.view;

import android.content.Context;
import android.graphics.Color;

import com.torsavia.cast.xcast.R;
import com.torsavia.cast.xcast.service.PlayService;

import unnamed.DimenUtil;
import unnamed.VideoSelectSheet;

public class LightStyleFactory extends VideoSelectSheet {
    public LightStyleFactory(Context context, PlayService.PlayBinder playService) {
        super(context, playService);
    }

    @Override
    protected Popup createDialog() {
        // PopupLayout takes the content height first and the top offset second, so this builds a
        // 353 dp panel inside an overlay that is 48 dp shorter than the screen height.
        return new PopupLayout(context,DimenUtil.dpToPx(context,353.0F),DimenUtil.dpToPx(context,48.0F));
    }


    @Override
    protected ThemeColors getColorScheme() {
        return new ThemeColors() {
            @Override
            public int getPrimaryTextColor() {
                // An eight-digit string is read as #AARRGGBB, so the leading pair is alpha and
                // this text is partly transparent black.
                return Color.parseColor("#DE000000");
            }

            @Override
            public int getTitleTextColor() {
                return getPrimaryTextColor();
            }

            @Override
            public int getSelectedItemColor() {
                return Color.parseColor("#1FFF801D");
            }

            @Override
            public int getResolutionTextColor() {
                return Color.WHITE;
            }

            @Override
            public int getResolutionBackground() {
                return R.drawable.yellow_holo_rect;
            }

            @Override
            public int getMimeTypeTextColor() {
                return getPrimaryTextColor();
            }

            @Override
            public int getSecondaryTextColor() {
                // Same black as the primary text with a lower alpha pair, so it looks lighter.
                return Color.parseColor("#8A000000");
            }

            @Override
            public int getVideoIcon() {
                return R.drawable.web_video_place_holder;
            }

            @Override
            public int getFaqIcon() {
                return R.drawable.ic_icon_faq_gray;
            }

            @Override
            public int getAudioIcon() {
                return R.drawable.web_audio_place_holder;
            }

            @Override
            public int getDividerColor() {
                // A six-digit string has no alpha pair, so parseColor makes this color fully
                // opaque.
                return Color.parseColor("#eeeeee");
            }

            @Override
            public int getBackgroundColor() {
                return Color.WHITE;
            }
        };
    }
}

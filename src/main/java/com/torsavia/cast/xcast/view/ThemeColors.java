package com.torsavia.cast.xcast.view;

/**
 * Colors (ARGB ints) and drawable resources of one VideoSelectSheet theme.
 */
public interface ThemeColors {
    int getBackgroundColor();

    int getDividerColor();

    int getTitleTextColor();

    int getSecondaryTextColor();

    int getFaqIcon();

    int getPrimaryTextColor();

    int getSelectedItemColor();

    int getAudioIcon();

    int getVideoIcon();

    int getMimeTypeTextColor();

    int getResolutionTextColor();

    int getResolutionBackground();
}

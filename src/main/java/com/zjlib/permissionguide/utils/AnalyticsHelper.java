package com.zjlib.permissionguide.utils;

/**
 * Holder of the tracker type that AnalyticsConfig can carry. Nothing in the app supplies or calls
 * one: the guide's events go through GuideTracker.
 */
public class AnalyticsHelper {
    public interface Tracker {
    }
}

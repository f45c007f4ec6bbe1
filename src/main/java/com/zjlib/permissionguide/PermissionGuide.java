package com.zjlib.permissionguide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import unnamed.AnalyticsConfig;
import unnamed.GuideTracker;
import unnamed.BatteryGuideDialog;
import unnamed.GuideDialog;
import unnamed.GuideItem;
import unnamed.HuaweiGuide;
import unnamed.LenovoGuide;
import unnamed.MeizuGuide;
import unnamed.NoOpGuide;
import unnamed.OppoGuide;
import unnamed.SamsungGuide;
import unnamed.SonyGuide;
import unnamed.VendorGuide;
import unnamed.XiaomiGuide;
import unnamed.ZteGuide;

/**
 * Guides the user to the settings screen where this app can be let run in the background: the
 * screen of the device's vendor when one of the vendor guides knows it, else the system's battery
 * optimisation list.
 */
public class PermissionGuide {
    private static PermissionGuide instance;

    /** App name and icon shown in the guide dialogs. */
    public AnalyticsConfig config;
    private VendorGuide guide;

    public static synchronized PermissionGuide getInstance() {
        if (instance == null) {
            instance = new PermissionGuide();
        }
        return instance;
    }

    public void init(Activity activity, AnalyticsConfig config) {
        this.config = config;
        GuideTracker.getInstance().setTrackingId(config.trackingId);
    }

    /**
     * Picks the guide of the vendor this device reports (Build.MANUFACTURER) if that guide supports
     * the device; otherwise the no-op guide, which offers nothing.
     */
    public void start(Activity activity) {
        List<VendorGuide> guides = Arrays.asList(new HuaweiGuide(activity), new XiaomiGuide(activity),
                new OppoGuide(activity), new SamsungGuide(activity), new SonyGuide(activity),
                new LenovoGuide(activity), new MeizuGuide(activity), new ZteGuide(activity));
        guide = new NoOpGuide(activity);
        for (VendorGuide vendorGuide : guides) {
            if (vendorGuide.getBrand().equalsIgnoreCase(Build.MANUFACTURER) && vendorGuide.isSupported(activity)) {
                guide = vendorGuide;
                break;
            }
        }
    }

    /**
     * Shows the first guide asked for that the device has: background, protect, then dialog. When
     * none applies and battery is asked for, the common guide to the battery optimisation list.
     */
    public void showGuide(Activity activity, boolean background, boolean protect, boolean dialog, boolean battery) {
        if (guide == null) {
            start(activity);
        }
        GuideItem item = null;
        if (background) {
            item = guide.getBackgroundGuide(activity);
        }
        if (item == null && protect) {
            item = guide.getProtectGuide(activity);
        }
        if (item == null && dialog) {
            item = guide.getDialogGuide(activity);
        }
        if (item == null && battery) {
            item = new GuideItem(1, "common");
            item.intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        }
        if (item == null) {
            return;
        }
        if (item.layoutId == -1) {
            new BatteryGuideDialog().showBatteryGuide(activity, item);
        } else {
            showLayoutGuide(activity, item);
        }
    }

    /**
     * The vendor's own guide layout: an optional picture of the vendor screen (imageName), the app
     * to look for there, Close and Setup.
     */
    private void showLayoutGuide(final Activity activity, final GuideItem item) {
        View layout = LayoutInflater.from(activity).inflate(item.layoutId, null);
        GuideDialog dialog = new GuideDialog(activity) {
            @Override
            public void bindView(View layout) {
                ImageView image = (ImageView) layout.findViewById(R.id.pg_guide_image);
                int imageId = item.imageName == null ? 0
                        : activity.getResources().getIdentifier(item.imageName, "drawable", activity.getPackageName());
                if (imageId != 0) {
                    image.setImageResource(imageId);
                } else {
                    image.setVisibility(View.GONE);
                }
                ((ImageView) layout.findViewById(R.id.pg_app_icon)).setImageResource(config.appIcon);
                ((TextView) layout.findViewById(R.id.pg_app_name)).setText(config.name);
                layout.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
                layout.findViewById(R.id.btn_setup).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            activity.startActivity(item.intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        dismiss();
                    }
                });
            }
        };
        dialog.bindView(layout);
        dialog.setView(layout);
        dialog.show();
    }
}

package com.torsavia.cast.xcast;

import android.content.res.Resources;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens: their resources follow the language chosen in the settings.
 */
public class BaseActivity extends AppCompatActivity {
    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        MyApplication application = MyApplication.getInstance();
        if (application != null)
            MyApplication.applyLocale(resources, application.getLocale());
        return resources;
    }
}

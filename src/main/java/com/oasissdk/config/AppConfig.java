package com.oasissdk.config;

import android.content.Context;

public class AppConfig {

    // Looks a resource up by name and type ("layout", "id", ...) in the app's own package.
    public static int resourceId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}

/*
 * getIdentifier returns 0 for a name it can't find. The search uses the host app's package, so the
 * SDK's resources must be merged into that app.
 */
package com.valnonor.sdk.util;

import android.content.Context;

/**
 * Looks resources up by type and name, so that the SDK's code holds no R constants.
 */
public class MResource {
    public static int getIdByName(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}

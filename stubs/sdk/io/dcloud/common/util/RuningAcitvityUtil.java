/* Stand-in for DCloud's uni mini-program SDK (a host runtime, not served): see README. */
package io.dcloud.common.util;

import android.app.Application;
import android.content.Context;

public class RuningAcitvityUtil {
    /** The name of this process; mini-programs run in processes named after io.dcloud.unimp. */
    public static String getAppName(Context context) {
        String name = Application.getProcessName();
        return name != null ? name : context.getPackageName();
    }
}

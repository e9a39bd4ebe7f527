/*
 * Static helper that schedules an exact alarm through the system AlarmManager, for code running on
 * API level 19 or higher.
 */
package com.teldedex.batteryguru.apiwrapper;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

@TargetApi(19)
public abstract class APILevel19Wrapper
{
    public static void setExactTimer(Context context, int alarmType, long triggerTime, PendingIntent operation)
    {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // AlarmManager.setExact was added in API level 19, which is why the class carries that
        // TargetApi level.
        am.setExact(alarmType, triggerTime, operation);
    }
}

/*
 * Stand-in for Qt for Android's org.qtproject.qt5.android.QtNative, which no reachable
 * registry serves: it only holds the activity that Qt's activity registers.
 */
package org.qtproject.qt5.android;

import android.app.Activity;

public class QtNative
{
    private static Activity m_activity = null;

    public static void setActivity(Activity activity)
    {
        m_activity = activity;
    }

    public static Activity activity()
    {
        return m_activity;
    }
}

/*
 * Names the plug-in class config.xml uses and checks that a GCM project id is set before
 * notifications go on.
 */
package com.melsalia.appcenter;

import android.util.Log;

import com.ibm.mobile.notifications.plugin.UpdateNotificationsPlugin;
import com.ibm.mobile.utilities.PuremeapGcmPersistanceUtility;

/** The update notifications plug-in that config.xml names. */
public class AppCenterNotificationsPlugin extends UpdateNotificationsPlugin {

    @Override
    public boolean check_GCM_project_ID_is_set() {
        String projectId = PuremeapGcmPersistanceUtility.get_GCM_project_id();
        // An empty project id counts as unset, just like a null one.
        if (projectId != null && projectId.length() > 0)
            return true;
        Log.w(ME, cordova.getActivity().getString(R.string.gcm_project_id_needed));
        return false;
    }
}

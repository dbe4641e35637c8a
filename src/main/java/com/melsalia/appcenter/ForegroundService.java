/*
 * Subclasses WLForegroundService without adding or overriding any members.
 */
package com.melsalia.appcenter;

import com.worklight.androidgap.WLForegroundService;

public class ForegroundService extends WLForegroundService {
}

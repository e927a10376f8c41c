package com.lorbedex.plus.receiver;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin that lets the app lock the screen.
 */
public class TurnOffReceiver extends DeviceAdminReceiver {
}

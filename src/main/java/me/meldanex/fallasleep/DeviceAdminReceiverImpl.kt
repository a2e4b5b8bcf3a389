package me.meldanex.fallasleep

import android.app.admin.DeviceAdminReceiver

/**
 * The device admin that lets the sleep timer lock the screen (policy force-lock).
 */
class DeviceAdminReceiverImpl : DeviceAdminReceiver()

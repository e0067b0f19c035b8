/*
 * Permission checks that treat any device below Marshmallow as granted, plus shared request-code
 * and SDK-level constants.
 */
package com.gardatix.chocolate.nm.nologic;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public final class PermissionUtils {

	/**
	 * The request codes are distinct fixed integers used to match permission results back to their
	 * requests.
	 */
	public static int requestCodeOne = 2083;
	public static int requestCodeTwo = 1294; // 00000101 00001110;
	public static int requestCodeThree = 3090; //00001100 00010010;
	public static int SDK_MARSHMALLOW = 23;
	public static int SDK_NOUGAT_MR1 = 25;
	public static int SDK_OREO = 26;
	public static int SDK_OREO_MR1 = 27;
	public static int SDK_PIE = 28;
	public static int SDK_Q = 29;

	public static boolean hasContactsPermission(Context context) {
		// Below Marshmallow, permissions are granted at install, so the check short-circuits to
		// true without querying.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean hasCameraPermission(Context context) {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
	}
}

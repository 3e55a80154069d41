/*
 * Static helpers that turn server responses into errors and describe the device and the app. They
 * build a platform string from Build fields and the package version, and return the manifest
 * metadata as strings and the version name and code. They also provide a device id that is created
 * once and kept in shared preferences. deviceId is cached in the companion, so after the first
 * getDeviceId(context, platform) call every later call returns the same value until setDeviceId
 * replaces it.
 */
package com.dortera.fluttertranso.util

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.text.TextUtils
import com.telnevan.model.HZHResponse
import com.telnevan.model.HZHString
import com.dortera.fluttertranso.TransoException

class Utils {
    companion object {
        const val PREFS_DEVICE_ID = "device_id"
        const val PREFS_FILE = "device_id.xml"

        /**
         * Returns null on success; otherwise it wraps the response code together with the message,
         * which is empty when the data carries no string.
         */
        fun getError(response: HZHResponse) : TransoException? {
            if (response.code == HZHResponse.SUCCESS) {
                return null
            }
            return TransoException(response.code, getErrorMessage(response))
        }

        fun getErrorMessage(response: HZHResponse) : String {
            // The cast throws ClassCastException if data is non-null and of some other type.
            val msg = response.data as HZHString?
            if (msg != null && msg.value != null) {
                return msg.value!!
            }
            return ""
        }

        /**
         * Strips leading and trailing characters at or below ' ', which covers spaces and control
         * characters; it walks forward to the first such-free character, then backward from the
         * end. For example, "  ab\n" ends with startIndex 2 and endIndex 3 and gives "ab"; an
         * all-blank "   " pushes startIndex to 3, past endIndex 2, and gives "".
         */
        private fun trim(value: String?): String {
            if (value == null) {
                return ""
            }
            var startIndex = 0;
            var endIndex = value.length - 1
            var firstLetter = false;
            while (startIndex <= endIndex) {
                val index = if (firstLetter == false) startIndex else endIndex;
                val match = (value.get(index) <= ' ');
                if (firstLetter == false) {
                    if (!match) {
                        firstLetter = true;
                    } else {
                        startIndex++;
                    }
                } else {
                    if (!match) {
                        break;
                    } else {
                        endIndex--;
                    }
                }
            }
            return value.subSequence(startIndex, endIndex + 1).toString();
        }

        /**
         * Any exception gives null, and getPlatform then writes "Vunknown".
         */
        private fun getPackageInfo(context: Context): PackageInfo? {
            try {
                return context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            } catch (e: Exception) {
                e.printStackTrace();
                return null;
            }

        }

        fun getMetadata(context: Context): Map<String, String> {
            val map: MutableMap<String, String> = mutableMapOf()
            // NameNotFoundException from this call is not caught here and reaches the caller.
            val appInfo = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            val keys = appInfo.metaData?.keySet()
            // Each value goes through a string template, so a null value becomes the text "null";
            // with no metaData the map stays empty.
            keys?.forEach { key ->
                map.put(key, "${appInfo.metaData.get(key)}")
            }
            return map;
        }

        /**
         * For example, MANUFACTURER "Acme", BRAND "acme", BOARD "b1", DISPLAY "D1", RELEASE "13"
         * and version "2.1" give "Acme_acme_b1 D1_13 V2.1". An empty versionName appends "unknown"
         * without the V, while missing package info appends "Vunknown".
         */
        fun getPlatform(context: Context): String {
            val sb = StringBuilder();
            sb.append(trim(android.os.Build.MANUFACTURER)).append("_")
                    .append(trim(android.os.Build.BRAND)).append("_")
                    .append(trim(android.os.Build.BOARD)).append(" ")
                    .append(trim(android.os.Build.DISPLAY)).append("_")
                    .append(trim(android.os.Build.VERSION.RELEASE)).append(" ");
            val info = getPackageInfo(context);// 应用版本
            if (info != null) {
                if (TextUtils.isEmpty(info.versionName)) {
                    sb.append("unknown");
                } else {
                    sb.append("V").append(trim(info.versionName));
                }
            } else {
                sb.append("V").append("unknown");
            }
            return sb.toString();
        }

        /**
         * Shared by both getDeviceId overloads and setDeviceId; the no-argument getter returns
         * null until one of the others has set it.
         */
        private var deviceId: String? = null;

        // guards the lazy initialization of deviceId
        var sync = Any()

        fun getDeviceId(): String? {
        return deviceId
    }

        fun setDeviceId(deviceId: String?) {
        Utils.deviceId = deviceId
    }

        fun getDeviceId(context: Context, platform: String): String? {
            var context: Context? = context
            // The application context is used when available, so the preferences lookup is tied to
            // the app rather than to the passed component.
            if (context!!.getApplicationContext() != null) {
                context = context.getApplicationContext()
            }
            // Checked again inside the lock, so two threads racing on a null id create and store
            // only one.
            if (deviceId == null) {
                synchronized(sync) {
                    if (deviceId == null) {
                        val share = context!!.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
                        val oldId = share.getString(PREFS_DEVICE_ID, null)
                        // A stored id is reused whatever platform is passed now, so platform only
                        // shapes the first id ever generated.
                        if (null != oldId) {
                            deviceId = oldId
                        } else {
                            val time = NumberUtil.uuid(null)
                            // For example, platform "android" gives "ADANDROID" followed by the
                            // value from NumberUtil.uuid.
                            deviceId = "AD" + platform.toUpperCase() + time
                            // commit writes before returning, so the new id is on disk before any
                            // caller sees it.
                            share.edit().putString(PREFS_DEVICE_ID, deviceId).commit()
                        }
                    }
                }
            }
            return deviceId
        }

        fun getVersionName(mContext: Context): String {
            var versionName = ""
            try {
                // If the package is not found, the error is printed and "" is returned.
                versionName = mContext.packageManager.getPackageInfo(mContext.packageName, 0).versionName
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }

            return versionName
        }

        fun getVersionCode(mContext: Context): String {
            var versionCode = 0
            try {
                // On NameNotFoundException the result stays 0, so the method returns "0".
                versionCode = mContext.packageManager.getPackageInfo(mContext.packageName, 0).versionCode;
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }

            return versionCode.toString()
        }

    }
}

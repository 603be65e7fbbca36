/*
 * Builds a plain-text diagnostic report and saves it to a document Uri. The report holds the app
 * version, the API level, the current UTC instant, the grant state of three SMS and notification
 * permissions, the scan counters and timestamps from the "settings" preferences, and whether
 * notifications are enabled; write() stores that text as UTF-8.
 */
package in.wellefen.app;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Keys missing from the preferences print as 0 or false, and each permission prints true only when
 * checkSelfPermission reports it granted. write opens the Uri in "wt" mode, replacing any existing
 * content, and throws IOException when the resolver returns no stream.
 */
final class Diagnostics{public static String text(Context c)throws PackageManager.NameNotFoundException{var prefs=c.getSharedPreferences("settings",Context.MODE_PRIVATE);var b=new StringBuilder();b.append("WelleFen diagnostics\nVersion ").append(c.getPackageManager().getPackageInfo(c.getPackageName(),0).versionName).append("\nAndroid API ").append(Build.VERSION.SDK_INT).append("\nGenerated UTC ").append(java.time.Instant.now());for(String item:new String[]{"READ_SMS","RECEIVE_SMS","POST_NOTIFICATIONS"})b.append('\n').append(item).append(' ').append(c.checkSelfPermission("android.permission."+item)==PackageManager.PERMISSION_GRANTED);for(String item:new String[]{"scan_checked","scan_total","scan_saved","scan_errors","scan_unrecognised","scan_unsupported"})b.append('\n').append(item).append(' ').append(prefs.getInt(item,0));for(String item:new String[]{"sms_completed_v20","scan_newest_sms","scan_progress_at","sms_capture_from"})b.append('\n').append(item).append(' ').append(prefs.getLong(item,0));b.append("\nscan_running ").append(prefs.getBoolean("scan_running",false)).append("\nNotifications enabled ").append(c.getSystemService(NotificationManager.class).areNotificationsEnabled()).append('\n');return b.toString();}public static void write(Context c,Uri u)throws PackageManager.NameNotFoundException,java.io.IOException{try(OutputStream o=c.getContentResolver().openOutputStream(u,"wt")){if(o==null)throw new java.io.IOException("Missing destination");o.write(text(c).getBytes(StandardCharsets.UTF_8));}}}

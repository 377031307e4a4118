/*
 * Gets the device location for a DSBridge caller and reports each outcome as a JSON string with
 * code, reason, Latitude and Longitude keys through a CompletionHandler. getInstance stores the
 * Activity and the LocationManager in static fields that the location and status methods read, so
 * it must run before them, and again after removeLisoner clears the manager. initPermissionForGPS
 * checks runtime permissions and then hands off to formListenerGetLocation. That method compares
 * the system location mode with the requested provider, shows a settings dialog with an error code
 * when they do not match, and otherwise registers a single listener that streams fixes. The
 * remaining methods read GPS satellite status and log it.
 */
package com.midevia.magicBox.http;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.midevia.magicBox.R;
import com.midevia.magicBox.utils.CustomeToast;
import com.midevia.magicBox.view.QuitAppDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import wendu.dsbridge.CompletionHandler;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class LocationUtil {
    /**
     * Created lazily on the first getInstance call and never reset, so every caller shares this
     * one object and the static state below.
     */
    private static LocationUtil instance;
    private static final String TAG = "LocationUtil";
    /**
     * Replaced on every getInstance call, so dialogs, permission checks and settings intents use
     * the Activity passed most recently.
     */
    private static Activity mActivity;
    /**
     * Set to null by removeLisoner; any method that uses it afterwards throws NullPointerException
     * until getInstance runs again.
     */
    private static LocationManager locationManager;
    /**
     * Static like the manager, so a listener registered through one getInstance call is still
     * found and replaced by the next formListenerGetLocation.
     */
    private static LocationListener locationListener;

    public static LocationUtil getInstance(Activity activity) {
        mActivity = activity;
        if (instance == null) {
            instance = new LocationUtil();
        }
        // Fetched again on every call, which is what restores the manager after removeLisoner has
        // cleared it.
        locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
        return instance;
    }

    /**
     * Looks only at the GPS provider and does nothing when it is on. When it is off, it asks the
     * user to open the location settings screen, started for result with request code 0.
     */
    public static void isOpenGPS() {
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
            dialog.setMessage(mActivity.getString(R.string.warning_noGPS));
            dialog.setPositiveButton(mActivity.getString(R.string.ensure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    mActivity.startActivityForResult(intent, 0);
                }
            });
            dialog.setNegativeButton(mActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    /**
     * On Android M and later, both coarse and fine location must already be granted. If either is
     * missing, it asks for them with request code 1 and completes the handler at once with code
     * "4" and empty coordinates, without waiting for the answer, so a location is only obtained by
     * a later call. Below M no runtime check is made here.
     */
    public void initPermissionForGPS(final String provider, final long minTime, final CompletionHandler<String> handler) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                OKhttpMain.getInstance().showLocationPermissionDialog(mActivity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                Map<String, String> map = new HashMap<>();
                map.put("code", "4");
                map.put("reason", "没有获取GPS权限");
                map.put("Latitude", "");
                map.put("Longitude", "");
                Gson gson = new Gson();
                if (handler != null) {
                    handler.complete(gson.toJson(map));
                }

            } else {
                formListenerGetLocation(provider, minTime, handler);
            }


        } else {
            formListenerGetLocation(provider, minTime, handler);
        }

    }

    /**
     * Error results use complete and return before any listener is registered: "0" when location
     * is off, "1" when "gps" is asked for without satellite mode, and "2" when "network" is asked
     * for without network mode. The providers argument must not be null, since a switch on a null
     * String throws NullPointerException.
     */
    public void formListenerGetLocation(String providers, long minTime, final CompletionHandler<String> handler) {
        Log.i(TAG, "kaishi：");
        String provider;
        // Using LOCATION_MODE_OFF as the default means a missing setting is treated the same as
        // location switched off.
        int state = Settings.Secure.getInt(mActivity.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        // Checked before the provider switch, so mode off yields code "0" whatever provider was
        // requested.
        if (state == Settings.Secure.LOCATION_MODE_OFF) {
            QuitAppDialog quitGPSDialog = new QuitAppDialog(mActivity, R.style.dialog, mActivity.getString(R.string.warning_nolocation), new QuitAppDialog.OnCloseListener() {

                @Override
                public void onClick(Dialog dialog, boolean confirm) {
                    if (confirm) {
                        mActivity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        dialog.dismiss();
                    }
                }
            }).setTitle("").setNegativeButton(mActivity.getString(R.string.cancel)).setPositiveButton(mActivity.getString(R.string.gotoset));
            quitGPSDialog.show();
            Map<String, String> map = new HashMap<>();
            map.put("code", "0");
            map.put("reason", "没有打开定位服务");
            map.put("Latitude", "");
            map.put("Longitude", "");
            Gson gson = new Gson();
            if (handler != null) {
                handler.complete(gson.toJson(map));
            }
            return;
        }
        // For example, "gps" while the mode is BATTERY_SAVING shows the GPS dialog, completes with
        // code "1" and registers nothing. An unknown name such as "passive" reaches the default
        // branch and is used unchanged, with no mode check beyond the off test above.
        switch (providers) {

            case LocationManager.GPS_PROVIDER:
                if (state == Settings.Secure.LOCATION_MODE_SENSORS_ONLY || state == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                    provider = LocationManager.GPS_PROVIDER;
                } else {
                    QuitAppDialog quitGPSDialog = new QuitAppDialog(mActivity, R.style.dialog, mActivity.getString(R.string.warning_noGPS), new QuitAppDialog.OnCloseListener() {

                        @Override
                        public void onClick(Dialog dialog, boolean confirm) {
                            if (confirm) {
                                mActivity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                dialog.dismiss();
                            }
                        }
                    }).setTitle("").setNegativeButton(mActivity.getString(R.string.cancel)).setPositiveButton(mActivity.getString(R.string.gotoset));
                    quitGPSDialog.show();
                    Map<String, String> map = new HashMap<>();
                    map.put("code", "1");
                    map.put("reason", "没有打开GPS");
                    map.put("Latitude", "");
                    map.put("Longitude", "");
                    Gson gson = new Gson();
                    if (handler != null) {
                        handler.complete(gson.toJson(map));
                    }
                    return;
                }

                break;
            case LocationManager.NETWORK_PROVIDER:
                if (state == Settings.Secure.LOCATION_MODE_BATTERY_SAVING || state == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                    provider = LocationManager.NETWORK_PROVIDER;
                } else {
                    QuitAppDialog quitGPSDialog = new QuitAppDialog(mActivity, R.style.dialog, mActivity.getString(R.string.warning_nonetworlocation), new QuitAppDialog.OnCloseListener() {

                        @Override
                        public void onClick(Dialog dialog, boolean confirm) {
                            if (confirm) {
                                mActivity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                dialog.dismiss();
                            }
                        }
                    }).setTitle("").setNegativeButton(mActivity.getString(R.string.cancel)).setPositiveButton(mActivity.getString(R.string.gotoset));
                    quitGPSDialog.show();
                    Map<String, String> map = new HashMap<>();
                    map.put("code", "2");
                    map.put("reason", "没有打开网络位服务");
                    map.put("Latitude", "");
                    map.put("Longitude", "");
                    Gson gson = new Gson();
                    if (handler != null) {
                        handler.complete(gson.toJson(map));
                    }
                    return;
                }
                break;
            case "best":
                // Prefer GPS when satellites are enabled, otherwise fall back to the network provider
                if (state == Settings.Secure.LOCATION_MODE_SENSORS_ONLY || state == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                    provider = LocationManager.GPS_PROVIDER;
                } else if (state == Settings.Secure.LOCATION_MODE_BATTERY_SAVING) {
                    provider = LocationManager.NETWORK_PROVIDER;
                } else {
                    // Reached only for a mode value other than the three enabled ones; the empty
                    // name is still passed to requestLocationUpdates below.
                    provider = "";
                }
                break;
            default:
                provider = providers;
                break;
        }
        // The listener of an earlier call is unregistered first, so only the newest one gets
        // fixes and removeLisoner stops it.
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        // Each fix goes out through setProgressData rather than complete, so the same handler
        // receives repeated code "200" results. Coordinates become strings by concatenation, so
        // latitude 31.23 is sent as "31.23". The status and provider callbacks are empty, so a
        // provider turned off later sends nothing to the handler.
        locationListener = new LocationListener() {

            @Override
            public void onLocationChanged(Location location) {

                Map<String, String> map = new HashMap<>();
                map.put("code", "200");
                map.put("reason", "");
                map.put("Latitude", location.getLatitude() + "");
                map.put("Longitude", location.getLongitude() + "");
                Gson gson = new Gson();
                if (handler != null) {
                    handler.setProgressData(gson.toJson(map));
                }
                Log.i(TAG, "纬度：" + location.getLatitude());
                Log.i(TAG, "经度：" + location.getLongitude());
                Log.i(TAG, "海拔：" + location.getAltitude());
                Log.i(TAG, "时间：" + location.getTime());
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }
        };
        // Needs at least one of fine or coarse permission, while initPermissionForGPS wants both.
        // With neither, it returns without completing the handler, and the new listener is stored
        // but never registered.
        if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }
        // A minDistance of 0 means updates are limited only by minTime in milliseconds. This
        // overload delivers fixes on the calling thread's Looper, so the call must come from a
        // thread that has one, such as the main thread.
        locationManager.requestLocationUpdates(provider, minTime, 0.0f, locationListener);

    }

    /**
     * Stops fix delivery and drops the manager. The listener field stays set, so the next
     * formListenerGetLocation after getInstance calls removeUpdates on it once more.
     */
    public void removeLisoner() {
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        locationManager = null;
    }


    public void getLocation() {
        Location location = null;
        if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }
        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }


    /**
     * Registers a GpsStatus listener on the current manager, and each call adds another one. On
     * every satellite status event it counts the reported satellites and those used in the fix,
     * logs both counts and shows the used count in a long toast.
     */
    public void getStatusListener() {
        GpsStatus.Listener listener = new GpsStatus.Listener() {
            @Override
            public void onGpsStatusChanged(int event) {
                switch (event) {
                    case GpsStatus.GPS_EVENT_FIRST_FIX:
                        Log.i(TAG, "第一次定位");
                        break;
                    case GpsStatus.GPS_EVENT_STARTED:
                        break;
                    case GpsStatus.GPS_EVENT_STOPPED:
                        break;
                    case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                        if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                            return;
                        }
                        GpsStatus gpsStatus = locationManager.getGpsStatus(null);
                        int maxsateilites = gpsStatus.getMaxSatellites();

                        Iterator<GpsSatellite> iterator = gpsStatus.getSatellites().iterator();
                        int count = 0;
                        int usedCount = 0;
                        // The loop ends when the iterator runs out or count passes maxSatellites,
                        // so at most maxSatellites + 1 are counted. With a maximum of 3, count can
                        // reach 4.
                        while (iterator.hasNext() && count <= maxsateilites) {
                            count++;

                            GpsSatellite gpsSatellite = iterator.next();
                            if (gpsSatellite.usedInFix()) {
                                usedCount++;
                            }
                        }
                        Log.i(TAG, "搜索到：" + count + "颗卫星");
                        Log.i(TAG, "有效：" + usedCount + "颗卫星");
                        CustomeToast.showText(mActivity, "有效：" + usedCount + "颗卫星", Toast.LENGTH_LONG);
                        break;
                }
            }
        };
        locationManager.addGpsStatusListener(listener);
    }

    /**
     * Takes a snapshot of the satellites the manager reports, capped like the status listener at
     * maxSatellites + 1 entries, and logs the time to first fix. It returns null rather than an
     * empty list when neither location permission is granted, so callers must check for null.
     */
    public static List<GpsSatellite> getGpsStatus() {
        List<GpsSatellite> list = new ArrayList<GpsSatellite>();
        if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return null;
        }
        GpsStatus gpsStatus = locationManager.getGpsStatus(null);
        int maxsateilites = gpsStatus.getMaxSatellites();
        int timefix = gpsStatus.getTimeToFirstFix();
        Log.i(TAG, "第一次定位时间:" + timefix);
        Iterator<GpsSatellite> iterator = gpsStatus.getSatellites().iterator();
        int count = 0;

        while (iterator.hasNext() && count <= maxsateilites) {
            count++;

            GpsSatellite gpsSatellite = iterator.next();
            list.add(gpsSatellite);
        }
        return list;
    }

    //------------------获得单个卫星GPS状态信息----------------------------------------------------

    public static void getGpsStatelliteInfo(GpsSatellite gpsSatellite) {
        // Only logs the satellite's azimuth, elevation, PRN, signal-to-noise ratio, almanac and
        // ephemeris flags and whether it was used in the fix; nothing is returned or stored.
        float azimuth = gpsSatellite.getAzimuth();
        float elevation = gpsSatellite.getElevation();
        int prn = gpsSatellite.getPrn();
        float snr = gpsSatellite.getSnr();
        boolean hasAlmanac = gpsSatellite.hasAlmanac();
        boolean hasEphemeris = gpsSatellite.hasEphemeris();
        boolean used = gpsSatellite.usedInFix();
        Log.i(TAG, "卫星的方位角：" + azimuth);
        Log.i(TAG, "卫星的高度：" + elevation);
        Log.i(TAG, "卫星的伪随机噪声码：" + prn);
        Log.i(TAG, "卫星的信噪比：" + snr);
        Log.i(TAG, "卫星是否有年历表：" + hasAlmanac);
        Log.i(TAG, "卫星是否有星历表：" + hasEphemeris);
        Log.i(TAG, "卫星是否被用于近期的GPS修正计算：" + used);

    }
}

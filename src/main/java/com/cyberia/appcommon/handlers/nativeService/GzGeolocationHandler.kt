/*
 * Answers the page's getGeolocation request with a single latitude and longitude fix. handle picks
 * a provider, asks for fine-location permission through withPermissions, and then requests one
 * update delivered on the main looper. Each outcome returns through callback: coordinates with a
 * null error, or an error message with a JSON errorCode. The code is -1 when the provider is
 * switched off and -2 for the other failures. Exceptions raised synchronously during setup are
 * reported as a system error with no JSON.
 */
package com.cyberia.appcommon.handlers.nativeService

import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.util.Log
import android.webkit.WebView

import com.cyberia.appcommon.R
import com.cyberia.appcommon.handlers.GzNativeHandler
import com.cyberia.appcommon.withPermissions

import org.json.JSONException
import org.json.JSONObject

class GzGeolocationHandler():GzNativeHandler{
    override fun getNames(): Array<String> {
        return arrayOf("getGeolocation")
    }

    override fun handle(view: WebView, name: String, callback: (String?, JSONObject?) -> Unit, param: JSONObject?) {
        val activity = view.context as Activity
        try {

            val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Network is preferred over GPS: with both enabled, network is chosen, and with only
            // GPS enabled, GPS is used.
            val provider: String? = when {
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
                else -> null
            }

            // When no provider is enabled, the request ends at once with errorCode -2, before any
            // permission prompt.
            if (provider == null) {
                val err = JSONObject().apply {
                    put("errorCode", -2)
                }
                callback("no location service provider", err)
                return
            }

            val message = activity.getString(R.string.require_location_permission)

            activity.withPermissions(true, message, arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION), {
                // Each listener path that answers the page also removes the listener, so at most
                // one of them replies.
                locationManager.requestSingleUpdate(provider, object : LocationListener {
                    override fun onLocationChanged(location: Location) {
                        val result = JSONObject().apply {
                            try {
                                // A JSONException here is caught and printed, so the callback
                                // still fires, possibly with an incomplete object.
                                put("latitude", location.latitude)
                                put("longitude", location.longitude)
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }
                        callback(null, result)

                        locationManager.removeUpdates(this)
                    }

                    // Any status change counts as failure: it is logged, answered with errorCode
                    // -2, and the listener is removed, so a later fix never reaches the page.
                    override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
                        Log.d("LocationService", "%s %s %s".format(provider, status, extras))
                        val err = JSONObject().apply {
                            try {
                                put("errorCode", -2)
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }
                        callback("location service not available", err)
                        locationManager.removeUpdates(this)
                    }

                    // Enabling a provider needs no reply, so the request keeps waiting.
                    override fun onProviderEnabled(provider: String) {

                    }

                    // The distinct code -1 marks a provider that was turned off while the request
                    // was pending.
                    override fun onProviderDisabled(provider: String) {
                        val err = JSONObject().apply {
                            try {
                                put("errorCode", -1)
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }
                        callback("user disabled location service provider", err)
                        locationManager.removeUpdates(this)
                    }

                }, Looper.getMainLooper())
            }, {
                // The second lambda reports the missing permission with errorCode -2.
                val err = JSONObject().apply {
                    put("errorCode", -2)
                }
                callback("don't have location service permission", err)
            })
        } catch (e: Exception) {
            // Only exceptions thrown while setting up land here; failures inside the listener
            // happen later, outside this try.
            callback("system error: ${e.localizedMessage}", null)
        }
    }



}

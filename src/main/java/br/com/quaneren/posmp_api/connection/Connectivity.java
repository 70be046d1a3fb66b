/*
 * Takes a snapshot of the device's network state (active connection type, SIM operator and serial,
 * preferred APN name) and uses it to decide whether HTTP traffic goes through a fixed proxy. The
 * constructor and refreshInfo fill the fields. ShouldUsePrivateSIMSettings reads them, and both
 * setSystemProxy and getConnection depend on that decision. The result is therefore only as
 * current as the last refreshInfo call.
 */
package br.com.quaneren.posmp_api.connection;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

public class Connectivity {
    private static final String TAG = "Connectivity";

    private NetConnection    connectionType;

    /**
     * Substrings matched against the preferred APN name; any match on a mobile connection turns
     * the proxy on.
     */
    private static final String[] APN_URL = new String[] { "banrisul","bcvero.com.br" };
    private String apnInfo;

    private String simOperator;
    private String simSerial;

    /**
     * Proxy endpoint used both for the JVM-wide properties in setSystemProxy and for the
     * per-connection Proxy objects in getConnection.
     */
    private static final String PROXY_IP = "192.168.102.1";
    private static final int PROXY_PORT = 41040;

    public enum NetConnection {
        NET_UNAVAILABLE,
        NET_WIFI, NET_MOBILE
    }

    public Connectivity(Context context) {
        refreshInfo(context);
    }

    /**
     * Rebuilds all cached state. Call it again after the network changes, because every getter and
     * the proxy decision read only these fields.
     */
    public void refreshInfo(Context context) {
        NetworkInfo net = getNetworkInfo(context);
        // A connected network that is neither Wi-Fi nor mobile, such as Ethernet, is still
        // recorded as NET_UNAVAILABLE.
        if (isConnected(net)) {
            if (isConnectedWifi(net))
                connectionType = NetConnection.NET_WIFI;
            else if (isConnectedMobile(net))
                connectionType = NetConnection.NET_MOBILE;
            else
                connectionType = NetConnection.NET_UNAVAILABLE;
        } else {
            connectionType = NetConnection.NET_UNAVAILABLE;

        }

        // Without READ_PHONE_STATE, or when the telephony calls throw, both SIM fields are set to
        // empty strings, and the getters return those.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            try
            {
                TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
                simOperator = telephonyManager.getNetworkOperatorName();
                simSerial = telephonyManager.getSimSerialNumber();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                simOperator = "";
                simSerial = "";
            }
        }
        else
        {
            simOperator = "";
            simSerial = "";
        }

        // Reset before the query so that a missing row, a null cursor or a SecurityException
        // leaves an empty string; that empty string contains none of the APN_URL entries.
        apnInfo = "";
        try
        {
            String[] projection = new String[]{"apn"};
            Uri uri = Uri.parse("content://telephony/carriers/preferapn");
            ContentResolver c = context.getContentResolver();
            Cursor cr = c.query(uri, projection, null, null, null);
            if (cr != null) {
                if (cr.getCount() > 0)
                {
                    cr.moveToFirst();
                    apnInfo = cr.getString(cr.getColumnIndex("apn"));
                }
                cr.close();
            }
        }
        catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    private NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager)
                context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivity.getActiveNetworkInfo();
    }

    private boolean isConnected(NetworkInfo net) {
        if (net != null)
            return net.isConnected();
        else
            return false;
    }

    private boolean isConnectedWifi(NetworkInfo net) {
        if (net != null)
            return (net.isConnected() &&
                    (net.getType() == ConnectivityManager.TYPE_WIFI));
        else
            return false;
    }

    private boolean isConnectedMobile(NetworkInfo net) {
        if (net != null)
            return (net.isConnected() &&
                    (net.getType() == ConnectivityManager.TYPE_MOBILE));
        else
            return false;
    }

    public NetConnection getConnectionType() {
        return connectionType;
    }

    public String getSimOperator() {
        return simOperator;
    }

    public String getSimSerial() {
        return simSerial;
    }

    /**
     * True only on a mobile connection whose cached APN name contains one of the APN_URL entries.
     * For example, an APN name containing the second entry still yields false while on Wi-Fi.
     */
    public boolean ShouldUsePrivateSIMSettings() {
        boolean result = false;
        if (connectionType == NetConnection.NET_MOBILE) {
            for (String nome_apn : APN_URL) {
                if (apnInfo.contains(nome_apn)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Sets or clears the JVM-wide http and https proxy properties, so the change reaches every
     * later connection in the process that reads them. Passing true has an effect only when the
     * private-SIM condition holds; otherwise the properties are set to empty strings.
     */
    public void setSystemProxy(boolean enable) {
        if (enable && ShouldUsePrivateSIMSettings()) {
            System.setProperty("https.proxyHost", PROXY_IP);
            System.setProperty("https.proxyPort", String.valueOf(PROXY_PORT));

            System.setProperty("http.proxyHost", PROXY_IP);
            System.setProperty("http.proxyPort", String.valueOf(PROXY_PORT));
        } else {
            System.setProperty("https.proxyHost", "");
            System.setProperty("https.proxyPort", "");

            System.setProperty("http.proxyHost", "");
            System.setProperty("http.proxyPort", "");
        }
    }

    /**
     * Opens a URLConnection without connecting it. The connection goes through the HTTP proxy when
     * the private-SIM condition holds, and directly otherwise. A malformed URL or any other
     * exception is printed and null is returned.
     */
    public URLConnection getConnection(String url) {
        try {
            URL myURL = new URL(url);
            URLConnection conn = null;
            if (ShouldUsePrivateSIMSettings()) {
                Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(PROXY_IP, PROXY_PORT));
                conn = myURL.openConnection(proxy);
            } else {
                conn = myURL.openConnection();
            }
            return conn;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public URLConnection getConnection(URL url) {
        try {
            URLConnection conn = null;
            if (ShouldUsePrivateSIMSettings()) {
                Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(PROXY_IP, PROXY_PORT));
                conn = url.openConnection(proxy);
            } else {
                conn = url.openConnection();
            }
            return conn;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}

/*
 * Chooses the host for ad requests. getHost returns the dev host when the global "use_dev4" flag
 * is set, otherwise a host cached in preferences, otherwise the default host, and in that last
 * case it also starts one background job. That job downloads a JSON server list, times an HTTPS
 * fetch of check.txt on each listed host, and saves the fastest one as the cached host. The
 * `attempting` flag, shared with the job's callbacks, keeps a second job from starting while one
 * is still running.
 */
package com.elrorio.adsdk.util.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elrorio.adsdk.util.Executor;
import com.elrorio.adsdk.util.ThreadTask;
import com.elrorio.adsdk.util.ads.Close;
import com.elrorio.adsdk.util.ads.FileCacheUtils;
import com.elrorio.adsdk.util.ads.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pings specified servers and returns the ip/domain of the fastest responding one. 
 */
public class AdServerChooser {

    private final Context context;

    /**
     * Both hosts are read from system properties once, when the class loads, so an override only
     * takes effect if the property is set before this class is first used.
     */
    public static final String DEV_HOST = System.getProperty("adsdk.ad.devhost", "staging.adhost.example");
    public static final String DEFAULT_HOST = System.getProperty("adsdk.ad.host", "primary.adhost.example");
        
    public AdServerChooser( Context context )
    {
        // Keeps the application context, so the chooser does not hold on to a short-lived caller
        // context such as an Activity.
        this.context = context.getApplicationContext();
    }
    
    public String getHost()
    {
        SharedPreferences prefs = context.getSharedPreferences("com.elrorio.adsdk.mediation.Ads.GlobalSettings", Context.MODE_PRIVATE);
 
        // The dev flag lives in a different preferences file from the cached host, and it wins
        // over the cached host.
        boolean use_dev4 = prefs.getBoolean("use_dev4", false); 
        if( use_dev4 )
            return DEV_HOST;
        
        // Once a host is cached, it is returned on every call and no more pings start until
        // something overwrites the cached value.
        if( getCachedHost() != null ){
            return getCachedHost();
        }else{
            // The first call without a cache always gets the default host, and the background
            // result only affects later calls.
            if( !attempting ) attemptPing();
            return DEFAULT_HOST;
        }
    }
    
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * The returned milliseconds cover the keystore load as well as the check.txt fetch. An
     * IOException goes up to chooseBestHost, which skips that host.
     */
    private long ping(String host) throws IOException {
        final long start =  System.currentTimeMillis();
        final URL url = new URL("https://" + host + "/check.txt");
        FileCacheUtils.loadAdsKeystores("https://"+host, context, null);
        InputStream is = null;                        
        try {                        
            URLConnection conn = url.openConnection();                        
            is = conn.getInputStream();
            // Sizes the buffer from available() at this moment, and the read count is only logged.
            byte[] buf = new byte[is.available()];                        
            Log.d("AdServerChooser -> ping(bytes received): ",Integer.toString(is.read(buf)));
            
        } finally {
            Close.safeClose(is);
        }                
        return System.currentTimeMillis()-start;                
    }
    
    private String chooseBestHost(List<String> hosts) {
        // An empty list or no connected network returns the default host without pinging any host.
        if( hosts == null || hosts.size() == 0 || !isNetworkAvailable() )
            return DEFAULT_HOST;
        String bestHost = null;
        // Starting at Long.MAX_VALUE lets the first successful ping become the best. Because the
        // test is a strict <, ties keep the earlier host: times 120, 80, 80 choose the second
        // host. If every ping throws, bestHost stays null and null is returned.
        long min = Long.MAX_VALUE;
        for (String s : hosts) {
            try {
                long ping = ping(s);
                if (ping < min) {
                    min = ping;
                    bestHost = s;
                }
            } catch (IOException e) {
                Log.d("AdServerChooser -> chooseBestHost: ",e.getMessage());
            }                        
        }
        return bestHost;
    }

    private String getBestServerFromJSON( JSONObject json )
    {
        if( json == null )
            return DEFAULT_HOST;
        try {
            // The list must look like {"servers":[...]}. A missing "servers" key throws
            // JSONException, which is caught, and the default host is returned.
            JSONArray jsonResponces = json.getJSONArray("servers");
            
            final List<String> hosts = new ArrayList<String>(); 
            for (int i = 0; i < jsonResponces.length(); i++) {
                String host = jsonResponces.getString(i);
                 
                hosts.add(host);
            }
            
            return chooseBestHost(hosts);
            
        } catch (JSONException e) {
            Log.d("AdServerChooser -> getBestServerFromJSON: ",e.getMessage());
        }
        return DEFAULT_HOST;
    }
    
    private void saveCachedHost( String host )
    {
        SharedPreferences prefs = context.getSharedPreferences("com.elrorio.adsdk.AdServerChooser", Context.MODE_PRIVATE);
        prefs.edit().putString("cached_host", host).apply();
    }
    
    private String getCachedHost( )
    {
        SharedPreferences prefs = context.getSharedPreferences("com.elrorio.adsdk.AdServerChooser", Context.MODE_PRIVATE);
        
        String host = prefs.getString("cached_host", null);
        
        return host;
    }
    
    
    /**
     * Set on the caller's thread before the task is submitted, and cleared in both the success and
     * failure callbacks, so a later getHost can try again.
     */
    private boolean attempting = false;
    private void attemptPing()
    {
        attempting = true;
        Executor.getInstance().execute(new ThreadTask<String>() {
            
            @Override
            protected String doInBackground() throws Exception {
                // The server-list URL can be overridden with a system property.
                URL serversDownloadUrl = new URL(System.getProperty("adsdk.serverlist.url", "https://serverlist.example/servers.json"));
                
                URLConnection uc = serversDownloadUrl.openConnection();
                InputStream is = uc.getInputStream();
                
                BufferedReader in = new BufferedReader(new InputStreamReader(is));

                String inputLine;
                StringBuilder responses = new StringBuilder();
                
                try {
                    // Lines are joined with no separator, which is fine for JSON text.
                    while ((inputLine = in.readLine()) != null)
                        responses.append(inputLine);
                } finally {
                    Close.safeClose(in);
                }
             
                JSONObject json = new JSONObject(responses.toString());
                // The host pings also run here on the background thread, not on the thread that
                // called getHost.
                return getBestServerFromJSON(json);
            }
            
            @Override
            protected void onCompleted(String result) {
                attempting = false;
                // The saved value is what the next getHost call returns.
                saveCachedHost(result);
            }
            
            @Override
            protected void onFailed(Exception e) {
                // Nothing is cached on failure, so the next getHost without a cache starts a new
                // attempt.
                attempting = false;
            }
        });
    }

}

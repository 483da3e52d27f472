/*
 * Looks up the device's country, country code and city from a JSON web service in a background
 * AsyncTask. It caches them in cst15.arp under starter.FolderPath as "country:code:city". The URL
 * comes from the adok.country system property, with a default when the property is unset.
 * doInBackground returns the trimmed body or an error string, and onPostExecute ignores it.
 */
package arp.com.adok;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class getCountry extends AsyncTask<String, Void, String> {

    Context AppContext;

    String ServerName = "";

    public getCountry(Context C) {
        ServerName = "";
        AppContext = C;
    }

    @Override
    protected String doInBackground(String... arg0) {

        try {

            // Relaxes StrictMode on the worker thread on versions after Froyo, so the network
            // calls below are not reported as policy violations.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
            {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }
            URL url = new URL(System.getProperty("adok.country", "http://ip-api.com/json"));

            HttpURLConnection conn = (HttpURLConnection) url
                    .openConnection();
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);

            StringBuilder sb = new StringBuilder();
            try {
                int HttpResult = conn.getResponseCode();
                // Only a 200 response body is read. Any other status leaves sb empty; the JSON
                // parse of "" then fails and nothing is written.
                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    try (BufferedReader streamReader = new BufferedReader(new InputStreamReader(
                            conn.getInputStream()), 8192)) {

                        String inputStr;
                        while ((inputStr = streamReader.readLine()) != null)
                            sb.append(inputStr);
                    }
                }
            } finally {
                conn.disconnect();
            }

            // result returned through sb (as String)
            if (sb.toString().trim().compareTo("-1") != 0) {
                String country = "";
                String city = "";
                String cCode = "";

                // Keys are read in order. If country is present but a later key is missing, the
                // catch leaves city or code empty and the file still gets a line such as "X::". A
                // full reply {"country":"X","countryCode":"XY","city":"Z"} gives "X:XY:Z".
                try {
                    JSONObject obj = new JSONObject(sb.toString().trim());
                    country = obj.getString("country");
                    city = obj.getString("city");
                    cCode = obj.getString("countryCode");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (country.compareTo("") != 0)
                {
                    starter.writeFile(starter.FolderPath, "cst15.arp",country + ":" + cCode + ":" + city);
                }
            }

            return sb.toString().trim();
        } catch (Exception e) {
            // URL, connection and read failures come back as an "Exception: ..." string instead of
            // propagating.
            return "Exception: " + e.getMessage();
        }
    }

    @Override
    protected void onPostExecute(String result) {
    }

    /**
     * Joins the object's entries into a form-encoded string in the key iterator's order,
     * URL-encoding each key and value as UTF-8. {"a":"1 2","b":"x"} gives "a=1+2&b=x", and an
     * empty object gives "".
     */
    public String getPostDataString(JSONObject params) throws Exception {

        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<String> itr = params.keys();

        while (itr.hasNext()) {

            String key = itr.next();
            Object value = params.get(key);

            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));

        }
        return result.toString();
    }
}

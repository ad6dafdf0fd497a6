/*
 * Performs one blocking HTTPS POST on the AsyncTask worker thread and hands the reply text to the
 * UI thread, where it is written to the log.
 */
package com.eldefen.control.adapters;

import android.os.AsyncTask;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Posts a JSON body to an HTTPS URL and returns the response text. params[0] is the URL and params[1]
 * is the body.
 */
public class SendJSON extends AsyncTask<String, Void, String> {

    @Override
    protected String doInBackground(String... params)
    {
        HttpsURLConnection connection = null;
        String response = "";
        try
        {
            URL url = new URL(params[0]);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            // Send request
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            // writeBytes keeps only the low eight bits of each char, so the body goes out as one
            // byte per character.
            wr.writeBytes(params[1]);
            wr.flush();
            wr.close();

            // get response

            InputStream in= connection.getInputStream();
            InputStreamReader reader= new InputStreamReader(in);
            int data= reader.read();

            // Reads one char at a time and appends it to the string until read returns -1 at the
            // end of the stream.
            while(data!=-1)
            {
                response = response + (char) data;
                data=reader.read();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
        return response;
    }

    @Override
    protected void onPostExecute(String result)
    {
        super.onPostExecute(result);
        Log.e("TAG", result);
    }
}

/*
 * Sends feedback text to a fixed HTTP endpoint on a background thread. Only the first argument is
 * used, and it is encoded into the URL path. The response is read in full and then discarded. I/O
 * errors are only printed. The stream and the connection are released in the finally block whether
 * or not the request failed.
 */
package com.lorlalin.account;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class SendRequestTask extends AsyncTask<String, Void, Void> {

	@Override
	protected Void doInBackground(String... feedbackText) {
		HttpURLConnection conn = null;
		InputStream inStream = null;
		try {
			//the feedback text is sent to the server as one escaped path segment, blank spaces as %20
			String feedback = URLEncoder.encode(feedbackText[0], "UTF-8").replace("+", "%20");
			URL url = new URL(
					"http://feedback.example/resources/feedback/setfeedback/"
							+ feedback);
			conn = (HttpURLConnection) url.openConnection();
			// Asking for the input stream sends the GET request; a failure here skips straight to
			// the catch.
			inStream = conn.getInputStream();
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(inStream, "iso-8859-1"), 8);
			StringBuilder stringBuilder = new StringBuilder();
			String line = null;

			while ((line = reader.readLine()) != null) {
				stringBuilder.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (inStream != null)
					inStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (conn != null)
				conn.disconnect();
		}
		return null;
	}

}

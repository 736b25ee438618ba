package com.lorlalin.account;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends feedback text as a path segment of a GET request, off the main thread. The response is
 * read but not used.
 */
public class SendRequestTask extends AsyncTask<String, Void, Void> {

	@Override
	protected Void doInBackground(String... feedbackText) {
		try {
			//the feedback text is sent to the server, replacing blank spaces with uri code
			String feedback = feedbackText[0].replaceAll(" ", "%20");
			URL url = new URL(
					"http://feedback.example/resources/feedback/setfeedback/"
							+ feedback);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			InputStream inStream = conn.getInputStream();
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(inStream, "iso-8859-1"), 8);
			StringBuilder stringBuilder = new StringBuilder();
			String line = null;

			while ((line = reader.readLine()) != null) {
				stringBuilder.append(line + "n");
			}

			inStream.close();
			if (conn != null)
				conn.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

}

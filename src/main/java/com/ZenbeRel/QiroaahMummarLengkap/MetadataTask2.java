package com.ZenbeRel.QiroaahMummarLengkap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks up a live stream's status: executed with the stream's URL, it fetches the status page
 * 7.html from the same host and port and reads its line, "listeners,status,peak,max,unique,
 * bitrate,song title" inside the body (the song title may hold commas itself).
 */
public class MetadataTask2 extends MetadataTask<String, TrackInfo2> {

	private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private final OnTrackInfoListener listener;
	private String badHtml;
	private int errorCode;

	public MetadataTask2(OnTrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo2 doInBackground(String... urls) {
		String html;
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(urls[0]);
			connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			// A Shoutcast server sends its stream, not the page, to a client that isn't a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
				html = out.toString("UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return fail(String.valueOf(e), -2);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		Matcher body = BODY.matcher(html);
		String[] fields = body.find() ? body.group(1).split(",", 7) : new String[0];
		if (fields.length < 7) {
			return fail(html, -1);
		}
		try {
			return new TrackInfo2(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
					Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
		} catch (NumberFormatException e) {
			return fail(html, -3);
		}
	}

	private TrackInfo2 fail(String html, int code) {
		badHtml = html;
		errorCode = code;
		return TrackInfo2.empty();
	}

	@Override
	protected void onPostExecute(TrackInfo2 info) {
		if (errorCode != 0) {
			listener.onError(badHtml, errorCode);
		}
		listener.onTrackInfo(info);
	}
}

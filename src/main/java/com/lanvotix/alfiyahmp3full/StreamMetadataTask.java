/*
 * doInBackground derives the status page's URL from the stream URL, downloads the page and hands
 * the text to parse, which cuts the comma-separated fields out of the body. Any network error,
 * missing tag, short field list or non-numeric count yields TrackMetadata.empty().
 */
package com.lanvotix.alfiyahmp3full;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a SHOUTcast server's status from its /7.html page, whose body is
 * "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle".
 */
final class StreamMetadataTask extends TrackInfoTask<String> {
  StreamMetadataTask(Listener listener) {
    super(listener);
  }

  @Override
  protected TrackMetadata doInBackground(String... urls) {
    try {
      URL stream = new URL(urls[0]);
      URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
      HttpURLConnection connection = (HttpURLConnection) page.openConnection();
      // The server sends the page only to a browser; anyone else gets the stream.
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      try {
        // The page is decoded as UTF-8, whatever charset the server declares.
        Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
        StringBuilder html = new StringBuilder();
        char[] buffer = new char[1024];
        int count;
        while ((count = reader.read(buffer)) != -1) {
          html.append(buffer, 0, count);
        }
        reader.close();
        return parse(html.toString());
      } finally {
        // disconnect runs on every path, including when reading throws.
        connection.disconnect();
      }
    } catch (IOException e) {
      e.printStackTrace();
      return TrackMetadata.empty();
    }
  }

  private static TrackMetadata parse(String html) {
    // The tags are found case-insensitively, but the fields are cut from the original text, so the
    // song title keeps its case.
    String lower = html.toLowerCase(Locale.US);
    int start = lower.indexOf("<body>");
    int end = lower.indexOf("</body>");
    // end < start also rejects a page whose closing tag comes before its opening tag.
    if (start < 0 || end < start) {
      return TrackMetadata.empty();
    }
    // The song title may itself hold commas, so it takes the rest of the body.
    String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
    // With a split limit of 7, the body "5,1,10,100,4,128,A, B" gives "A, B" as the seventh field.
    // A body with fewer than six commas fails this check.
    if (fields.length < 7) {
      return TrackMetadata.empty();
    }
    try {
      // The arguments are passed in page order, which the constructor expects.
      return new TrackMetadata(Integer.parseInt(fields[0].trim()),
          Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
          Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
          Integer.parseInt(fields[5].trim()), fields[6].trim());
    } catch (NumberFormatException e) {
      return TrackMetadata.empty();
    }
  }
}

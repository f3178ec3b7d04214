/*
 * Keeps an offline copy of a playlist and its media in app-private storage. cachePlaylist is the
 * entry point: it downloads each offline item's media into media-cache under a name derived from a
 * SHA-256 of the item's content id and URL, points each item's url at the local file, saves the
 * rewritten playlist and deletes files that are no longer referenced. loadPlaylist returns the
 * last saved copy, and sizeBytes and itemCount report on the cache directory. Each download is
 * written to a ".part" file and renamed only when it is complete.
 */
package com.pelrotec.signage;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

final class MediaCache {
  private static final String TAG = "PelrotecSignage";
  private final File cacheDir;
  private final File playlistFile;

  MediaCache(Context context) {
    this.cacheDir = new File(context.getFilesDir(), "media-cache");
    this.playlistFile = new File(context.getFilesDir(), "playlist-cache.json");
    if (!cacheDir.exists() && !cacheDir.mkdirs()) {
      Log.w(TAG, "Could not create media cache directory");
    }
  }

  JSONObject cachePlaylist(JSONObject source) throws Exception {
    // Round-tripping through toString makes a copy, so the caller's source object is never
    // modified.
    JSONObject out = new JSONObject(source.toString());
    JSONArray publicItems = out.optJSONArray("items");
    if (publicItems == null) publicItems = new JSONArray();
    JSONArray offlineItems = out.optJSONArray("offlineItems");
    // With no offlineItems array, both names refer to the same array, so the first loop rewrites
    // the public items in place and the second loop only writes back the same URLs.
    if (offlineItems == null) offlineItems = publicItems;
    Set<String> active = new HashSet<>();
    Map<String, String> localById = new HashMap<>();

    for (int i = 0; i < offlineItems.length(); i++) {
      JSONObject item = offlineItems.getJSONObject(i);
      String remote = item.getString("url");
      String type = item.optString("type", "image");
      String fingerprint = sha256(item.optString("contentId", item.optString("id", "item")) + "\n" + remote);
      String extension = extensionFor(remote, type);
      File cached = new File(cacheDir, fingerprint + extension);
      active.add(cached.getName());
      // An existing non-empty file is reused as is; only missing or zero-length files are fetched
      // again.
      if (!cached.isFile() || cached.length() == 0) {
        // A failed download throws out of cachePlaylist before the playlist is written or cleanup
        // runs, so the previously saved playlist and its files stay in place.
        download(remote, cached);
      }
      item.put("remoteUrl", remote);
      item.put("url", Uri.fromFile(cached).toString());
      item.put("cachedBytes", cached.length());
      // The key is the id or, when there is none, "item-" plus the index. Public items are matched
      // the same way, so items without an id pair up by position. With duplicate ids, the last one
      // wins.
      localById.put(item.optString("id", "item-" + i), item.getString("url"));
    }

    for (int i = 0; i < publicItems.length(); i++) {
      JSONObject item = publicItems.getJSONObject(i);
      String localUrl = localById.get(item.optString("id", "item-" + i));
      if (localUrl != null) item.put("url", localUrl);
    }
    out.put("offlineItems", offlineItems);
    writeAtomic(playlistFile, out.toString().getBytes(UTF_8));
    // Cleanup runs only after the new playlist is saved. It deletes every file in media-cache
    // whose name is not in active, including stray ".part" files.
    cleanup(active);
    return out;
  }

  /**
   * Returns null when no playlist has been saved yet; otherwise it reads the whole file and parses
   * it as JSON.
   */
  JSONObject loadPlaylist() throws Exception {
    if (!playlistFile.isFile()) return null;
    byte[] content = new byte[(int) playlistFile.length()];
    try (FileInputStream input = new FileInputStream(playlistFile)) {
      int offset = 0;
      while (offset < content.length) {
        int read = input.read(content, offset, content.length - offset);
        if (read < 0) break;
        offset += read;
      }
    }
    return new JSONObject(new String(content, UTF_8));
  }

  /**
   * Leaves out ".part" files, so a download in progress does not count. Returns 0 when the
   * directory cannot be listed.
   */
  long sizeBytes() {
    long total = 0;
    File[] files = cacheDir.listFiles();
    if (files == null) return 0;
    for (File file : files) {
      if (file.isFile() && !file.getName().endsWith(".part")) total += file.length();
    }
    return total;
  }

  int itemCount() {
    File[] files = cacheDir.listFiles((dir, name) -> !name.endsWith(".part"));
    return files == null ? 0 : files.length;
  }

  private void download(String remote, File target) throws Exception {
    // A leftover ".part" file for the same target is removed first, so the new download never
    // appends to old bytes.
    File temp = new File(cacheDir, target.getName() + ".part");
    if (temp.exists() && !temp.delete()) {
      throw new IllegalStateException("No fue posible limpiar una descarga temporal.");
    }
    HttpURLConnection connection = (HttpURLConnection) new URL(remote).openConnection();
    // The connect timeout is 15 s and the read timeout is 60 s between reads, not for the whole
    // transfer.
    connection.setConnectTimeout(15000);
    connection.setReadTimeout(60000);
    connection.setRequestProperty("User-Agent", "PelrotecSignage/" + BuildConfig.VERSION_NAME);
    try {
      int status = connection.getResponseCode();
      // Any status outside 200–299 fails the download, and redirects that are not followed fail
      // too.
      if (status < 200 || status >= 300) throw new IllegalStateException("HTTP " + status);
      try (
        BufferedInputStream input = new BufferedInputStream(connection.getInputStream());
        BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(temp))
      ) {
        byte[] buffer = new byte[65536];
        int read;
        while ((read = input.read(buffer)) >= 0) output.write(buffer, 0, read);
      }
      // The old file is deleted first because File.renameTo handles an existing target differently
      // on different platforms.
      if (target.exists() && !target.delete()) {
        throw new IllegalStateException("No fue posible reemplazar el medio en caché.");
      }
      // An empty body is rejected here, which matches cachePlaylist's rule that a zero-length file
      // counts as missing.
      if (temp.length() == 0 || !temp.renameTo(target)) {
        throw new IllegalStateException("No fue posible consolidar el medio descargado.");
      }
      Log.i(TAG, "Media cached file=" + target.getName() + " bytes=" + target.length());
    } finally {
      connection.disconnect();
      if (temp.exists() && !temp.delete()) {
        Log.w(TAG, "Could not delete partial cache file");
      }
    }
  }

  private void cleanup(Set<String> active) {
    File[] files = cacheDir.listFiles();
    if (files == null) return;
    for (File file : files) {
      if (file.isFile() && !active.contains(file.getName()) && !file.delete()) {
        Log.w(TAG, "Could not prune cache file=" + file.getName());
      }
    }
  }

  /**
   * Syncs the temp file to disk before the rename, which replaces the old playlist in one step, so
   * a crash leaves either the old playlist or the complete new one.
   */
  private static void writeAtomic(File target, byte[] content) throws Exception {
    // The temp file sits next to the playlist in filesDir rather than in media-cache, so cleanup
    // never sees it.
    File temp = new File(target.getParentFile(), target.getName() + ".part");
    try (FileOutputStream output = new FileOutputStream(temp)) {
      output.write(content);
      output.getFD().sync();
    }
    if (!temp.renameTo(target)) {
      throw new IllegalStateException("No fue posible guardar la playlist local.");
    }
  }

  private static String extensionFor(String remote, String type) {
    try {
      String path = new URL(remote).getPath().toLowerCase();
      for (String candidate : new String[] { ".mp4", ".webm", ".png", ".jpg", ".jpeg", ".gif" }) {
        if (path.endsWith(candidate)) return candidate;
      }
    } catch (Exception ignored) {}
    return "video".equalsIgnoreCase(type) ? ".mp4" : ".img";
  }

  private static String sha256(String value) throws Exception {
    byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes(UTF_8));
    StringBuilder hex = new StringBuilder();
    // Each byte becomes two lowercase hex digits, so the result is always 64 characters long.
    for (byte b : hash) hex.append(String.format("%02x", b));
    return hex.toString();
  }
}

/*
 * Runs the page's calls against a real local HTTP server and checks what the media cache and
 * screen schedule hand back. The server answers each path with the path's own bytes, 404 for paths
 * starting with /missing and no body for /empty, so cached sizes follow from the URLs. Each test
 * gets a fresh server on a free port and a newly launched activity.
 */
package com.pelrotec.signage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The player page's calls, through the interface that MainActivity registers on its WebView. */
@RunWith(RobolectricTestRunner.class)
public class PlayerPageTest {
  /**
   * Request count per path; the handler runs on the server's thread, not the test's, so the map is
   * concurrent.
   */
  private final Map<String, Integer> hits = new ConcurrentHashMap<>();
  private HttpServer server;
  private String base;
  private MainActivity.PageBridge page;

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the system pick a free port, which is read back into base.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      hits.merge(path, 1, Integer::sum);
      byte[] body = path.startsWith("/empty") ? new byte[0] : path.getBytes();
      // A length of -1 tells HttpServer there is no body, which is how /empty answers with zero
      // bytes.
      exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length == 0 ? -1 : body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
    page = MainActivityTest.bridge(MainActivityTest.launch().get());
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  @Test
  public void cachesPlaylistForOfflineReplayAndPrunesOldMedia() throws Exception {
    JSONObject cached = new JSONObject(page.cachePlaylist("{\"items\":["
      + "{\"id\":\"a\",\"url\":\"" + base + "/a.png\"},"
      + "{\"id\":\"b\",\"type\":\"video\",\"url\":\"" + base + "/b\"}]}"));
    String video = cached.getJSONArray("items").getJSONObject(1).getString("url");
    assertTrue(video, video.startsWith("file:") && video.endsWith(".mp4"));
    assertEquals(cached.toString(), page.cachedPlaylist());
    // Sizes are the path bytes: "/a.png" is 6 and "/b" is 2, giving 8 for the two items.
    assertEquals("{\"sizeBytes\":8,\"itemCount\":2}", page.cacheStatus());

    // Public items keep their own URL until an offline item with the same id is cached.
    cached = new JSONObject(page.cachePlaylist("{\"items\":[{\"id\":\"a\",\"url\":\"https://cdn.example/a.png\"}],"
      + "\"offlineItems\":[{\"id\":\"a\",\"url\":\"" + base + "/a.png\"}]}"));
    String image = cached.getJSONArray("items").getJSONObject(0).getString("url");
    assertTrue(image, image.startsWith("file:") && image.endsWith(".png"));
    // One hit over both calls shows the second call reused the stored file for id a instead of
    // downloading it again.
    assertEquals(1, (int) hits.get("/a.png"));
    // Only a's 6 bytes remain, so b's file was pruned once the new playlist stopped listing it.
    assertEquals("{\"sizeBytes\":6,\"itemCount\":1}", page.cacheStatus());
    assertEquals(cached.toString(), page.cachedPlaylist());
  }

  @Test
  public void failedDownloadKeepsSavedPlaylistAndMedia() {
    String saved = page.cachePlaylist("{\"items\":[{\"id\":\"a\",\"url\":\"" + base + "/a.png\"}]}");
    for (String path : new String[] { "/missing.png", "/empty.png" }) {
      // A 404 and an empty body both fail: the bridge returns an empty string, and the earlier
      // playlist and its single 6-byte file stay as they were.
      assertEquals("", page.cachePlaylist("{\"items\":[{\"id\":\"x\",\"url\":\"" + base + path + "\"}]}"));
      assertEquals(saved, page.cachedPlaylist());
      assertEquals("{\"sizeBytes\":6,\"itemCount\":1}", page.cacheStatus());
    }
  }

  @Test
  public void sleepWindowAsksForManualWakeUntilOverrideGiven() {
    LocalTime now = LocalTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.MINUTES);
    // Sleeping an hour ago and waking in an hour puts the current UTC time inside the sleep
    // window.
    page.updateScreenSchedule("{\"enabled\":true,\"timezone\":\"UTC\",\"sleepAt\":\"" + now.minusHours(1)
      + "\",\"wakeAt\":\"" + now.plusHours(1) + "\"}", "");
    assertTrue(page.requiresManualWake());

    String until = Instant.now().plusSeconds(600).toString();
    // The bridge posts this with runOnUiThread; Robolectric runs tests on the main thread, so it
    // runs at once and the next read sees it.
    page.grantManualOverride(until);
    assertEquals(until, page.manualOverrideUntil());
    assertFalse(page.requiresManualWake());

    // A past instant and a string that is not an instant are both dropped, leaving no override and
    // bringing back the manual wake.
    for (String expired : new String[] { Instant.now().minusSeconds(1).toString(), "soon" }) {
      page.grantManualOverride(expired);
      assertEquals("", page.manualOverrideUntil());
      assertTrue(page.requiresManualWake());
    }
  }
}

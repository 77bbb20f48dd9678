/*
 * Builds the device side of a Robolectric test. It keeps one instance per service class, bound to
 * the intents the app binds with. The MediaPlayer shadow reports every source as a three-second
 * media, external storage is mounted, a local HTTP server serves the audio and a status page, and
 * the playlist manager's broadcasts are recorded. Each test builds one Host and drives the app
 * through await and settle, which deliver started intents and idle the main looper in small steps.
 * close must follow: it frees the port, destroys the services and drops the broadcast manager
 * singleton so the next Host starts clean.
 */
package com.lanvotix.alfiyahmp3full;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The device's part in the tests: it starts and binds the app's services as Android does,
 * gives the MediaPlayer shadow a short media for every source, has mounted storage, and serves
 * the URL and stream tracks and the stream's SHOUTcast status page from localhost:8765.
 */
final class Host implements AutoCloseable {
  /**
   * Duration in milliseconds that the shadow MediaPlayer reports for every source; the seek test
   * moves to 2000, which lies inside it.
   */
  static final int TRACK_MILLIS = 3000;
  /**
   * Body served for /7.html; the cache test uses it as a response that is HTML rather than audio.
   */
  static final String STATUS_PAGE =
      "<html><body>7,1,12,100,5,128,Alfiyah live, verse 1</body></html>";

  final Application app = RuntimeEnvironment.getApplication();
  /**
   * Holds the last dot-separated segment of each recorded action, in arrival order, so tests can
   * compare short names such as PLAYLIST_SAVED.
   */
  final List<String> broadcasts = new ArrayList<>();
  final Map<Class<?>, Service> services = new HashMap<>();
  private final HttpServer server;
  /**
   * Passed to onStartCommand as the start id; it keeps increasing across every intent delivered.
   */
  private int startId;

  Host(Sections.Section section) throws IOException {
    Class<? extends AudioService> playerClass = section.player;
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Every data source gets the same MediaInfo, so playback needs no real decoding; the second
    // argument is the shadow's preparation delay.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 10));
    // The player is created before the binding is registered, so binding returns the same instance
    // that player() later hands to tests.
    Service player = service(playerClass);
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, playerClass), player.onBind(new Intent(app, playerClass)));
    // The cache service is registered for this exact intent, and its binder comes from the same
    // instance that service() returns.
    Intent cacheIntent = new Intent(app, AudioCacheService.class);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
        new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(cacheIntent));
    // Every audio path answers with these same bundled WAV bytes, read relative to the directory
    // the tests run from.
    byte[] audio = Files.readAllBytes(Paths.get(
        "src/main/assets/Audio227558/playlist_682093_673461_227558/bismillah.wav"));
    server = bindPort();
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      byte[] body = path.equals("/7.html") ? STATUS_PAGE.getBytes("UTF-8") : audio;
      // Routing: /7.html gets the HTML page, paths under /audio/ and /stream get the WAV with 200,
      // and any other path, such as /missing.wav, gets 404.
      int code = path.equals("/7.html") || path.startsWith("/audio/") || path.equals("/stream") ? 200 : 404;
      exchange.getResponseHeaders().set("Content-Type", path.equals("/7.html") ? "text/html" : "audio/wav");
      // A length of -1 tells HttpServer there is no body, so a 404 sends headers only.
      exchange.sendResponseHeaders(code, code == 200 ? body.length : -1);
      try (OutputStream out = exchange.getResponseBody()) {
        if (code == 200) {
          out.write(body);
        }
      }
    });
    server.start();
    BroadcastReceiver recorder = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // For example, the prefix followed by broadcast.PLAYLIST_SAVED is stored as
        // PLAYLIST_SAVED.
        broadcasts.add(action.substring(action.lastIndexOf('.') + 1));
      }
    };
    IntentFilter filter = new IntentFilter();
    for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
        "PLAYLIST_SAVED", "ERROR"}) {
      filter.addAction(section.managerPrefix + "broadcast." + action);
    }
    // An intent filter rejects any category it does not list, so this lets broadcasts that carry
    // the default category still match.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
  }

  /** Binds the track server's port, waiting while another test run on this machine holds it. */
  private static HttpServer bindPort() throws IOException {
    // Retries every 500 ms and gives up after 600 retries, about five minutes, rethrowing the last
    // BindException; an interrupt also rethrows it.
    for (int tries = 0; ; tries++) {
      try {
        return HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
      } catch (java.net.BindException e) {
        if (tries == 600) {
          throw e;
        }
        try {
          Thread.sleep(500);
        } catch (InterruptedException interrupted) {
          throw e;
        }
      }
    }
  }

  /** The one instance of a service class, created as Android creates it on the first start. */
  @SuppressWarnings("unchecked")
  <T extends Service> T service(Class<T> type) {
    // Caching by class means repeated calls, the bindings set up in the constructor and the
    // started intents all reach one object.
    Service service = services.get(type);
    if (service == null) {
      service = Robolectric.buildService(type).create().get();
      services.put(type, service);
    }
    return (T) service;
  }

  /** Hands every intent started so far to its service, as the system does. */
  void deliverStartedServices() {
    Intent intent;
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      try {
        Class<? extends Service> type =
            Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        // Robolectric lists bound intents with the started ones; the app binds the cache service
        // with no action and never starts it so.
        if (type != AudioCacheService.class || intent.getAction() != null) {
          // Each delivered start gets the next id, as the system numbers starts.
          service(type).onStartCommand(intent, 0, ++startId);
        }
      } catch (ClassNotFoundException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** Lets the app run, on the main thread and in its workers, until the condition holds. */
  void await(String what, BooleanSupplier condition) {
    // Wall-clock limit of 20 seconds; on timeout the failure lists the broadcasts recorded so far,
    // to show how far the app got.
    long end = System.currentTimeMillis() + 20000;
    while (true) {
      deliverStartedServices();
      // Advances the main looper by 20 ms of virtual time per round, which runs due posts and
      // delayed messages; the short sleep below lets worker threads progress in real time.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      if (condition.getAsBoolean()) {
        return;
      }
      if (System.currentTimeMillis() > end) {
        fail("timed out waiting for " + what + "; broadcasts so far: " + broadcasts);
      }
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** Lets the app run until its playlist manager has been quiet for a while. */
  void settle() {
    // -1 differs from any list size, so the first pass always resets the quiet timer.
    int seen = -1;
    long quietSince = System.currentTimeMillis();
    // Returns once 300 ms of wall time pass with no new broadcast; each new one restarts the wait,
    // so a steady stream keeps it looping.
    while (System.currentTimeMillis() - quietSince < 300) {
      deliverStartedServices();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      if (broadcasts.size() != seen) {
        seen = broadcasts.size();
        quietSince = System.currentTimeMillis();
      }
    }
  }

  @Override
  public void close() {
    // Stops at once so the port is free for the next test's bindPort.
    server.stop(0);
    for (Service service : services.values()) {
      service.onDestroy();
    }
    // The support library's broadcast manager is a singleton that outlives the test's
    // application; the next test gets a new one, as a new process would.
    try {
      java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
      instance.setAccessible(true);
      instance.set(null, null);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }
}

/*
 * Queues downloads of two URLs that the host answers badly, an HTML page and a path that returns
 * 404. It checks that each ends in the error state and leaves no cache entry and no file behind.
 */
package com.lanvotix.alfiyahmp3full;

import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Test;

/** The download job's error paths: a page instead of audio, and a missing file, are not kept. */
public class CacheRulesTest extends SectionJobs {
  public CacheRulesTest(Sections.Section section) {
    super(section);
  }

  @Test
  public void refusedAndMissingDownloadsEndInError() {
    open();
    AudioCacheService cache = host.service(AudioCacheService.class);
    for (String uri : new String[] {"http://localhost:8765/7.html", "http://localhost:8765/missing.wav"}) {
      cache.enqueueDownload(uri);
      host.await("the error for " + uri, () -> cache.getCacheItem(uri).state == CacheItem.CacheState.ERROR);
      assertFalse(cache.isInCache(uri));
      // Checks the disk as well as the cache index, so a file left behind by the failed download
      // also fails the test.
      assertFalse(new File(cache.getFilePath(uri)).exists());
    }
  }
}

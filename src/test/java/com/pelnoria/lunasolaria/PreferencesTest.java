/*
 * Checks that a Preferences set, delete or clear without a trailing true waits until flush or
 * commit, and that has and keys see only written entries.
 */
package com.pelnoria.lunasolaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
  /**
   * JUnit builds a new instance per test, so each test gets its own Page and callback ids from
   * Preferences1.
   */
  private final Page page = new Page();

  @Test
  public void setIsStagedUntilFlushed() throws Exception {
    assertEquals(List.of("S01 Preferences1 t"), page.exec("Preferences", "set", "[\"moon\", \"full\"]"));
    assertEquals(List.of("S01 Preferences2 f"), page.exec("Preferences", "has", "[\"moon\"]"));
    assertEquals(List.of("S01 Preferences3 t"), page.exec("Preferences", "flush", "[]"));
    assertEquals(List.of("S01 Preferences4 t"), page.exec("Preferences", "has", "[\"moon\"]"));
    assertEquals(List.of("S01 Preferences5 sfull"), page.exec("Preferences", "get", "[\"moon\"]"));
  }

  @Test
  public void deleteClearKeysCommitAndVersion() throws Exception {
    page.exec("Preferences", "set", "[\"moon\", \"full\", true]");
    page.exec("Preferences", "set", "[\"sun\", \"up\", true]");
    List<String> keys = page.exec("Preferences", "keys", "[]");
    // Either key order passes, since keys gives no set order.
    assertTrue(keys.toString(), keys.equals(List.of("S01 Preferences3 [\"moon\",\"sun\"]"))
        || keys.equals(List.of("S01 Preferences3 [\"sun\",\"moon\"]")));
    page.exec("Preferences", "delete", "[\"moon\", true]");
    assertEquals(List.of("S01 Preferences5 [\"sun\"]"), page.exec("Preferences", "keys", "[]"));
    page.exec("Preferences", "clear", "[]");
    // clear is staged: sun is still there until commit applies it.
    assertEquals(List.of("S01 Preferences7 t"), page.exec("Preferences", "has", "[\"sun\"]"));
    assertEquals(List.of("S01 Preferences8 t"), page.exec("Preferences", "commit", "[]"));
    assertEquals(List.of("S01 Preferences9 f"), page.exec("Preferences", "has", "[\"sun\"]"));
    // version answers the string 1, not a number.
    assertEquals(List.of("S01 Preferences10 s1"), page.exec("Preferences", "version", "[]"));
  }
}

/*
 * Checks the Permissions service against Robolectric's permission requests, with Page.answer
 * standing for the user's choice. request answers its callback only once the user answers, unless
 * the permission is already granted, while _request asks the system again even when granted.
 */
package com.pelnoria.lunasolaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
  private static final String CAMERA = "[\"android.permission.CAMERA\"]";

  @Test
  public void requestAsksTheSystemOnceAndAnswersWithTheUsersChoice() throws Exception {
    Page page = new Page();
    assertEquals(List.of("S01 Permissions1 f"), page.exec("Permissions", "has", CAMERA));
    // No message yet: callback Permissions2 stays pending until page.answer delivers the result.
    assertEquals(List.of(), page.exec("Permissions", "request", CAMERA));
    ShadowActivity.PermissionsRequest asked = shadowOf(page.activity).getLastRequestedPermission();
    assertEquals("android.permission.CAMERA", asked.requestedPermissions[0]);
    // A second ask while one is pending fails at once with an error result.
    assertEquals(List.of("F09 Permissions3 sThere is already a pending request"), page.exec("Permissions", "_request", CAMERA));
    page.answer(true);
    assertEquals(List.of("S01 Permissions2 t"), page.received());
    assertEquals(List.of("S01 Permissions4 t"), page.exec("Permissions", "has", CAMERA));
    // Granted: request answers without asking, _request asks the system again.
    assertEquals(List.of("S01 Permissions5 t"), page.exec("Permissions", "request", CAMERA));
    // assertSame shows that no new request reached the system; the assertNotSame below shows that
    // _request made one.
    assertSame(asked, shadowOf(page.activity).getLastRequestedPermission());
    page.exec("Permissions", "_request", CAMERA);
    assertNotSame(asked, shadowOf(page.activity).getLastRequestedPermission());
  }

  @Test
  public void aDeniedRequestAnswersFalse() throws Exception {
    Page page = new Page();
    assertEquals(List.of(), page.exec("Permissions", "request", CAMERA));
    page.answer(false);
    assertEquals(List.of("S01 Permissions1 f"), page.received());
    assertEquals(List.of("S01 Permissions2 f"), page.exec("Permissions", "has", CAMERA));
    // The system interrupts the request: empty result arrays.
    assertEquals(List.of(), page.exec("Permissions", "_request", CAMERA));
    // The request code of the last request routes these empty arrays to the pending callback,
    // which answers false.
    page.activity.onRequestPermissionsResult(shadowOf(page.activity).getLastRequestedPermission().requestCode, new String[0], new int[0]);
    assertEquals(List.of("S01 Permissions3 f"), page.received());
  }
}

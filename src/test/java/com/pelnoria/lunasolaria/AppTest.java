package com.pelnoria.lunasolaria;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
  @Test
  public void startRegistersTheFourServices() throws Exception {
    Page page = new Page();
    // A registered service answers an unknown action as invalid; an unregistered one as not found.
    String[] services = {"Notifications", "Permissions", "Preferences", "Purchase"};
    for (int i = 0; i < services.length; ++i) {
      assertEquals(List.of("F07 " + services[i] + (i + 1) + " sInvalid action"), page.exec(services[i], "unknown", "[]"));
    }
    assertEquals(List.of("F02 Other5 sClass not found"), page.exec("Other", "unknown", "[]"));
  }
}

/*
 * Launches MainActivity while the library server is stopped and checks that its window shows the
 * texts "Unable to load resources" and "Try again".
 */
package com.renvador.nativeapp;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.LibraryServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void launcherShowsFailureCardWithoutServer() throws Exception {
    // Starting before stopping fixes the server's port and sets the library.base property, so the
    // launch below aims at a closed port.
    LibraryServer.start();
    LibraryServer.stop();
    MainActivity activity = Start.launch();
    LibraryServer.start();
    List<String> texts = Start.texts(activity.getWindow().getDecorView());
    assertTrue(texts.toString(), texts.contains("Unable to load resources"));
    assertTrue(texts.contains("Try again"));
  }
}

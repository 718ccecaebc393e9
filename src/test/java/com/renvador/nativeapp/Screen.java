package com.renvador.nativeapp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

import stubs.LibraryServer;

/** Test helpers: start the app with the server stand-in and press what a person would. */
final class Screen {
  private Screen() {}

  static MainActivity start() throws Exception {
    LibraryServer.start();
    return Start.launch();
  }

  static List<String> texts(MainActivity activity) {
    return Start.texts(activity.getWindow().getDecorView());
  }

  static View find(View view, String text) {
    if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) return view;
    if (text.equals(String.valueOf(view.getContentDescription())) && view.isShown()) return view;
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View found = find(((ViewGroup) view).getChildAt(i), text);
        if (found != null) return found;
      }
    }
    return null;
  }

  static <T extends View> T first(View view, Class<T> type) {
    if (type.isInstance(view)) return type.cast(view);
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      T found = first(((ViewGroup) view).getChildAt(i), type);
      if (found != null) return found;
    }
    return null;
  }

  /** Clicks the view showing text (on the open dialog first), or the nearest ancestor that takes clicks, then settles. */
  static void click(MainActivity activity, String text) throws Exception {
    View view = null;
    List<Dialog> dialogs = ShadowDialog.getShownDialogs();
    for (int i = dialogs.size() - 1; i >= 0 && view == null; i--) {
      if (dialogs.get(i).isShowing()) view = find(dialogs.get(i).getWindow().getDecorView(), text);
    }
    if (view == null) view = find(activity.getWindow().getDecorView(), text);
    assertNotNull(text, view);
    while (!view.hasOnClickListeners()) view = (View) view.getParent();
    view.performClick();
    Start.settle(activity.network, activity.thumbs);
  }

  /** Picks the item with this label in the newest dialog: a list dialog or a chooser list. */
  static void pick(MainActivity activity, String label) throws Exception {
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    ListView list = dialog.getListView() != null ? dialog.getListView() : first(dialog.getWindow().getDecorView(), ListView.class);
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
        if (dialog.getListView() != null) shadowOf(dialog).clickOnItem(i);
        else list.performItemClick(null, i, i);
        Start.settle(activity.network, activity.thumbs);
        return;
      }
    }
    throw new AssertionError("No item " + label);
  }

  /** Clicks the view showing label inside the nearest ancestor of the view showing title. */
  static void clickIn(MainActivity activity, String title, String label) throws Exception {
    View holder = find(activity.getWindow().getDecorView(), title);
    while (find(holder, label) == null) holder = (View) holder.getParent();
    find(holder, label).performClick();
    Start.settle(activity.network, activity.thumbs);
  }

  /** Runs the main looper until the condition holds, for work on threads the test can't see. */
  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && !condition.getAsBoolean(); ) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(condition.getAsBoolean());
  }
}

/*
 * Starts StudyShelf the way Android does, under Robolectric: with the library server stand-in
 * running, the launcher activity is resolved from the manifest's MAIN/LAUNCHER intent, its
 * background work is let finish, the window is saved as target/studyshelf.png and the texts on
 * screen are printed. The README's start command runs it; the tests use its launch and settle.
 */
package com.renvador.nativeapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.LibraryServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
  public static void main(String[] args) {
    org.junit.runner.Result result = JUnitCore.runClasses(Start.class);
    result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  /** Starts the activity that the manifest names for MAIN/LAUNCHER and lets its loads finish. */
  static MainActivity launch() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(context.getPackageName());
    ResolveInfo launcher = context.getPackageManager().resolveActivity(intent, 0);
    intent.setClassName(context, launcher.activityInfo.name);
    Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
    MainActivity activity = (MainActivity) Robolectric.buildActivity(type, intent).setup().get();
    settle(activity.network, activity.thumbs);
    return activity;
  }

  /**
   * Runs the main looper until every task handed to the given pools has finished and nothing is
   * due on it. A pool counts as done once each of its threads meets the others in a task of
   * settle's own, which can only happen once all work handed to it before is done.
   */
  static void settle(ExecutorService... pools) throws InterruptedException {
    long end = System.currentTimeMillis() + 20000;
    do {
      shadowOf(Looper.getMainLooper()).idle();
      for (ExecutorService pool : pools) {
        int threads = ((ThreadPoolExecutor) pool).getMaximumPoolSize();
        CountDownLatch met = new CountDownLatch(threads);
        for (int i = 0; i < threads; i++) {
          pool.submit(() -> {
            met.countDown();
            return met.await(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
          });
        }
        met.await(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
      }
    } while (!shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end);
  }

  /** The texts of the shown TextViews under the given view, in screen order. */
  static List<String> texts(View view) {
    List<String> out = new ArrayList<>();
    if (!view.isShown()) return out;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      out.add(((TextView) view).getText().toString());
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) out.addAll(texts(group.getChildAt(i)));
    }
    return out;
  }

  @Test
  public void start() throws Exception {
    LibraryServer.start();
    MainActivity activity = launch();
    View window = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
    window.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream("target/studyshelf.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    texts(window).forEach(System.out::println);
    System.out.println("Saved target/studyshelf.png");
  }
}

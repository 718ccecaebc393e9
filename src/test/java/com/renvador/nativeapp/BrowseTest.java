/*
 * Runs the browsing screens end to end. Each test launches MainActivity through Screen.start
 * against LibraryServer, presses views by their text or content description, and checks the texts
 * that are then visible. The counts and titles expected come from the server's data, for example
 * 22 Primary Seven resources shown 20 to a page. Links and shares are checked through the intents
 * Robolectric records as started by the activity. Some tests stop the server, so the @After method
 * starts it again for the next test.
 */
package com.renvador.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.LibraryServer;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
  @After
  public void serverBack() throws Exception {
    LibraryServer.start();
  }

  @Test
  public void homeShowsServerHeroSectionsCollectionsAndExtras() throws Exception {
    List<String> texts = Screen.texts(Screen.start());
    // The strings must match exactly, including the two spaces before the arrow in the count link.
    for (String text : new String[] {"Learn something new today", "Most downloaded", "Approved by teachers",
        "Past papers", "Approved resources", "8 resources  →", "Bring science into focus", "Around the classroom"}) {
      assertTrue(text, texts.contains(text));
    }
  }

  @Test
  public void searchWithQueryAndFilterThenLoadMore() throws Exception {
    MainActivity activity = Screen.start();
    Screen.click(activity, "Search");
    Screen.click(activity, "Filters");
    Screen.click(activity, "Class: All  ▾");
    // The class picker is a list dialog, so the class is chosen with pick rather than click.
    Screen.pick(activity, "Primary Seven");
    Screen.click(activity, "Apply");
    List<String> texts = Screen.texts(activity);
    assertTrue(texts.toString(), texts.contains("22 resources"));
    // The page size is 20, so 22 results show 20 Download buttons. Load more adds the remaining 2,
    // giving 22.
    assertEquals(20, Collections.frequency(texts, "↓ Download"));
    Screen.click(activity, "Load more resources");
    assertEquals(22, Collections.frequency(Screen.texts(activity), "↓ Download"));
    activity.searchInput.setText("PLE");
    Screen.click(activity, "Search");
    texts = Screen.texts(activity);
    assertTrue(texts.toString(), texts.contains("4 resources"));
    // The class filter from above is still applied to the new query, and the button's badge counts
    // that one filter.
    assertTrue(texts.contains("Filters (1)"));
  }

  @Test
  public void classesAndSubjectsListTheTaxonomy() throws Exception {
    MainActivity activity = Screen.start();
    Screen.click(activity, "Classes");
    List<String> texts = Screen.texts(activity);
    // Group headings and the short class labels appear together on the Classes screen.
    assertTrue(texts.containsAll(List.of("Primary", "Secondary", "Higher institutions", "P7", "S4", "Year 1")));
    Screen.click(activity, "Subjects");
    // A subject row reads "name · count", with two spaces on each side of the dot. Opening it
    // lists the same 8 resources.
    assertTrue(Screen.texts(activity).contains("Integrated Science  ·  8"));
    Screen.click(activity, "Integrated Science  ·  8");
    assertTrue(Screen.texts(activity).contains("8 resources"));
  }

  @Test
  public void collectionsOpenTheirResources() throws Exception {
    MainActivity activity = Screen.start();
    // The menu opens as a list dialog, so its entries are chosen with pick.
    Screen.click(activity, "Open menu");
    Screen.pick(activity, "Collections");
    assertTrue(Screen.texts(activity).containsAll(List.of("Approved resources", "PLE revision pack", "Teacher toolkit")));
    Screen.click(activity, "PLE revision pack");
    assertTrue(Screen.texts(activity).contains("5 resources"));
  }

  @Test
  public void diagramsPageForwardAndBack() throws Exception {
    MainActivity activity = Screen.start();
    Screen.click(activity, "Science diagrams");
    List<String> texts = Screen.texts(activity);
    assertTrue(texts.contains("Parts of a flower"));
    // Two pages are expected: the first has no Previous button and the second has no Next button.
    assertFalse(texts.contains("Previous page"));
    Screen.click(activity, "Next page");
    texts = Screen.texts(activity);
    assertTrue(texts.containsAll(List.of("Magnetic field lines", "The human skeleton", "Previous page")));
    assertFalse(texts.contains("Next page"));
    Screen.click(activity, "The human skeleton");
    assertTrue(Screen.texts(activity).contains("Download diagram"));
  }

  @Test
  public void newsArticleShowsBodyAndSourceLink() throws Exception {
    MainActivity activity = Screen.start();
    Screen.click(activity, "Open menu");
    Screen.pick(activity, "News & updates");
    // The article used here is on the second page of news.
    Screen.click(activity, "Next page");
    assertTrue(Screen.texts(activity).contains("Free past papers now on StudyShelf"));
    Screen.click(activity, "Free past papers now on StudyShelf");
    assertTrue(Screen.texts(activity).contains(
        "Free past papers now on StudyShelf. Read the full story here, with dates and details for schools, parents and learners."));
    // Tapping the source label starts a view intent whose data is the article's source link.
    Screen.click(activity, "Ministry notice");
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals("https://news.studyhub.example/free-past-papers-now-on-studyshelf", view.getDataString());
  }

  @Test
  public void detailShowsFactsRelatedSavesAndShares() throws Exception {
    MainActivity activity = Screen.start();
    Screen.click(activity, "P7 Science Notes Term One");
    List<String> texts = Screen.texts(activity);
    assertTrue(texts.containsAll(List.of("Resource information", "Primary Seven", "Term 1", "2025", "More in Integrated Science")));
    Screen.click(activity, "Save to Box");
    // Saving changes the button label to "Saved ✓". The resource then shows up under Box, on the
    // Saved tab.
    assertTrue(Screen.texts(activity).contains("Saved ✓"));
    Screen.click(activity, "Share");
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    // Sharing goes through a chooser, so the send intent is read from the chooser's EXTRA_INTENT.
    // Its text is the title and the resource link joined by a newline.
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("P7 Science Notes Term One\nhttps://library.example/resources/p7-science-notes-term-one",
        send.getStringExtra(Intent.EXTRA_TEXT));
    Screen.click(activity, "Box");
    Screen.click(activity, "Saved");
    assertTrue(Screen.texts(activity).contains("P7 Science Notes Term One"));
  }

  @Test
  public void detailFollowsOneRedirect() throws Exception {
    MainActivity activity = Screen.start();
    // showDetail is called directly with an old slug, so no click settles the work it starts. The
    // settle after it is needed before the redirected resource's title can show.
    activity.showDetail(new JSONObject().put("slug", "p7-science-notes").put("title", "Old name"), activity::showHome);
    Start.settle(activity.network, activity.thumbs);
    assertTrue(Screen.texts(activity).contains("P7 Science Notes Term One"));
  }

  @Test
  public void menuOpensScreensAndBackWalksToHome() throws Exception {
    MainActivity activity = Screen.start();
    Screen.click(activity, "Open menu");
    Screen.pick(activity, "News & updates");
    Screen.click(activity, "New term timetable released");
    Screen.click(activity, "Back");
    // Back walks the screen stack one step at a time: article to news, then news to home.
    assertEquals("news", activity.screen);
    Screen.click(activity, "Back");
    assertEquals("home", activity.screen);
    Screen.click(activity, "Open menu");
    Screen.pick(activity, "About StudyShelf");
    Screen.click(activity, "Privacy policy");
    assertEquals("https://library.example/app/privacy/", shadowOf(activity).getNextStartedActivity().getDataString());
    // Pressing back on the home screen finishes the activity.
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void homeShowsOfflineCopyWhenServerStops() throws Exception {
    MainActivity activity = Screen.start();
    // With the server stopped, Home shows the content it loaded earlier, with an offline notice.
    LibraryServer.stop();
    Screen.click(activity, "Home");
    List<String> texts = Screen.texts(activity);
    assertTrue(texts.contains("Offline copy · showing previously loaded resources"));
    assertTrue(texts.contains("Learn something new today"));
  }

  @Test
  public void searchRulesEmptyResultAndRetry() throws Exception {
    MainActivity.Filter filter = new MainActivity.Filter();
    filter.cls = "p7";
    // Without a query, path uses the listing endpoint, adds the class and defaults to newest. Page
    // 1 with class p7 gives the path shown.
    assertEquals("/api/resources?pageSize=20&page=1&class=p7&sort=newest", filter.path(1));
    filter.q = "P7 science";
    filter.sort = "relevance";
    // With a query, the search endpoint is used instead. The space in the query is encoded as "+",
    // and the page number given (2) is used.
    assertEquals("/api/search?pageSize=20&page=2&q=P7+science&class=p7&sort=relevance", filter.path(2));
    MainActivity activity = Screen.start();
    Screen.click(activity, "Search");
    activity.searchInput.setText("zzzz");
    Screen.click(activity, "Search");
    // A query with no hits shows a zero count, an empty message and a way to clear the filters.
    assertTrue(Screen.texts(activity).containsAll(List.of("0 resources", "No matching resources", "Clear filters")));
    LibraryServer.stop();
    activity.searchInput.setText("PLE");
    Screen.click(activity, "Search");
    // A failed search shows an error with a Retry button. After the server restarts, Retry runs
    // the same "PLE" query again.
    assertTrue(Screen.texts(activity).containsAll(List.of("Unable to load resources", "Retry")));
    LibraryServer.start();
    Screen.click(activity, "Retry");
    assertTrue(Screen.texts(activity).toString(), Screen.texts(activity).contains("4 resources"));
  }
}

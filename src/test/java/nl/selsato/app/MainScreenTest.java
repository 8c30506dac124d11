/*
 * Drives the main screen and the screens it opens. Each test gets its own stub server and logs on
 * a member through AppHarness, then launches MainActivity directly without the splash. The helpers
 * tie the checks to the member type: bar asserts which bottom bar shows, tapTab taps in that bar,
 * and grid and shownDetail wait until the grids or the strategy detail show the expected content
 * before the test asserts. The stub server gives out member types 1, 2, 1 and so on in order of
 * logon, so the order of the logOn calls decides each member's type.
 */
package nl.selsato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

import nl.selsato.app.fragment.AssignmentContainerFragment;
import nl.selsato.app.model.ACEMember;
import nl.selsato.app.model.ACESession;
import stubserver.StubServer;

import static nl.selsato.app.model.ACEChallengeTest.addSession;

/**
 * The main screen and what it opens: tabs and bars, the tasks tab, the challenges tab, settings
 * and the text pages.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final SelsaTo mApp = (SelsaTo) RuntimeEnvironment.getApplication();
    /**
     * Started before each test and stopped after it, so every test begins with a server of its
     * own.
     */
    private StubServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = AppHarness.startServer(3600);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private Activity launchMain() {
        // Goes straight to the main screen, so the test must have logged on a member first.
        return AppHarness.launch(new Intent(mApp, MainActivity.class));
    }

    /** The bottom bar that shows, for the given member type. */
    private static ViewGroup bar(Activity main, int type) {
        ViewGroup standard = main.findViewById(R.id.bottomBar);
        ViewGroup gamified = main.findViewById(R.id.bottomBarGamified);
        // Checks that exactly one bar shows: type 2 shows the gamified bar, and any other type
        // shows the standard one.
        assertEquals(type == 2 ? View.GONE : View.VISIBLE, standard.getVisibility());
        assertEquals(type == 2 ? View.VISIBLE : View.GONE, gamified.getVisibility());
        return type == 2 ? gamified : standard;
    }

    /** Taps the tab in the visible bar and waits for the page. */
    private static void tapTab(Activity main, int type, int tabID) {
        bar(main, type).findViewById(tabID).performClick();
        // Runs the queued main-thread work so that the page change and the title update have
        // happened before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title(Activity main) {
        return ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString();
    }

    /** The grid's visible cells, once the grid shows count items. */
    private static GridView grid(Activity main, int gridID, int count) {
        AppHarness.until(() -> {
            GridView grid = main.findViewById(gridID);
            // Waits for laid-out cells as well as the item count, because getChildAt needs cells
            // that exist.
            return grid != null && grid.getCount() == count && grid.getChildCount() > 0;
        });
        // Looks the grid up again, since the lambda cannot return it.
        return main.findViewById(gridID);
    }

    private int color(int colorID) {
        return ContextCompat.getColor(mApp, colorID);
    }

    @Test
    public void barsTabsAndTitlesFollowTheMemberType() throws Exception {
        // Type 1 first, then type 2: the stub server gives out types in that order, and the next
        // line checks it.
        for (int type = 1; type <= 2; type++) {
            assertEquals(type, AppHarness.logOn("member" + type + "@example.org").getType());
            Activity main = launchMain();
            // The standard bar has 3 children and the gamified bar has 4, the extra one being the
            // challenges tab.
            assertEquals(type + 2, bar(main, type).getChildCount());
            assertEquals(mApp.getString(R.string.tab_study), title(main));

            int[] tabs = {R.id.tab_log, R.id.tab_tasks, R.id.tab_challenges, R.id.tab_study};
            int[] titles = {R.string.tab_log, R.string.tab_tasks, R.string.tab_challenges, R.string.tab_study};
            // The page index that each tab selects: the study tab is page 0, which is also where
            // the screen opens.
            int[] pages = {1, 2, 3, 0};
            for (int i = 0; i < tabs.length; i++) {
                // The standard bar has no challenges tab, so that tab is skipped for type 1.
                if (tabs[i] == R.id.tab_challenges && type == 1) {
                    continue;
                }
                tapTab(main, type, tabs[i]);
                assertEquals(mApp.getString(titles[i]), title(main));
                assertEquals(pages[i], ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
                assertTrue(bar(main, type).findViewById(tabs[i]).isSelected());
            }
        }
    }

    @Test
    public void overflowMenuOpensEachScreen() throws Exception {
        AppHarness.logOn("menu@example.org");
        Activity main = launchMain();
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        assertEquals(6, menu.size());
        int[] items = {R.id.action_overflow_profile, R.id.action_overflow_settings, R.id.action_overflow_colofon,
                R.id.action_overflow_disclaimer, R.id.action_overflow_privacy_statement, R.id.action_overflow_info};
        Class<?>[] screens = {ProfileActivity.class, SettingsActivity.class, ColofonActivity.class,
                DisclaimerActivity.class, PrivacyStatementActivity.class, InfoActivity.class};
        for (int i = 0; i < items.length; i++) {
            menu.performIdentifierAction(items[i], 0);
            // Each getNextStartedActivity takes one intent, so every item is matched against the
            // screen it started itself.
            assertEquals(screens[i].getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void tasksTabHighlightsTheAssignmentsStrategiesAndStepsThroughThem() throws Exception {
        AppHarness.logOn("tasks@example.org");
        Activity main = launchMain();
        tapTab(main, 1, R.id.tab_tasks);
        // The tasks tab shows 3 assignments and 5 strategies.
        GridView assignments = grid(main, R.id.assignment_overview_assignment_grid, 3);
        grid(main, R.id.assignment_overview_strategy_grid, 5);

        // choose "Prepare for a test" (assignment 2): its strategies 1, 2 and 4 light up
        assignments.performItemClick(assignments.getChildAt(1), 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        GridView strategies = main.findViewById(R.id.assignment_overview_strategy_grid);
        // By index: strategies 1, 2 and 4 are available for the chosen assignment, and 3 and 5 are
        // not.
        boolean[] available = {true, true, false, true, false};
        for (int i = 0; i < strategies.getChildCount(); i++) {
            assertEquals(color(available[i] ? R.color.colorAccentStudy : R.color.colorInactive),
                    ((TextView) strategies.getChildAt(i).findViewById(R.id.strategy_grid_item_name)).getCurrentTextColor());
        }
        // The chosen assignment itself is shown in the accent color.
        assertEquals(color(R.color.colorAccentStudy),
                ((TextView) assignments.getChildAt(1).findViewById(R.id.assignment_grid_item_name)).getCurrentTextColor());

        // the first strategy's details, then the next one's
        strategies.performItemClick(strategies.getChildAt(0), 0, 0);
        // The strategy detail lives in the child fragments of this container fragment.
        Fragment container = ((FragmentActivity) main).getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof AssignmentContainerFragment).findFirst().get();
        View detail = shownDetail(container, "Spaced practice");
        assertTrue(((TextView) detail.findViewById(R.id.assignment_strategy_description)).getText().toString()
                .startsWith("Spread your study"));
        View next = detail.findViewById(R.id.assignment_strategy_next_container);
        // A down and an up at the same point, 50 ms apart, form a tap on the next container.
        long now = SystemClock.uptimeMillis();
        next.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        next.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        // After the tap, the detail shows the following strategy.
        shownDetail(container, "Retrieval practice");

        // back, with the video player not in fullscreen, leaves the main screen as on the other tabs
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /** The strategy detail that the tasks tab shows, once it shows the named strategy. */
    private static View shownDetail(Fragment container, String name) {
        // A one-element array lets the lambda pass the found view out.
        View[] detail = new View[1];
        AppHarness.until(() -> {
            Fragment shown = container.getChildFragmentManager().findFragmentById(R.id.assignment_container_content);
            detail[0] = shown == null ? null : shown.getView();
            TextView nameView = detail[0] == null ? null : detail[0].findViewById(R.id.assignment_strategy_name);
            // Keeps waiting until the shown fragment's view has the expected strategy name.
            return nameView != null && nameView.getText().toString().equals(name);
        });
        return detail[0];
    }

    @Test
    public void challengesTabMarksThePassedChallenges() throws Exception {
        // This first logon takes type 1, so the next one gets type 2 and with it the gamified bar
        // and the challenges tab.
        AppHarness.logOn("standard@example.org");
        ACEMember member = AppHarness.logOn("gamified@example.org");
        // three strategies on days far apart: "Lucky number" (3 strategies) passes, "On a roll" does not
        addSession(member.getID(), "2024-01-01 10:00:00", "2024-01-01 10:30:00", 2, 1, "alone");
        addSession(member.getID(), "2024-01-10 10:00:00", "2024-01-10 10:30:00", 2, 2, "alone");
        addSession(member.getID(), "2024-01-20 10:00:00", "2024-01-20 10:30:00", 2, 4, "alone");
        Activity main = launchMain();
        tapTab(main, 2, R.id.tab_challenges);
        assertEquals(mApp.getString(R.string.tab_challenges), title(main));

        // The challenge grid holds 9 challenges, and the first two are checked.
        GridView challenges = grid(main, R.id.challenge_overview_challenge_grid, 9);
        String[] names = {"On a roll", "Lucky number"};
        // A passed challenge uses the full challenge color, and one not passed uses the light one.
        int[] colors = {R.color.colorAccentChallengesLight, R.color.colorAccentChallenges};
        for (int i = 0; i < names.length; i++) {
            TextView name = challenges.getChildAt(i).findViewById(R.id.challenge_grid_item_name);
            assertEquals(names[i], name.getText().toString());
            assertEquals(color(colors[i]), name.getCurrentTextColor());
        }
        // The description also shows how many strategies have been used so far.
        assertEquals("Use 3 different strategies (3 used)", ((TextView) challenges.getChildAt(1)
                .findViewById(R.id.challenge_grid_item_description)).getText().toString());
    }

    @Test
    public void settingsShowThePreferencesAndTheTimerTypeReachesTheSessionTimer() throws Exception {
        AppHarness.logOn("settings@example.org");
        ((Toolbar) launchMain().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_overflow_settings, 0);
        Activity settings = AppHarness.next();
        // Waits until the preference list is built before reading its texts.
        AppHarness.until(() -> settings.findViewById(android.R.id.list) != null);
        String texts = AppHarness.texts(settings);
        for (String text : new String[] {"Timer", "Standard: the time studied", "Maximum session time", "2 hours",
                "App version", "Logged on as", "settings@example.org"}) {
            // The added newline makes each text match a whole line of the screen's texts.
            assertTrue(text + " in\n" + texts, texts.contains(text + "\n"));
        }

        // the timer preference's dialog: choose the countdown
        ListView list = settings.findViewById(android.R.id.list);
        // The first row of the list is the timer preference.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 in the dialog's list is the countdown option, as the stored value checked
        // below shows.
        dialog.getListView().performItemClick(null, 1, 1);
        // the dismiss that the preference posts to the dialog's window, which is not attached here
        dialog.dismiss();
        // Waits until the preference summary shows the new choice.
        AppHarness.until(() -> AppHarness.texts(settings).contains("Countdown: the time left of the estimate\n"));
        assertEquals("countdown", PreferenceManager.getDefaultSharedPreferences(mApp)
                .getString(mApp.getString(R.string.pref_timer_type_key), null));

        // a session of one estimated minute, running for two: the countdown shows a minute over
        ACESession session = mApp.getActiveSession();
        session.setEstimatedTime(1);
        session.setTsStart(new Date(System.currentTimeMillis() - 120000));
        Activity active = AppHarness.launch(new Intent(mApp, SessionActiveActivity.class));
        assertEquals(View.VISIBLE, active.findViewById(R.id.session_active_elapsed_time_sign).getVisibility());
        // With an estimate of 1 minute and 2 minutes running, the countdown is 1 minute over,
        // which shows as 0:01:00 with the sign visible.
        assertEquals("0:01:00", ((TextView) active.findViewById(R.id.session_active_elapsed_time)).getText().toString());
    }

    @Test
    public void pagesShowTheirTexts() throws Exception {
        AppHarness.logOn("pages@example.org");
        Class<?>[] pages = {ColofonActivity.class, DisclaimerActivity.class, InfoActivity.class, PrivacyStatementActivity.class};
        int[] texts = {R.string.page_colofon_txt, R.string.page_disclaimer_txt, R.string.page_info_txt,
                R.string.page_privacy_statement_txt_algemeen};
        // The privacy statement shows its text in a view of its own.
        int[] views = {R.id.text_page_txt, R.id.text_page_txt, R.id.text_page_txt, R.id.privacy_statement_txt_algemeen};
        for (int i = 0; i < pages.length; i++) {
            Activity page = AppHarness.launch(new Intent(mApp, pages[i]));
            // The string resource is parsed as HTML so it matches the plain text that the view
            // shows.
            String text = Html.fromHtml(mApp.getString(texts[i]), Html.FROM_HTML_MODE_LEGACY).toString();
            // More than 100 characters shows that a real text was loaded.
            assertTrue(text.length() > 100);
            assertEquals(text, ((TextView) page.findViewById(views[i])).getText().toString());
            // up goes back to the screen that opened the page
            shadowOf(page).clickMenuItem(android.R.id.home);
            // The home click finishes the page.
            assertTrue(page.isFinishing());
        }
    }
}

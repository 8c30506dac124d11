/*
 * Runs ACEApi.synchronize against a stub server that reads a per-test copy of its content file, so
 * a test can edit that copy between log-on and synchronisation. Sessions are added through
 * ACEChallengeTest.addSession and checked with single-value SQL queries on the local tables. The
 * tests cover content updated in place with a missing strategy only flagged, which local sessions
 * the last synchronize flag replaces with the server's, and a token error that stops the run with
 * the server's message before any content changes.
 */
package nl.selsato.app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import nl.selsato.app.AppHarness;
import nl.selsato.app.model.ACEMember;
import stubserver.StubServer;

import static nl.selsato.app.model.ACEChallengeTest.addSession;

/**
 * ACEApi.synchronize against the server stand-in, with a copy of its content that a test can
 * change between synchronisations.
 */
@RunWith(RobolectricTestRunner.class)
public class ACEApiTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final ACEDBHelper mDbHelper = new ACEDBHelper(mContext);
    private StubServer mServer;
    private File mContent;

    /** Starts the stand-in on a copy of its content (without images) and points the app at it. */
    private void startServer(long tokenLifetimeSeconds) throws Exception {
        // Each test writes into its own temporary folder, so edits never reach the shared stub
        // data.
        mContent = new File(mFolder.newFolder(), "content.txt");
        Files.copy(Paths.get("stubs/server/data/content.txt"), mContent.toPath());
        // The token lifetime in seconds goes to the stub; 0 makes the log-on fail with an expired
        // token, as the token test shows.
        mServer = new StubServer(mContent.getParentFile(), tokenLifetimeSeconds);
        // The port that start returns is written to server_url, so the app's requests go to this
        // server.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putString("server_url", "http://localhost:" + mServer.start(0) + "/").commit();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private String one(String sql) {
        return mDbHelper.getOne(sql);
    }

    @Test
    public void contentIsUpdatedInPlaceAndSessionsKeepTheirLinks() throws Exception {
        startServer(3600);
        ACEMember member = AppHarness.logOn("content@example.org");
        // Row ids in server-id order, kept to show later that synchronising updates rows instead
        // of inserting them again.
        String rowids = one("SELECT group_concat(rowid) FROM (SELECT rowid FROM ACEStrategy ORDER BY id)");
        // The two numbers after the times are the server ids of the assignment and the strategy,
        // as the last query of the next test shows; this session uses strategy 2.
        long sent = addSession(member.getID(), "2024-03-01 10:00:00", "2024-03-01 11:00:00", 2, 2, "alone");
        // This session uses strategy 5, which the edited content drops.
        long refused = addSession(member.getID(), "2024-03-02 10:00:00", "2024-03-02 11:00:00", 1, 5, "alone");

        // the server renames strategy 2 and no longer has strategy 5
        String content = new String(Files.readAllBytes(mContent.toPath()), StandardCharsets.UTF_8)
                .replace("|Retrieval practice|", "|Recall|")
                .replaceAll("(?m)^(strategy\\|5\\|.*|link\\|\\d\\|5)$", "");
        // The regex blanks the strategy 5 line and every link line that ends in strategy 5.
        Files.write(mContent.toPath(), content.getBytes(StandardCharsets.UTF_8));
        new ACEApi(mContext, member.getID(), member.getToken()).synchronize(true, true, true, false);

        assertEquals(rowids, one("SELECT group_concat(rowid) FROM (SELECT rowid FROM ACEStrategy ORDER BY id)"));
        // Of five strategies, the one missing on the server is flagged removed rather than
        // deleted.
        assertEquals("no no no no yes", one("SELECT group_concat(removed, ' ') FROM (SELECT removed FROM ACEStrategy ORDER BY id)"));
        assertEquals("Recall", mDbHelper.mDBSession.getSession(sent).getStrategy().getName());
        // Assignment 1 loses its link to strategy 5 and keeps its links to 1 and 3.
        assertEquals("1 3", one("SELECT group_concat(fk_strategy, ' ') FROM ACEAssignmentStrategy WHERE fk_assignment=1"));
        // the server stored the first session; it refused the second, which waits for a later try
        assertNotEquals(0, mDbHelper.mDBSession.getSession(sent).getID());
        assertEquals(0, mDbHelper.mDBSession.getSession(refused).getID());
    }

    @Test
    public void sessionsAreReplacedOnlyWhenAsked() throws Exception {
        startServer(3600);
        ACEMember member = AppHarness.logOn("sessions@example.org");
        ACEApi api = new ACEApi(mContext, member.getID(), member.getToken());
        addSession(member.getID(), "2024-03-01 10:00:00", "2024-03-01 11:00:00", 3, 5, "together");
        // a session the server does not know, and one that is still running
        long unknown = addSession(member.getID(), "2024-03-02 10:00:00", "2024-03-02 11:00:00", 1, 1, "alone");
        // Gives the row a server id that the stub does not have.
        mDbHelper.runVoidQuery("UPDATE ACESession SET id=77 WHERE rowid=" + unknown);
        // A zero end time and active status make this the running session.
        long active = addSession(member.getID(), "2024-03-03 10:00:00", "0000-00-00 00:00:00", 2, 2, "alone");
        mDbHelper.runVoidQuery("UPDATE ACESession SET status='active' WHERE rowid=" + active);

        api.synchronize(false, false, false, false);
        // With the last flag false nothing is replaced: the first session gets server id 1, id 77
        // stays, and the running session is not sent.
        assertEquals("1 77 0", one("SELECT group_concat(id, ' ') FROM (SELECT id FROM ACESession ORDER BY rowid)"));

        api.synchronize(false, false, false, true);
        // With the last flag true, the local finished sessions are replaced by the server's: 77 is
        // gone, leaving the running session with id 0 and session 1.
        assertEquals("0 active 0000-00-00 00:00:00 2 2|1 done 2024-03-01 11:00:00 3 5",
                one("SELECT group_concat(s.id || ' ' || s.status || ' ' || s.ts_end || ' ' || a.id || ' ' || t.id, '|') FROM "
                        + "(SELECT * FROM ACESession ORDER BY id) s, ACEAssignment a, ACEStrategy t "
                        + "WHERE a.rowid=s.fk_assignment AND t.rowid=s.fk_strategy"));
    }

    @Test
    public void tokenErrorsRaiseTheServersMessage() throws Exception {
        startServer(0);
        // A lifetime of 0 makes the log-on fail with the server's message.
        assertEquals("token expired", assertThrows(Exception.class, () -> AppHarness.logOn("token@example.org")).getMessage());

        // The member is taken from the app after the failed log-on.
        long member = ((nl.selsato.app.SelsaTo) mContext).getActiveMember().getID();
        long session = addSession(member, "2024-03-01 10:00:00", "2024-03-01 11:00:00", 1, 1, "alone");
        String content = new String(Files.readAllBytes(mContent.toPath()), StandardCharsets.UTF_8);
        // An assignment rename that a completed content synchronisation would apply.
        Files.write(mContent.toPath(), content.replace("|Read a chapter|", "|Reread|").getBytes(StandardCharsets.UTF_8));
        assertEquals("invalid token", assertThrows(Exception.class,
                () -> new ACEApi(mContext, member, "not-a-token").synchronize(true, true, true, true)).getMessage());
        // the refused session ends the synchronisation before the content
        assertEquals(0, mDbHelper.mDBSession.getSession(session).getID());
        assertEquals("Read a chapter", one("SELECT name FROM ACEAssignment WHERE id=1"));
    }
}

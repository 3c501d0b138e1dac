/*
 * Runs the app's headless background-fetch task end to end under Robolectric. seed() puts a token,
 * a last-seen time and notify settings into the CapacitorStorage preferences, and each test then
 * adds events. fetch() serves those events from a local server, configures the fetch library with
 * the app's task as job service, runs the scheduled job and returns the posted notifications as
 * "title: text". The tests check which events became notifications, their channels and intent, and
 * where imm_last moved.
 */
package com.jalleno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.service.notification.StatusBarNotification;

import com.sun.net.httpserver.HttpServer;
import com.transistorsoft.tsbackgroundfetch.BackgroundFetch;
import com.transistorsoft.tsbackgroundfetch.BackgroundFetchConfig;
import com.transistorsoft.tsbackgroundfetch.FetchJobService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import pocketbase.PocketBase;

// Instrumenting the app's classes gives the task Robolectric's clock, which stands still
@Config(instrumentedPackages = "com.jalleno.app")
@RunWith(RobolectricTestRunner.class)
public class BackgroundFetchHeadlessTaskTest {
    /**
     * ISO form with a T, while events use a space; as ' ' sorts before 'T', an event on 2026-05-01
     * at 09:00 compares below this string.
     */
    private static final String LAST = "2026-05-01T10:00:00.000Z";
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    private final SharedPreferences store = ctx.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
    /**
     * Shared with the server, which reads it on each request, so events added before fetch() are
     * the ones served.
     */
    private final JSONArray events = new JSONArray();
    /**
     * Notifications of the last fetch(), sorted by id, for tests that inspect channels and
     * intents.
     */
    private StatusBarNotification[] shown;

    @Before
    public void seed() {
        // commit() writes synchronously, so the values are stored before fetch() runs; uid "me"
        // and favourite "fav" drive the filtering the tests expect.
        store.edit().putString("imm_token", "tok").putString("imm_last", LAST)
            .putString("imm_notify", "{\"uid\":\"me\",\"favs\":[\"fav\"],\"prefs\":{}}").commit();
    }

    /**
     * Titles come out as "type by actor", which the expected notification texts quote; the
     * subtitle is fixed.
     */
    private void event(String type, String actor, String created) throws Exception {
        events.put(new JSONObject().put("type", type).put("actor", actor).put("title", type + " by " + actor)
            .put("subtitle", "subtitle").put("created", created));
    }

    /** Configures the fetch as the plugin's enableHeadless does and runs its job as the OS does */
    private List<String> fetch() throws Exception {
        // The library keeps these in statics that outlive one run
        ReflectionHelpers.setStaticField(BackgroundFetch.class, "mInstance", null);
        ((List<?>) ReflectionHelpers.getStaticField(FetchJobService.class, "sExecutedJobs")).clear();
        // Port 0 lets the system pick a free port, so the base URL property is set anew on each
        // run.
        HttpServer server = PocketBase.start("tok", events);
        System.setProperty("jalleno.api", "http://127.0.0.1:" + server.getAddress().getPort());
        BackgroundFetch.getInstance(ctx).configure(new BackgroundFetchConfig.Builder()
            .setTaskId("capacitor-background-fetch").setIsFetchTask(true).setStopOnTerminate(false)
            .setJobService(ctx.getPackageName() + ".BackgroundFetchHeadlessTask").build(), null);
        // Assumes configure() left exactly one pending job; its id and extras are handed to the
        // service below as the scheduler would.
        JobInfo job = ctx.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        Thread.sleep(1100);
        FetchJobService service = Robolectric.setupService(FetchJobService.class);
        service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
            false, false, false, null, null, null));
        // The job finishes off the test thread, so this polls up to 100 times at 50 ms, about five
        // seconds; the server stops either way before the assert reports a timeout.
        for (int i = 0; i < 100 && !shadowOf(service).getIsJobFinished(); i++) Thread.sleep(50);
        server.stop(0);
        assertTrue("the job finished", shadowOf(service).getIsJobFinished());
        shown = nm.getActiveNotifications();
        // Active notifications come in no set order, and sorting by id makes the returned list
        // comparable.
        Arrays.sort(shown, Comparator.comparingInt(StatusBarNotification::getId));
        List<String> texts = new ArrayList<>();
        for (StatusBarNotification n : shown) texts.add(n.getNotification().extras.get(Notification.EXTRA_TITLE)
            + ": " + n.getNotification().extras.get(Notification.EXTRA_TEXT));
        return texts;
    }

    @Test
    public void newEventsBecomeNotifications() throws Exception {
        event("ride", "ann", "2026-05-01 09:00:00.000Z");
        event("meetup", "bob", "2026-05-02 12:00:00.000Z");
        event("ride", "me", "2026-05-03 12:00:00.000Z");
        event("ride", "ann", "2026-05-02 11:00:00.000Z");
        // Only two survive: the 05-01 event is older than LAST and the one by "me" is the user's
        // own.
        assertEquals(List.of("Новый райд: ride by ann", "Встреча: meetup by bob"), fetch());
        // imm_last moves to the newest created value, 05-03, though that event gave no
        // notification.
        assertEquals("2026-05-03 12:00:00.000Z", store.getString("imm_last", ""));
        // The merged manifest must guard FetchJobService with the job-binding permission.
        assertEquals(JobService.PERMISSION_BIND,
            ctx.getPackageManager().getServiceInfo(new ComponentName(ctx, FetchJobService.class), 0).permission);
    }

    @Test
    public void storedValuesPrefsAndServerGateTheFetch() throws Exception {
        event("ride", "ann", "2026-05-02 11:00:00.000Z");
        // Each case: the stored value changed, and imm_last after the run
        String[][] cases = {{"imm_token", null, LAST}, {"imm_notify", null, LAST}, {"imm_last", null, null},
            {"imm_token", "bad", LAST}, {"imm_notify", "{", LAST}, {"imm_notify", "{\"uid\":\"u\"}", LAST},
            {"imm_notify", "{\"uid\":\"u\",\"prefs\":{\"master\":false}}", LAST},
            {"imm_notify", "{\"prefs\":{}}", "2026-05-02 11:00:00.000Z"}};
        for (String[] c : cases) {
            // Restores all three keys, undoing the previous case.
            seed();
            // A null value removes the key; "bad" makes the server answer 403.
            store.edit().putString(c[0], c[1]).commit();
            assertEquals(c[0] + "=" + c[1], List.of(), fetch());
            // No case shows anything; imm_last stays LAST unless removed, or when the settings
            // lack a uid, where it still advances to the event's time.
            assertEquals(c[0] + "=" + c[1], c[2], store.getString("imm_last", null));
        }
    }

    @Test
    public void eachTypeFollowsItsPrefs() throws Exception {
        store.edit().putString("imm_notify", "{\"uid\":\"me\",\"favs\":[\"fav\"],\"prefs\":"
            + "{\"news\":false,\"rides\":\"fav\",\"posts\":\"all\",\"motos\":\"x\"}}").commit();
        String[] all = {"news ann", "sos ann", "ride ann", "ride fav", "meetup ann", "track ann", "track fav",
            "moto fav", "post ann", "ad fav"};
        // Created times run from 2026-05-02 11:00 to 11:09, all after LAST and in list order.
        for (int i = 0; i < all.length; i++) event(all[i].split(" ")[0], all[i].split(" ")[1], "2026-05-02 11:0" + i);
        // Five of ten pass: news is off, rides pass only from actor "fav", the motos value "x" and
        // the ad give none, and a track shows its subtitle as text.
        assertEquals(List.of("Нужна помощь!: sos by ann", "Новый райд: ride by fav", "Встреча: meetup by ann",
            "Новая поездка: subtitle", "MOTOCLUB: post by ann"), fetch());
        // Sorting by id puts the sos notification first, on the high-importance imm-sos channel.
        assertEquals("imm-sos", shown[0].getNotification().getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("imm-sos").getImportance());
        assertEquals("imm-events", shown[1].getNotification().getChannelId());
        // Tapping the ride notification opens MainActivity.
        assertEquals(MainActivity.class.getName(),
            shadowOf(shown[1].getNotification().contentIntent).getSavedIntent().getComponent().getClassName());
    }
}

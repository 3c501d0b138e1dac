/*
 * Polls the server for new events in the background and posts a system notification for each one
 * the user's stored settings allow. onFetch hands the work to a new thread. It reports the fetch
 * task finished after polling, whether or not polling succeeded. poll reads the auth token, the
 * notification settings and a timestamp cursor from shared preferences, then fetches events
 * created after the cursor. Each event passes through shouldNotify and sourceMatches, matches are
 * posted by show, and the newest creation time is stored back as the cursor.
 */
package com.jalleno.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.transistorsoft.tsbackgroundfetch.BGTask;
import com.transistorsoft.tsbackgroundfetch.BackgroundFetch;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background event poller run by background fetch.
 */
public class BackgroundFetchHeadlessTask {
    private static final String STORE = "CapacitorStorage";
    private static final String API = "https://api.motoclub.example";

    /**
     * Exceptions from poll are swallowed, so finish is still called with this task's id after any
     * failure.
     */
    public void onFetch(Context context, BGTask task) {
        new Thread(() -> {
            try { poll(context); } catch (Exception ignore) {}
            BackgroundFetch.getInstance(context).finish(task.getTaskId());
        }).start();
    }

    /**
     * Returns without moving the cursor when a stored value is missing, notifications are off, the
     * request fails or the body has no items.
     */
    private void poll(Context ctx) throws Exception {
        SharedPreferences sp = ctx.getSharedPreferences(STORE, Context.MODE_PRIVATE);
        String token = sp.getString("imm_token", "");
        String cfgRaw = sp.getString("imm_notify", "");
        String last = sp.getString("imm_last", "");
        // Each key defaults to an empty string, so a missing token, settings or cursor skips the
        // whole run.
        if (token.isEmpty() || cfgRaw.isEmpty() || last.isEmpty()) return;

        JSONObject cfg = new JSONObject(cfgRaw);
        JSONObject prefs = cfg.optJSONObject("prefs");
        // The master switch counts as on when absent, but settings without a prefs object disable
        // polling entirely.
        if (prefs == null || !prefs.optBoolean("master", true)) return;
        String uid = cfg.optString("uid", "");
        Set<String> favs = new HashSet<>();
        JSONArray favArr = cfg.optJSONArray("favs");
        // favs holds the actor ids that events in "fav" mode are checked against.
        if (favArr != null) for (int i = 0; i < favArr.length(); i++) favs.add(favArr.getString(i));

        // The filter compares against the stored format, which uses a space instead of 'T'
        String filter = URLEncoder.encode(
            "created > \"" + last.replace('T', ' ') + "\"", "UTF-8");
        // Results come oldest first, at most 15 per poll. Anything beyond that is picked up on a
        // later run from the advanced cursor.
        // The system property jalleno.api can point the task at another server
        URL url = new URL(System.getProperty("jalleno.api", API) + "/api/collections/events/records?perPage=15&sort=created&filter=" + filter);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestProperty("Authorization", token);
        c.setConnectTimeout(15000); c.setReadTimeout(15000);
        // On any non-200 status the cursor stays put, so the same events are requested again next
        // run.
        if (c.getResponseCode() != HttpURLConnection.HTTP_OK) { c.disconnect(); return; }

        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"))) {
            String line; while ((line = r.readLine()) != null) sb.append(line);
        }
        c.disconnect();
        JSONArray items = new JSONObject(sb.toString()).optJSONArray("items");
        if (items == null) return;

        // Items arrive sorted by created, so the last non-empty created value seen is the newest,
        // and an event without one leaves newLast unchanged.
        String newLast = last;
        long now = System.currentTimeMillis();
        for (int i = 0; i < items.length(); i++) {
            JSONObject ev = items.getJSONObject(i);
            String created = ev.optString("created", "");
            // Every event advances the cursor whether or not it is shown, so filtered-out events
            // are not fetched again.
            if (!created.isEmpty()) newLast = created;
            if (shouldNotify(ev, prefs, favs, uid)) show(ctx, ev, (int) (now % 100000) + i);
        }
        // Writing only on change skips the edit when every item lacked created; apply commits
        // asynchronously.
        if (!newLast.equals(last)) {
            sp.edit().putString("imm_last", newLast).apply();
        }
    }

    /**
     * news and sos follow on/off switches that default to on. The other five types use a source
     * mode: "all" admits any other user's event, while "fav" admits only favourites. rides and
     * meetups default to "all"; tracks, motos and posts default to "fav". For example, a post by
     * an actor in favs with no posts setting returns true. Any unlisted type returns false.
     */
    private boolean shouldNotify(JSONObject ev, JSONObject p, Set<String> favs, String uid) {
        String type = ev.optString("type", "");
        String actor = ev.optString("actor", "");
        // Without a known user, or for the user's own events, nothing is shown
        if (uid.isEmpty() || actor.equals(uid)) return false;
        switch (type) {
            case "news": return p.optBoolean("news", true);
            case "sos": return p.optBoolean("sos", true);
            case "ride": return sourceMatches(p.optString("rides", "all"), actor, favs);
            case "meetup": return sourceMatches(p.optString("meetups", "all"), actor, favs);
            case "track": return sourceMatches(p.optString("tracks", "fav"), actor, favs);
            case "moto": return sourceMatches(p.optString("motos", "fav"), actor, favs);
            case "post": return sourceMatches(p.optString("posts", "fav"), actor, favs);
        }
        return false;
    }

    private boolean sourceMatches(String mode, String actor, Set<String> favs) {
        // Any mode string other than "all" or "fav" yields false.
        return "all".equals(mode) || ("fav".equals(mode) && favs.contains(actor));
    }

    private void show(Context ctx, JSONObject ev, int id) {
        String type = ev.optString("type", "");
        String title = ev.optString("title", "");
        String subtitle = ev.optString("subtitle", "");
        // SOS events get their own high-importance channel; every other type shares one
        // default-importance channel.
        String channel = "sos".equals(type) ? "imm-sos" : "imm-events";
        String head = "MOTOCLUB";
        String body = title;
        // Types without a case here, such as post, keep the default heading with the title as
        // body; track alone uses the subtitle.
        switch (type) {
            case "news": head = "MOTOCLUB"; body = title; break;
            case "sos": head = "Нужна помощь!"; body = title; break;
            case "ride": head = "Новый райд"; body = title; break;
            case "meetup": head = "Встреча"; body = title; break;
            case "track": head = "Новая поездка"; body = subtitle; break;
            case "moto": head = "Новый мотоцикл"; body = title; break;
        }
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26, where a notification must name a channel that has
        // already been created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(channel,
                "sos".equals(type) ? "СОС" : "События MOTOCLUB",
                "sos".equals(type) ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        // Request code 0 with FLAG_UPDATE_CURRENT makes all these notifications share one
        // PendingIntent that opens the app's launch activity.
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, open,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ? new Notification.Builder(ctx, channel) : new Notification.Builder(ctx);
        // The app's launcher icon serves as the small icon, and auto-cancel dismisses the
        // notification once it is tapped.
        b.setSmallIcon(ctx.getApplicationInfo().icon)
         .setContentTitle(head).setContentText(body)
         .setAutoCancel(true).setContentIntent(pi);
        // The id is the run's clock modulo 100000 plus the event's index, so 1700000123456 gives
        // 23456 for the first event: each event shown in one run gets its own id.
        nm.notify(id, b.build());
    }
}

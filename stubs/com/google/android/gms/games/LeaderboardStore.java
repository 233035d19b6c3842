// Part of the Play Games stand-in, no SDK counterpart: the leaderboards kept on this device, in
// SharedPreferences (one JSON value per leaderboard id). For each time span it keeps each
// player's best score of the current period (today, this week, all time; local calendar), ranks
// them highest first (ties share a rank, the earlier score listed first) and builds the load
// results of LeaderboardsClient.
package com.google.android.gms.games;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

final class LeaderboardStore {

    private static final String PREFS = "com.google.android.gms.games.leaderboards";
    private static final Object LOCK = new Object();
    private static final int[] SPANS = {
            LeaderboardVariant.TIME_SPAN_DAILY, LeaderboardVariant.TIME_SPAN_WEEKLY,
            LeaderboardVariant.TIME_SPAN_ALL_TIME};

    private final Context context;
    private final SharedPreferences prefs;

    LeaderboardStore(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static final class Entry {
        String playerId;
        String name;
        long score;
        String tag;
        long time;
        long period;
    }

    /** Keeps the score in each span where it beats the player's best of the current period. */
    void submit(String leaderboardId, Player player, long score, String tag, long now) {
        synchronized (LOCK) {
            JSONObject all = new JSONObject();
            try {
                for (int span : SPANS) {
                    long period = periodStart(span, now);
                    List<Entry> entries = read(leaderboardId, span);
                    Entry mine = null;
                    for (Iterator<Entry> it = entries.iterator(); it.hasNext(); ) {
                        Entry e = it.next();
                        if (e.period != period) {
                            it.remove();
                        } else if (e.playerId.equals(player.a())) {
                            mine = e;
                        }
                    }
                    boolean fresh = mine == null;
                    if (fresh) {
                        mine = new Entry();
                        mine.playerId = player.a();
                        entries.add(mine);
                    }
                    mine.name = player.getDisplayName();
                    if (fresh || score > mine.score) {
                        mine.score = score;
                        mine.tag = tag;
                        mine.time = now;
                        mine.period = period;
                    }
                    all.put(String.valueOf(span), toJson(entries));
                }
            } catch (JSONException e) {
                Log.e("LeaderboardStore", "Cannot store score", e);
                return;
            }
            prefs.edit().putString(leaderboardId, all.toString()).apply();
        }
    }

    LeaderboardsClient.LeaderboardScores load(String leaderboardId, int span, int maxResults, String playerId,
                                              boolean centred, long now) {
        List<LeaderboardVariant> variants = new ArrayList<LeaderboardVariant>();
        List<LeaderboardScore> page = new ArrayList<LeaderboardScore>();
        synchronized (LOCK) {
            for (int s : SPANS) {
                List<Entry> ranked = ranked(leaderboardId, s, now);
                long[] ranks = ranks(ranked);
                int mine = indexOf(ranked, playerId);
                if (mine < 0) {
                    variants.add(new LeaderboardVariant(s, -1, null, -1, null, null));
                } else {
                    Entry e = ranked.get(mine);
                    variants.add(new LeaderboardVariant(s, ranks[mine], format(ranks[mine]), e.score,
                            format(e.score), e.tag));
                }
                if (s != span) {
                    continue;
                }
                int from = 0;
                if (centred && mine >= 0) {
                    from = Math.max(0, Math.min(mine - (maxResults - 1) / 2, ranked.size() - maxResults));
                }
                int to = Math.min(ranked.size(), from + maxResults);
                for (int i = from; i < to; i++) {
                    page.add(new StoredScore(ranked.get(i), ranks[i]));
                }
            }
        }
        return new LeaderboardsClient.LeaderboardScores(new Leaderboard(leaderboardId, appIconUri(), variants),
                new LeaderboardScoreBuffer(page));
    }

    /** Entries of the span's current period, best first. */
    private List<Entry> ranked(String leaderboardId, int span, long now) {
        long period = periodStart(span, now);
        List<Entry> entries = read(leaderboardId, span);
        for (Iterator<Entry> it = entries.iterator(); it.hasNext(); ) {
            if (it.next().period != period) {
                it.remove();
            }
        }
        Collections.sort(entries, new Comparator<Entry>() {
            @Override
            public int compare(Entry x, Entry y) {
                if (x.score != y.score) {
                    return x.score > y.score ? -1 : 1;
                }
                return x.time < y.time ? -1 : (x.time == y.time ? 0 : 1);
            }
        });
        return entries;
    }

    /** 1-based ranks; equal scores share the rank of the first of them. */
    private static long[] ranks(List<Entry> ranked) {
        long[] ranks = new long[ranked.size()];
        for (int i = 0; i < ranks.length; i++) {
            ranks[i] = (i > 0 && ranked.get(i).score == ranked.get(i - 1).score) ? ranks[i - 1] : i + 1;
        }
        return ranks;
    }

    private static int indexOf(List<Entry> entries, String playerId) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).playerId.equals(playerId)) {
                return i;
            }
        }
        return -1;
    }

    /** Start of the current day or week (local calendar), 0 for all time. */
    static long periodStart(int span, long now) {
        if (span == LeaderboardVariant.TIME_SPAN_ALL_TIME) {
            return 0;
        }
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (span == LeaderboardVariant.TIME_SPAN_WEEKLY) {
            while (c.get(Calendar.DAY_OF_WEEK) != c.getFirstDayOfWeek()) {
                c.add(Calendar.DAY_OF_MONTH, -1);
            }
        }
        return c.getTimeInMillis();
    }

    private List<Entry> read(String leaderboardId, int span) {
        List<Entry> entries = new ArrayList<Entry>();
        String stored = prefs.getString(leaderboardId, null);
        if (stored == null) {
            return entries;
        }
        try {
            JSONArray array = new JSONObject(stored).optJSONArray(String.valueOf(span));
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                Entry e = new Entry();
                e.playerId = o.getString("player");
                e.name = o.optString("name", null);
                e.score = o.getLong("score");
                e.tag = o.has("tag") ? o.getString("tag") : null;
                e.time = o.optLong("time");
                e.period = o.optLong("period");
                entries.add(e);
            }
        } catch (JSONException ex) {
            Log.e("LeaderboardStore", "Unreadable scores of " + leaderboardId + ", starting afresh", ex);
            entries.clear();
        }
        return entries;
    }

    private static JSONArray toJson(List<Entry> entries) throws JSONException {
        JSONArray array = new JSONArray();
        for (Entry e : entries) {
            JSONObject o = new JSONObject();
            o.put("player", e.playerId);
            o.put("name", e.name);
            o.put("score", e.score);
            if (e.tag != null) {
                o.put("tag", e.tag);
            }
            o.put("time", e.time);
            o.put("period", e.period);
            array.put(o);
        }
        return array;
    }

    private static String format(long value) {
        return NumberFormat.getIntegerInstance().format(value);
    }

    private Uri appIconUri() {
        ApplicationInfo info = context.getApplicationInfo();
        if (info == null || info.icon == 0) {
            return null;
        }
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + info.icon);
    }

    private static final class StoredScore implements LeaderboardScore {

        private final Entry entry;
        private final long rank;
        private final Player holder;

        StoredScore(Entry entry, long rank) {
            this.entry = entry;
            this.rank = rank;
            this.holder = new Player(entry.playerId, entry.name, null);
        }

        @Override
        public long a() {
            return rank;
        }

        @Override
        public String b() {
            return format(rank);
        }

        @Override
        public String c() {
            return format(entry.score);
        }

        @Override
        public long d() {
            return entry.score;
        }

        @Override
        public long e() {
            return entry.time;
        }

        @Override
        public String f() {
            return entry.name;
        }

        @Override
        public Uri g() {
            return null;
        }

        @Override
        public Player i() {
            return holder;
        }

        @Override
        public Player getScoreHolder() {
            return holder;
        }

        @Override
        public String j() {
            return entry.tag;
        }
    }
}

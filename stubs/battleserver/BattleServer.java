// Stand-in for the battle server of battle mode (the game's own server is not rebuilt): a small HTTP
// server on 127.0.0.1:8080 that keeps everything in memory (players, sessions, games, rounds, notices)
// and answers the JSON endpoints BattleServerRequests posts to under /api/ with the fields the client
// reads. Enough for two players to create accounts, log in, start a game, play its 4 rounds in turn,
// send results and see the games list, the leaderboard, profiles, friends and blocked players. No mail
// is sent and no push goes out; those requests are only logged. Start it with
//   java stubs/battleserver/BattleServer.java
// and point the app at it with the debug preferences debugLocalMultiLink (on) and debugLocalIP
// (127.0.0.1). It is not part of the Maven build (pom.xml's <includes> does not list it).
package battleserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public final class BattleServer {

    static final int PORT = 8080;
    /** Client protocol version this server speaks; older clients get -996 (update the game). */
    static final int VERSION = 10;
    /** Unlocked game families sent as "serverVersion": 9 unlocks them all, Gaps included. */
    static final int SERVER_VERSION = 9;
    static final int START_POINTS = 100;
    static final int WIN_POINTS = 10;
    static final int MAX_LIVE_GAMES = 7;
    static final int ROUNDS = 4;
    static final long TURN_DELAY_MS = 36L * 3600 * 1000;
    static final long RESEND_DELAY_MS = 3600L * 1000;
    static final int TYPE_GAME_ENDED = 1;
    /** Game types a random game draws its rounds from (13, TriPeaks diamond, has no button). */
    static final int[] GAME_TYPES = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 14, 15, 16, 17};

    // Game states, as the client reads them
    static final int SEARCHING = 1, INVITED = 2, WAIT_P2 = 3, WAIT_P1 = 4, GIVEN_UP = 5, EXPIRED = 6, FINISHED = 7;

    static final class Player {
        String id, login, pwd, email, regid;
        int points = START_POINTS;
        boolean removed;
        boolean notify = true;
        final Set<String> friends = new LinkedHashSet<>();
        final Set<String> blocked = new LinkedHashSet<>();
    }

    static final class Round {
        String id, data, turn;
        int num, gametype, finished = 1;
        // index 1 = player 1, index 2 = player 2
        final int[] score = new int[3], result = new int[3], moves = new int[3], win = new int[3];
        final int[] undos = new int[3], retries = new int[3], stars = new int[3];
        final long[] time = new long[3];
    }

    static final class Game {
        String id, p1, p2, winner;
        int state, gametype;
        long lastAction, lastResend;
        final int[] delta = new int[3];
        final List<Round> rounds = new ArrayList<>();
    }

    static final class Notice {
        String id, owner, target;
        long time;
    }

    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Game> games = new LinkedHashMap<>();
    private final List<Notice> notices = new ArrayList<>();
    private final Random random = new Random();
    private int nextId = 1;

    public static void main(String[] args) throws IOException {
        final BattleServer battle = new BattleServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/api/", exchange -> battle.handle(exchange));
        server.start();
        System.out.println("Battle server stand-in listening on http://127.0.0.1:" + PORT + "/api/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String endpoint = exchange.getRequestURI().getPath().substring("/api/".length());
        Map<String, Object> response;
        int status = 200;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
            response = fail(-997);
        } else {
            try {
                Object body = Json.parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
                if (!(body instanceof Map)) {
                    throw new IllegalArgumentException("not a JSON object");
                }
                synchronized (this) {
                    response = answer(endpoint, asMap(body));
                }
                if (response == null) {
                    status = 404;
                    response = fail(-997);
                }
            } catch (RuntimeException e) {
                status = 400;
                response = fail(-998);
                System.out.println("  bad request: " + e);
            }
        }
        System.out.println(endpoint + " -> " + response.get("result"));
        byte[] out = Json.write(response).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }

    /** Answers one request; null for an unknown endpoint. */
    Map<String, Object> answer(String endpoint, Map<String, Object> req) {
        expireGames();
        switch (endpoint) {
            case "newaccount":
                return newAccount(req);
            case "login":
                return login(req);
            case "changepassword":
                return changePassword(req);
            case "deleteaccount":
                return deleteAccount(req);
            case "sendmail":
                return sendMail(req);
            case "changenotifpref":
                return changeNotifPref(req);
            case "checkwaitinggames":
                return checkWaitingGames(req);
            default:
                break;
        }
        if (!isSessionEndpoint(endpoint)) {
            return null;
        }
        Player me = bySession(Json.str(req, "sessionId"));
        if (me == null) {
            return fail(-10005);
        }
        switch (endpoint) {
            case "logout":
                return logout(req, me);
            case "checksession":
                return ok();
            case "listGames":
                return withLobby(ok(), me);
            case "newgame":
                return newGame(req, me);
            case "findplayer":
                return findPlayer(req, me);
            case "answerinvite":
                return answerInvite(req, me);
            case "cancelinvite":
                return cancelGame(req, me, INVITED);
            case "cancelsearch":
                return cancelGame(req, me, SEARCHING);
            case "giveup":
                return giveUp(req, me);
            case "listgamerounds":
                return listGameRounds(req, me);
            case "finishgameround":
                return finishGameRound(req, me);
            case "updateroundstate":
                return updateRoundState(req, me);
            case "removenotification":
                return removeNotification(req, me);
            case "addfriend":
                return addFriend(req, me);
            case "addblocked":
                return addBlocked(req, me);
            case "removeblocked":
                return removeBlocked(req, me);
            case "getleaderboard":
                return leaderboard(req, me);
            case "playerdetail":
                return playerDetail(req, me);
            case "sendrenotification":
                return resendNotification(req, me);
            default:
                return null;
        }
    }

    private static boolean isSessionEndpoint(String endpoint) {
        switch (endpoint) {
            case "logout": case "checksession": case "listGames": case "newgame": case "findplayer":
            case "answerinvite": case "cancelinvite": case "cancelsearch": case "giveup":
            case "listgamerounds": case "finishgameround": case "updateroundstate":
            case "removenotification": case "addfriend": case "addblocked": case "removeblocked":
            case "getleaderboard": case "playerdetail": case "sendrenotification":
                return true;
            default:
                return false;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Accounts

    private Map<String, Object> newAccount(Map<String, Object> req) {
        if (Json.num(req, "version", 0) < VERSION) {
            return fail(-996);
        }
        Map<String, Object> cred = Json.obj(req, "player");
        String login = Json.str(cred, "login");
        String pwd = Json.str(cred, "pwd");
        String email = Json.str(cred, "email");
        if (login == null || login.isEmpty() || pwd == null || pwd.isEmpty()) {
            return fail(-10001);
        }
        if (!login.matches("[A-Za-z0-9_.\\-]{1,20}")) {
            return fail(-10006);
        }
        if (email == null || email.isEmpty()) {
            return fail(-10008);
        }
        if (byLogin(login) != null) {
            return fail(-10002);
        }
        for (Player p : players.values()) {
            if (email.contains("@") && email.equalsIgnoreCase(p.email) && !p.removed) {
                return fail(-10003);
            }
        }
        Player p = new Player();
        p.id = newId("p");
        p.login = login;
        p.pwd = pwd;
        p.email = email;
        players.put(p.id, p);
        return openSession(req, p);
    }

    private Map<String, Object> login(Map<String, Object> req) {
        if (Json.num(req, "version", 0) < VERSION) {
            return fail(-996);
        }
        Map<String, Object> cred = Json.obj(req, "login");
        String login = Json.str(cred, "login");
        String pwd = Json.str(cred, "pwd");
        if (login == null || login.isEmpty() || pwd == null || pwd.isEmpty()) {
            return fail(-10001);
        }
        Player p = byLogin(login);
        if (p != null && p.removed) {
            return fail(-10009);
        }
        if (p == null || !p.pwd.equals(pwd)) {
            return fail(-10004);
        }
        return openSession(req, p);
    }

    /** The login and newaccount answer: a new session, the player and the lobby. */
    private Map<String, Object> openSession(Map<String, Object> req, Player p) {
        String regid = Json.str(req, "regid");
        if (regid != null) {
            p.regid = regid;
        }
        p.notify = Json.bool(req, "activateRegister", true);
        String sessionId = UUID.randomUUID().toString();
        sessions.put(sessionId, p.id);
        Map<String, Object> r = ok();
        r.put("sessionId", sessionId);
        r.put("playerId", p.id);
        r.put("serverVersion", SERVER_VERSION);
        return withLobby(r, p);
    }

    private Map<String, Object> logout(Map<String, Object> req, Player me) {
        sessions.remove(Json.str(req, "sessionId"));
        String regid = Json.str(req, "regIdToRemove");
        if (regid != null && regid.equals(me.regid)) {
            me.regid = null;
        }
        return ok();
    }

    private Map<String, Object> changePassword(Map<String, Object> req) {
        if (Json.num(req, "version", 0) < VERSION) {
            return fail(-996);
        }
        Map<String, Object> cred = Json.obj(req, "newpassword");
        Player p = byLogin(Json.str(cred, "login"));
        String newPwd = Json.str(cred, "newPwd");
        if (p == null || p.removed || !p.pwd.equals(Json.str(cred, "oldPwd"))) {
            return fail(-10004);
        }
        if (newPwd == null || newPwd.isEmpty()) {
            return fail(-10001);
        }
        p.pwd = newPwd;
        return ok();
    }

    private Map<String, Object> deleteAccount(Map<String, Object> req) {
        if (Json.num(req, "version", 0) < VERSION) {
            return fail(-996);
        }
        Map<String, Object> cred = Json.obj(req, "deleteaccount");
        Player p = byLogin(Json.str(cred, "login"));
        if (p == null || p.removed || !p.pwd.equals(Json.str(cred, "pwd"))) {
            return fail(-10004);
        }
        // Its live games are lost, pending invitations and searches dropped
        for (Iterator<Game> it = games.values().iterator(); it.hasNext(); ) {
            Game g = it.next();
            if (side(g, p.id) != 0 && g.state < GIVEN_UP) {
                if (g.state == WAIT_P1 || g.state == WAIT_P2) {
                    endGame(g, other(g, p.id), GIVEN_UP);
                } else {
                    it.remove();
                }
            }
        }
        p.removed = true;
        sessions.values().removeIf(id -> id.equals(p.id));
        return ok();
    }

    private Map<String, Object> sendMail(Map<String, Object> req) {
        Player p = byLogin(Json.str(req, "login"));
        if (p == null || p.removed) {
            return fail(-10007);
        }
        System.out.println("  (no mail sent) password help asked for " + p.login);
        return ok();
    }

    private Map<String, Object> changeNotifPref(Map<String, Object> req) {
        String regid = Json.str(req, "regid");
        for (Player p : players.values()) {
            if (regid != null && regid.equals(p.regid)) {
                p.notify = Json.bool(req, "activateRegister", true);
            }
        }
        return ok();
    }

    private Map<String, Object> checkWaitingGames(Map<String, Object> req) {
        if (Json.num(req, "version", 0) < VERSION) {
            return fail(-996);
        }
        Player p = byLogin(Json.str(req, "login"));
        if (p == null || p.removed || !p.pwd.equals(Json.str(req, "pwd"))) {
            return fail(-10004);
        }
        int count = 0;
        for (Game g : games.values()) {
            if (isWaitingFor(g, p.id)) {
                count++;
            }
        }
        Map<String, Object> r = ok();
        r.put("numGames", count);
        return r;
    }

    // ---------------------------------------------------------------------------------------------
    // Games

    private Map<String, Object> newGame(Map<String, Object> req, Player me) {
        String opponentId = Json.str(req, "opponentId");
        int type = (int) Json.num(req, "gameType", -1);
        if (type < -1 || type > 17) {
            return fail(-20006);
        }
        if (liveGames(me.id) >= MAX_LIVE_GAMES) {
            return fail(-20002);
        }
        Game game;
        if (opponentId != null) {
            Player opp = players.get(opponentId);
            if (opp == null || opp.removed || opp.id.equals(me.id) || isBlocked(me, opp)) {
                return fail(-12001);
            }
            if (hasLiveGame(me.id, opp.id)) {
                return fail(-20001);
            }
            game = createGame(me.id, type);
            game.p2 = opp.id;
            game.state = INVITED;
            System.out.println("  (no push) " + opp.login + " is invited by " + me.login);
        } else {
            game = findSearch(me, type);
            if (game != null) {
                // Joining an open search: the joiner plays the first round
                game.p2 = me.id;
                if (game.gametype == -1) {
                    game.gametype = type;
                }
                game.state = WAIT_P2;
                game.lastAction = now();
                addRound(game, me.id);
            } else {
                game = createGame(me.id, type);
                game.state = SEARCHING;
            }
        }
        Map<String, Object> r = withLobby(ok(), me);
        r.put("newGameId", game.id);
        return r;
    }

    private Game findSearch(Player me, int type) {
        for (Game g : games.values()) {
            if (g.state == SEARCHING && g.p2 == null && !g.p1.equals(me.id)
                    && (g.gametype == type || g.gametype == -1 || type == -1)
                    && !isBlocked(me, players.get(g.p1)) && !hasLiveGame(me.id, g.p1)) {
                return g;
            }
        }
        return null;
    }

    private Game createGame(String p1, int type) {
        Game g = new Game();
        g.id = newId("g");
        g.p1 = p1;
        g.gametype = type;
        g.lastAction = now();
        games.put(g.id, g);
        return g;
    }

    private Map<String, Object> answerInvite(Map<String, Object> req, Player me) {
        Game g = games.get(Json.str(req, "gameId"));
        if (g == null || side(g, me.id) == 0) {
            return fail(-20003);
        }
        if (g.state != INVITED || !me.id.equals(g.p2)) {
            return fail(-20005);
        }
        if (Json.bool(req, "invitationResponse", false)) {
            // The invited player plays the first round
            g.state = WAIT_P2;
            g.lastAction = now();
            addRound(g, g.p2);
        } else {
            games.remove(g.id);
        }
        return withLobby(ok(), me);
    }

    private Map<String, Object> cancelGame(Map<String, Object> req, Player me, int state) {
        Game g = games.get(Json.str(req, "gameId"));
        if (g == null || side(g, me.id) == 0) {
            return fail(-20003);
        }
        if (g.state != state || !me.id.equals(g.p1)) {
            return fail(-20005);
        }
        games.remove(g.id);
        return withLobby(ok(), me);
    }

    private Map<String, Object> giveUp(Map<String, Object> req, Player me) {
        Game g = games.get(Json.str(req, "gameId"));
        if (g == null || side(g, me.id) == 0) {
            return fail(-20003);
        }
        if (g.state == SEARCHING || g.state == INVITED) {
            games.remove(g.id);
        } else if (g.state == WAIT_P1 || g.state == WAIT_P2) {
            endGame(g, other(g, me.id), GIVEN_UP);
        } else {
            return fail(-20005);
        }
        return withLobby(ok(), me);
    }

    private Map<String, Object> listGameRounds(Map<String, Object> req, Player me) {
        Game g = games.get(Json.str(req, "gameId"));
        if (g == null || side(g, me.id) == 0) {
            return fail(-20003);
        }
        // createNew: the current round of a live game must be open; rounds are opened as soon as the
        // previous one completes, so it already is.
        return withRounds(ok(), g, me);
    }

    private Map<String, Object> finishGameRound(Map<String, Object> req, Player me) {
        Game g = games.get(Json.str(req, "gameId"));
        if (g == null || side(g, me.id) == 0) {
            return fail(-20003);
        }
        if (g.state != WAIT_P1 && g.state != WAIT_P2) {
            return fail(-20009);
        }
        Round r = findRound(g, Json.str(req, "roundId"));
        if (r == null) {
            return fail(-20007);
        }
        if (r.finished >= 3 || !me.id.equals(r.turn)) {
            return fail(-20005);
        }
        int s = side(g, me.id);
        r.score[s] = (int) Json.num(req, "score", 0);
        r.time[s] = Json.num(req, "time", 0);
        r.moves[s] = (int) Json.num(req, "numMoves", 0);
        r.undos[s] = (int) Json.num(req, "numUndos", 0);
        r.retries[s] = (int) Json.num(req, "numRetries", 0);
        r.stars[s] = (int) Json.num(req, "numStars", 0);
        r.win[s] = Json.num(req, "win", 0) == 1 ? 1 : 0;
        g.lastAction = now();
        String opp = other(g, me.id);
        if (r.finished < 2) {
            // First to play: the opponent's turn on the same round
            r.finished = 2;
            r.turn = opp;
            g.state = waitState(g, opp);
            System.out.println("  (no push) your turn, " + players.get(opp).login);
        } else {
            r.finished = 3;
            r.turn = null;
            int better = compare(r);
            r.result[1] = better == 1 ? 1 : 0;
            r.result[2] = better == 2 ? 1 : 0;
            if (r.num + 1 < ROUNDS) {
                // The one who completed the round opens the next one
                addRound(g, me.id);
                g.state = waitState(g, me.id);
            } else {
                int total1 = total(g, 1), total2 = total(g, 2);
                endGame(g, total1 > total2 ? g.p1 : total2 > total1 ? g.p2 : null, FINISHED);
            }
        }
        return withRounds(ok(), g, me);
    }

    /** Which side did better on a completed round: a win beats no win, then the higher score; 0 = even. */
    private static int compare(Round r) {
        if (r.win[1] != r.win[2]) {
            return r.win[1] > r.win[2] ? 1 : 2;
        }
        if (r.score[1] != r.score[2]) {
            return r.score[1] > r.score[2] ? 1 : 2;
        }
        return 0;
    }

    private Map<String, Object> updateRoundState(Map<String, Object> req, Player me) {
        String roundId = Json.str(req, "roundid");
        for (Game g : games.values()) {
            if (side(g, me.id) != 0 && findRound(g, roundId) != null) {
                return ok();
            }
        }
        return fail(-20007);
    }

    private Map<String, Object> resendNotification(Map<String, Object> req, Player me) {
        Game g = games.get(Json.str(req, "gameId"));
        if (g == null || side(g, me.id) == 0) {
            return fail(-20003);
        }
        if (g.p2 == null || g.state >= GIVEN_UP || isWaitingFor(g, me.id)) {
            return fail(-20005);
        }
        if (now() - g.lastResend < RESEND_DELAY_MS) {
            return fail(-20012);
        }
        g.lastResend = now();
        System.out.println("  (no push) reminder to " + players.get(other(g, me.id)).login);
        return ok();
    }

    /** Ends a game: its winner (null for a draw) gains points, the other loses them; both get a notice. */
    private void endGame(Game g, String winner, int state) {
        g.state = state;
        g.winner = winner;
        g.lastAction = now();
        for (Round r : g.rounds) {
            r.turn = null;
        }
        if (winner != null) {
            Player w = players.get(winner);
            Player l = players.get(other(g, winner));
            int lost = Math.min(WIN_POINTS, l.points);
            w.points += WIN_POINTS;
            l.points -= lost;
            g.delta[side(g, w.id)] = WIN_POINTS;
            g.delta[side(g, l.id)] = -lost;
        }
        for (String id : new String[] {g.p1, g.p2}) {
            Notice n = new Notice();
            n.id = newId("n");
            n.owner = id;
            n.target = g.id;
            n.time = now();
            notices.add(n);
        }
    }

    /** A player who lets the turn delay pass loses the game. */
    private void expireGames() {
        for (Game g : new ArrayList<>(games.values())) {
            if ((g.state == WAIT_P1 || g.state == WAIT_P2) && now() - g.lastAction > TURN_DELAY_MS) {
                endGame(g, g.state == WAIT_P1 ? g.p2 : g.p1, EXPIRED);
            }
        }
    }

    private void addRound(Game g, String firstPlayer) {
        Round r = new Round();
        r.id = newId("r");
        r.num = g.rounds.size();
        r.gametype = g.gametype == -1 ? GAME_TYPES[random.nextInt(GAME_TYPES.length)] : g.gametype;
        r.data = String.valueOf(random.nextInt(Integer.MAX_VALUE));
        r.turn = firstPlayer;
        g.rounds.add(r);
    }

    private Map<String, Object> removeNotification(Map<String, Object> req, Player me) {
        String id = Json.str(req, "notificationId");
        notices.removeIf(n -> n.id.equals(id) && n.owner.equals(me.id));
        Map<String, Object> r = ok();
        r.put("notifications", noticesJson(me));
        return r;
    }

    // ---------------------------------------------------------------------------------------------
    // Players

    private Map<String, Object> findPlayer(Map<String, Object> req, Player me) {
        String text = Json.str(req, "searchText");
        String needle = text == null ? "" : text.toLowerCase(Locale.ROOT);
        List<Object> list = new ArrayList<>();
        for (Player p : players.values()) {
            if (!p.removed && !p.id.equals(me.id) && p.login.toLowerCase(Locale.ROOT).contains(needle) && list.size() < 20) {
                list.add(playerJson(p));
            }
        }
        Map<String, Object> r = ok();
        r.put("playerList", list);
        return r;
    }

    private Map<String, Object> addFriend(Map<String, Object> req, Player me) {
        Player p = players.get(Json.str(req, "friendId"));
        if (p == null || p.removed || p.id.equals(me.id)) {
            return fail(-12001);
        }
        if (!me.friends.add(p.id)) {
            return fail(-12002);
        }
        return withSocial(ok(), me);
    }

    private Map<String, Object> addBlocked(Map<String, Object> req, Player me) {
        Player p = players.get(Json.str(req, "blockedId"));
        if (p == null || p.id.equals(me.id)) {
            return fail(-12001);
        }
        if (!me.blocked.add(p.id)) {
            return fail(-13002);
        }
        me.friends.remove(p.id);
        return withSocial(ok(), me);
    }

    private Map<String, Object> removeBlocked(Map<String, Object> req, Player me) {
        if (!me.blocked.remove(Json.str(req, "blockedId"))) {
            return fail(-13003);
        }
        return withSocial(ok(), me);
    }

    private Map<String, Object> leaderboard(Map<String, Object> req, Player me) {
        List<Player> ranked = new ArrayList<>();
        for (Player p : players.values()) {
            if (!p.removed) {
                ranked.add(p);
            }
        }
        Collections.sort(ranked, new Comparator<Player>() {
            @Override
            public int compare(Player a, Player b) {
                return a.points != b.points ? Integer.compare(b.points, a.points) : a.login.compareToIgnoreCase(b.login);
            }
        });
        int limit = (int) Json.num(req, "numscores", 10);
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < ranked.size() && i < limit; i++) {
            list.add(playerJson(ranked.get(i)));
        }
        Map<String, Object> r = ok();
        r.put("leaderboard", list);
        r.put("challengePoints", me.points);
        r.put("ownPosition", ranked.indexOf(me) + 1);
        return r;
    }

    private Map<String, Object> playerDetail(Map<String, Object> req, Player me) {
        Player p = players.get(Json.str(req, "playerId"));
        if (p == null) {
            return fail(-12001);
        }
        Map<String, Object> stats = playerJson(p);
        int[] all = new int[5], vsMe = new int[5];
        int[][] types = new int[19][2];
        Map<String, Integer> opponents = new HashMap<>();
        List<Game> finished = new ArrayList<>();
        for (Game g : games.values()) {
            if (side(g, p.id) == 0 || g.p2 == null) {
                continue;
            }
            String opp = other(g, p.id);
            boolean againstMe = opp.equals(me.id);
            if (g.state < GIVEN_UP) {
                if (g.state == WAIT_P1 || g.state == WAIT_P2) {
                    all[4]++;
                    if (againstMe) {
                        vsMe[4]++;
                    }
                }
                continue;
            }
            int k = g.winner == null ? 3 : g.winner.equals(p.id) ? 1 : 2;
            all[0]++;
            all[k]++;
            if (againstMe) {
                vsMe[0]++;
                vsMe[k]++;
            }
            types[g.gametype + 1][0]++;
            if (k == 1) {
                types[g.gametype + 1][1]++;
            }
            Integer n = opponents.get(opp);
            opponents.put(opp, n == null ? 1 : n + 1);
            finished.add(g);
        }
        String[] keys = {"played", "won", "loss", "draw", "current"};
        for (int i = 0; i < keys.length; i++) {
            stats.put(keys[i], all[i]);
            stats.put(keys[i] + "AgainstMe", vsMe[i]);
        }
        List<Object> typeStats = new ArrayList<>();
        for (int[] t : types) {
            List<Object> pair = new ArrayList<>();
            pair.add(t[0]);
            pair.add(t[1]);
            typeStats.add(pair);
        }
        stats.put("gametypeStats", typeStats);
        Collections.sort(finished, new Comparator<Game>() {
            @Override
            public int compare(Game a, Game b) {
                return Long.compare(b.lastAction, a.lastAction);
            }
        });
        List<Object> last = new ArrayList<>();
        for (int i = 0; i < finished.size() && i < 5; i++) {
            last.add(gameJson(finished.get(i)));
        }
        stats.put("finished", last);
        List<Map.Entry<String, Integer>> byCount = new ArrayList<>(opponents.entrySet());
        Collections.sort(byCount, new Comparator<Map.Entry<String, Integer>>() {
            @Override
            public int compare(Map.Entry<String, Integer> a, Map.Entry<String, Integer> b) {
                return Integer.compare(b.getValue(), a.getValue());
            }
        });
        List<Object> preferred = new ArrayList<>();
        for (int i = 0; i < byCount.size() && i < 3; i++) {
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("id", byCount.get(i).getKey());
            o.put("login", players.get(byCount.get(i).getKey()).login);
            o.put("numgames", byCount.get(i).getValue());
            preferred.add(o);
        }
        stats.put("preferred", preferred);
        Map<String, Object> r = ok();
        r.put("playerstats", stats);
        return r;
    }

    // ---------------------------------------------------------------------------------------------
    // Answers

    /** gameList, notifications, friendList, blockedList and challengePoints of a player. */
    private Map<String, Object> withLobby(Map<String, Object> r, Player me) {
        List<Object> waitForMe = new ArrayList<>(), waitForOpp = new ArrayList<>();
        List<Game> finished = new ArrayList<>();
        for (Game g : games.values()) {
            if (side(g, me.id) == 0) {
                continue;
            }
            if (g.state >= GIVEN_UP) {
                finished.add(g);
            } else if (isWaitingFor(g, me.id)) {
                waitForMe.add(gameJson(g));
            } else {
                waitForOpp.add(gameJson(g));
            }
        }
        Collections.sort(finished, new Comparator<Game>() {
            @Override
            public int compare(Game a, Game b) {
                return Long.compare(b.lastAction, a.lastAction);
            }
        });
        List<Object> done = new ArrayList<>();
        for (int i = 0; i < finished.size() && i < 20; i++) {
            done.add(gameJson(finished.get(i)));
        }
        Map<String, Object> list = new LinkedHashMap<>();
        list.put("waitforme", waitForMe);
        list.put("waitforopp", waitForOpp);
        list.put("finished", done);
        r.put("gameList", list);
        r.put("challengePoints", me.points);
        return withSocial(r, me);
    }

    /** friendList (also as "friendlist", the key older clients read after an unblock), blockedList, notifications. */
    private Map<String, Object> withSocial(Map<String, Object> r, Player me) {
        List<Object> friends = new ArrayList<>(), blocked = new ArrayList<>();
        for (String id : me.friends) {
            friends.add(playerJson(players.get(id)));
        }
        for (String id : me.blocked) {
            blocked.add(playerJson(players.get(id)));
        }
        r.put("friendList", friends);
        r.put("friendlist", friends);
        r.put("blockedList", blocked);
        r.put("notifications", noticesJson(me));
        return r;
    }

    /** lazyGame, gameroundList, notifications and challengePoints for a game's detail. */
    private Map<String, Object> withRounds(Map<String, Object> r, Game g, Player me) {
        r.put("lazyGame", gameJson(g));
        List<Object> rounds = new ArrayList<>();
        for (Round round : g.rounds) {
            rounds.add(roundJson(round));
        }
        r.put("gameroundList", rounds);
        r.put("notifications", noticesJson(me));
        r.put("challengePoints", me.points);
        return r;
    }

    private Map<String, Object> gameJson(Game g) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("id", g.id);
        o.put("player1", g.p1);
        o.put("login1", players.get(g.p1).login);
        o.put("player2", g.p2);
        if (g.p2 != null) {
            o.put("login2", players.get(g.p2).login);
        }
        o.put("state", g.state);
        o.put("lastactionts", g.lastAction);
        o.put("delay", TURN_DELAY_MS);
        o.put("gametype", g.gametype);
        o.put("winner", g.winner);
        o.put("scoreP1", total(g, 1));
        o.put("scoreP2", total(g, 2));
        o.put("challengepointsP1", g.delta[1]);
        o.put("challengepointsP2", g.delta[2]);
        o.put("challengepoints1", players.get(g.p1).points);
        o.put("challengepoints2", g.p2 == null ? -1 : players.get(g.p2).points);
        return o;
    }

    private static Map<String, Object> roundJson(Round r) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("id", r.id);
        o.put("data", r.data);
        o.put("num", r.num);
        o.put("finished", r.finished);
        o.put("gametype", r.gametype);
        o.put("numUndos", 3);
        o.put("numRetries", 2);
        o.put("maxPackFinished", 0);
        o.put("playeridturn", r.turn);
        o.put("pyramidHidden", 0);
        o.put("canfieldShow", 1);
        for (int s = 1; s <= 2; s++) {
            o.put("score" + s, r.score[s]);
            o.put("result" + s, r.result[s]);
            o.put("time" + s, r.time[s]);
            o.put("nummove" + s, r.moves[s]);
            o.put("win" + s, r.win[s]);
            o.put("numundos" + s, r.undos[s]);
            o.put("numretries" + s, r.retries[s]);
            o.put("stars" + s, r.stars[s]);
        }
        return o;
    }

    private static Map<String, Object> playerJson(Player p) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("id", p.id);
        o.put("login", p.login);
        o.put("challengepoints", p.points);
        o.put("removed", p.removed ? 1 : 0);
        return o;
    }

    private List<Object> noticesJson(Player me) {
        List<Object> list = new ArrayList<>();
        for (Notice n : notices) {
            if (n.owner.equals(me.id)) {
                Map<String, Object> o = new LinkedHashMap<>();
                o.put("id", n.id);
                o.put("targetid", n.target);
                o.put("time", n.time);
                o.put("type", TYPE_GAME_ENDED);
                list.add(o);
            }
        }
        return list;
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers

    private static Map<String, Object> ok() {
        return fail(0);
    }

    private static Map<String, Object> fail(int code) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("result", code);
        return r;
    }

    private Player bySession(String sessionId) {
        String id = sessionId == null ? null : sessions.get(sessionId);
        return id == null ? null : players.get(id);
    }

    private Player byLogin(String login) {
        for (Player p : players.values()) {
            if (login != null && p.login.equalsIgnoreCase(login)) {
                return p;
            }
        }
        return null;
    }

    private static int side(Game g, String playerId) {
        return playerId.equals(g.p1) ? 1 : playerId.equals(g.p2) ? 2 : 0;
    }

    private static String other(Game g, String playerId) {
        return playerId.equals(g.p1) ? g.p2 : g.p1;
    }

    private static int waitState(Game g, String playerId) {
        return playerId.equals(g.p1) ? WAIT_P1 : WAIT_P2;
    }

    /** A game this player has to act on: an invitation to answer or their turn. */
    private static boolean isWaitingFor(Game g, String playerId) {
        int s = side(g, playerId);
        return (g.state == INVITED && s == 2) || (g.state == WAIT_P2 && s == 2) || (g.state == WAIT_P1 && s == 1);
    }

    private static Round findRound(Game g, String roundId) {
        for (Round r : g.rounds) {
            if (r.id.equals(roundId)) {
                return r;
            }
        }
        return null;
    }

    private static int total(Game g, int s) {
        int sum = 0;
        for (Round r : g.rounds) {
            sum += r.result[s];
        }
        return sum;
    }

    private int liveGames(String playerId) {
        int n = 0;
        for (Game g : games.values()) {
            if (side(g, playerId) != 0 && g.state < GIVEN_UP) {
                n++;
            }
        }
        return n;
    }

    private boolean hasLiveGame(String a, String b) {
        for (Game g : games.values()) {
            if (g.state < GIVEN_UP && side(g, a) != 0 && side(g, b) != 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean isBlocked(Player a, Player b) {
        return a.blocked.contains(b.id) || b.blocked.contains(a.id);
    }

    private String newId(String prefix) {
        return prefix + (nextId++);
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new HashMap<String, Object>();
    }

    /** A small JSON reader and writer: objects are maps, arrays lists, numbers Long or Double. */
    static final class Json {
        private final String text;
        private int pos;

        private Json(String text) {
            this.text = text;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.space();
            if (json.pos != text.length()) {
                throw new IllegalArgumentException("text after the JSON value at " + json.pos);
            }
            return value;
        }

        static String str(Map<String, Object> m, String key) {
            Object v = m.get(key);
            return v == null ? null : v.toString();
        }

        static long num(Map<String, Object> m, String key, long def) {
            Object v = m.get(key);
            if (v instanceof Number) {
                return ((Number) v).longValue();
            }
            try {
                return v == null ? def : Long.parseLong(v.toString());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        static boolean bool(Map<String, Object> m, String key, boolean def) {
            Object v = m.get(key);
            return v instanceof Boolean ? (Boolean) v : v == null ? def : Boolean.parseBoolean(v.toString());
        }

        static Map<String, Object> obj(Map<String, Object> m, String key) {
            return asMap(m.get(key));
        }

        private void space() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        private char next() {
            if (pos >= text.length()) {
                throw new IllegalArgumentException("unexpected end of JSON");
            }
            return text.charAt(pos++);
        }

        private void expect(char c) {
            space();
            if (next() != c) {
                throw new IllegalArgumentException("'" + c + "' expected at " + (pos - 1));
            }
        }

        private Object value() {
            space();
            if (pos >= text.length()) {
                throw new IllegalArgumentException("unexpected end of JSON");
            }
            char c = text.charAt(pos);
            if (c == '{') {
                pos++;
                Map<String, Object> map = new LinkedHashMap<>();
                space();
                if (pos < text.length() && text.charAt(pos) == '}') {
                    pos++;
                    return map;
                }
                do {
                    space();
                    if (next() != '"') {
                        throw new IllegalArgumentException("key expected at " + (pos - 1));
                    }
                    String key = string();
                    expect(':');
                    map.put(key, value());
                    space();
                } while (next() == ',');
                if (text.charAt(pos - 1) != '}') {
                    throw new IllegalArgumentException("'}' expected at " + (pos - 1));
                }
                return map;
            }
            if (c == '[') {
                pos++;
                List<Object> list = new ArrayList<>();
                space();
                if (pos < text.length() && text.charAt(pos) == ']') {
                    pos++;
                    return list;
                }
                do {
                    list.add(value());
                    space();
                } while (next() == ',');
                if (text.charAt(pos - 1) != ']') {
                    throw new IllegalArgumentException("']' expected at " + (pos - 1));
                }
                return list;
            }
            if (c == '"') {
                pos++;
                return string();
            }
            for (String word : new String[] {"true", "false", "null"}) {
                if (text.startsWith(word, pos)) {
                    pos += word.length();
                    return "null".equals(word) ? null : Boolean.valueOf(word);
                }
            }
            int start = pos;
            while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
                pos++;
            }
            String number = text.substring(start, pos);
            if (number.isEmpty()) {
                throw new IllegalArgumentException("value expected at " + start);
            }
            if (number.contains(".") || number.contains("e") || number.contains("E")) {
                return Double.valueOf(number);
            }
            return Long.valueOf(number);
        }

        /** The rest of a string whose opening quote was read. */
        private String string() {
            StringBuilder sb = new StringBuilder();
            while (true) {
                char c = next();
                if (c == '"') {
                    return sb.toString();
                }
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                char e = next();
                switch (e) {
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'u':
                        if (pos + 4 > text.length()) {
                            throw new IllegalArgumentException("bad \\u escape at " + pos);
                        }
                        sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                        pos += 4;
                        break;
                    default: sb.append(e); break;
                }
            }
        }

        static String write(Object value) {
            StringBuilder sb = new StringBuilder();
            write(sb, value);
            return sb.toString();
        }

        private static void write(StringBuilder sb, Object value) {
            if (value == null) {
                sb.append("null");
            } else if (value instanceof Map) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    if (!first) {
                        sb.append(',');
                    }
                    first = false;
                    write(sb, e.getKey().toString());
                    sb.append(':');
                    write(sb, e.getValue());
                }
                sb.append('}');
            } else if (value instanceof List) {
                sb.append('[');
                boolean first = true;
                for (Object o : (List<?>) value) {
                    if (!first) {
                        sb.append(',');
                    }
                    first = false;
                    write(sb, o);
                }
                sb.append(']');
            } else if (value instanceof Number || value instanceof Boolean) {
                sb.append(value);
            } else {
                String s = value.toString();
                sb.append('"');
                for (int i = 0; i < s.length(); i++) {
                    char c = s.charAt(i);
                    if (c == '"' || c == '\\') {
                        sb.append('\\').append(c);
                    } else if (c == '\n') {
                        sb.append("\\n");
                    } else if (c == '\r') {
                        sb.append("\\r");
                    } else if (c == '\t') {
                        sb.append("\\t");
                    } else if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                }
                sb.append('"');
            }
        }
    }
}

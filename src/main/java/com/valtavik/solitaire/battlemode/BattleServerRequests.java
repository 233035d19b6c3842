/*
 * Sends each battle-mode account, game, social and leaderboard action to a remote JSON API on a
 * background task, then hands the resulting integer code back to a BattleFragment. Each public
 * static entry point builds one task and schedules it through TaskExecutor. Most tasks extend
 * BaseBattleTask, whose worker thread checks connectivity, adds the session id when needed, lets
 * the subclass add parameters and posts the JSON. On result 0 the subclass applies the response to
 * the fragment, and onResultCode then runs on the main thread. Client-side codes (-990, -997,
 * -998, -999, -10005) take the same path as server codes, and getErrorMessage turns either kind
 * into a localized string. The resolved server base URL sits in a static field that every
 * BaseBattleTask writes and the separate waiting-games task can read.
 */
package com.valtavik.solitaire.battlemode;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.valtavik.library.common.AppUtils;
import com.valtavik.library.common.CryptoUtils;
import com.valtavik.library.common.LocaleHelper;
import com.valtavik.library.common.TaskExecutor;
import com.valtavik.solitaire.AbstractSolitaireActivity;
import com.valtavik.solitaire.base.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static facade: each public method starts one request task and returns at once, and the result
 * arrives later through the BattleFragment callback chosen by that task's onResultCode. If
 * TaskExecutor throws while scheduling, the exception is only logged and nothing is reported back
 * to the caller.
 */
public final class BattleServerRequests {
    /** Media type de la requetes au serveur (JSON) */
    private static final okhttp3.MediaType jsonMediaType = okhttp3.MediaType.parse("application/json; charset=utf-8");

    /**
     * Both passwords must be plain text: the task encrypts each one and, on success, stores the
     * new one in the hash:<length>:<hash> form that later logins and the waiting-games check
     * accept. No session id is sent.
     */
    public static void changePassword(BattleFragment battleFragment, String login, String oldPassword, String newPassword) {
        try {
            TaskExecutor.execute(new ChangePasswordTask(battleFragment, login, oldPassword, newPassword), new Void[0]);
        } catch (Exception e) {
            Log.e("SolComm", "Cannot execute change password task", e);
        }
    }

    /**
     * Runs without a session id. The login and the encrypted password are nested under the
     * deleteaccount key, and the code goes to onMenuEvent whatever it is.
     */
    public static void deleteAccount(BattleFragment battleFragment, String login, String password) {
        try {
            TaskExecutor.execute(new DeleteAccountTask(battleFragment, login, password), new Void[0]);
        } catch (Exception e) {
            Log.e("SolComm", "Cannot execute change password task", e);
        }
    }

    /**
     * Only the login is sent, with no session and no response handling; the fragment receives the
     * code together with the login through showMenuMessage.
     */
    public static void sendForgottenPassword(BattleFragment battleFragment, String login) {
        try {
            TaskExecutor.execute(new SendForgottenPasswordTask(battleFragment, login), new Void[0]);
        } catch (Exception e) {
            Log.e("SolComm", "Cannot execute forgotten password task", e);
        }
    }

    /**
     * Account creation reuses the login flow. A successful creation therefore also opens a
     * session, loads the battle data and saves the credentials exactly as a login does, but the
     * code goes to onAccountCreated.
     */
    public static void createAccount(BattleFragment battleFragment, String login, String password, String email) {
        try {
            TaskExecutor.execute(new NewAccountTask(battleFragment, login, password, email), new Void[0]);
        } catch (Exception e) {
            Log.e("SolComm", "Cannot execute check version task", e);
        }
    }

    /**
     * Sends the messaging token and the battleShouldNotify preference with no session, no progress
     * message and no response handling; the result code is discarded.
     */
    public static void changeNotifPref(BattleFragment battleFragment) {
        try {
            TaskExecutor.execute(new ChangeNotifPrefTask(battleFragment), new Void[0]);
        } catch (Exception e) {
            Log.e("SolComm", "Cannot execute change notif params task", e);
        }
    }

    /**
     * The password may be plain text or a stored value of the form hash:<length>:<hash>; in the
     * second case the stored hash is sent as is instead of being encrypted again.
     */
    public static void login(BattleFragment battleFragment, String login, String password) {
        try {
            TaskExecutor.execute(new LoginTask(battleFragment, login, password), new Void[0]);
        } catch (Exception e) {
            Log.e("SolComm", "Cannot execute login task", e);
        }
    }

    /**
     * showProgress decides both whether a progress message is shown and what clearBattle receives.
     * removeRegId asks the server to drop the current messaging token. clearBattle runs for every
     * result code, including -10005 when no session is stored.
     */
    public static void logout(BattleFragment battleFragment, boolean showProgress, boolean removeRegId) {
        try {
            TaskExecutor.execute(new LogoutTask(battleFragment, showProgress, removeRegId), new Void[0]);
        } catch (Exception e) {
            Log.e("SolComm", "Cannot execute logout task", e);
        }
    }

    /**
     * Refreshes games, notifications, friends, blocked players and challenge points in one session
     * request; the code is reported through onGameCreated.
     */
    public static void listGames(BattleFragment battleFragment) {
        try {
            TaskExecutor.execute(new ListGamesTask(battleFragment), new Void[0]);
        } catch (Exception e) {
            Log.e("SolComm", "Cannot execute logout task", e);
        }
    }

    /**
     * gameMode is sent as gameType. On success the fragment learns the new game's id through
     * onOpponentFound; on failure that id is null.
     */
    public static void newGame(BattleFragment battleFragment, String opponent, int gameMode) {
        try {
            TaskExecutor.execute(new NewGameTask(battleFragment, opponent, gameMode), new Void[0]);
        } catch (Exception e) {
            Log.e("SolComm", "Cannot execute logout task", e);
        }
    }

    /**
     * The search text is sent unchanged; on success the matching players go to
     * applyChallengeEntries before onOpponentSearchResult runs.
     */
    public static void findPlayer(BattleFragment battleFragment, String searchText) {
        try {
            TaskExecutor.execute(new FindPlayerTask(battleFragment, searchText), new Void[0]);
        } catch (Exception e) {
            Log.e("SolComm", "Cannot execute logout task", e);
        }
    }

    /**
     * Accepting reports through onOpponentFound with the same gameId, while declining reports
     * through onGameCreated; both refresh the game list on success.
     */
    public static void answerInvite(BattleFragment battleFragment, String gameId, boolean accept) {
        try {
            TaskExecutor.execute(new AnswerInviteTask(battleFragment, gameId, accept), new Void[0]);
        } catch (Exception e) {
            Log.e("SolComm", "Cannot execute logout task", e);
        }
    }

    /**
     * On success the game list and challenge points are refreshed; onOpponentFound then receives a
     * null game id whatever the code.
     */
    public static void cancelInvite(BattleFragment battleFragment, String gameId) {
        try {
            TaskExecutor.execute(new CancelInviteTask(battleFragment, gameId), new Void[0]);
        } catch (Exception e) {
            Log.e("SolComm", "Cannot execute cancel invite task", e);
        }
    }

    /**
     * Sends both the game id and the opponent id. Only the game list is refreshed on success, not
     * challenge points, and onOpponentFound gets a null game id.
     */
    public static void giveUp(BattleFragment battleFragment, String gameId, String opponent) {
        try {
            TaskExecutor.execute(new GiveUpTask(battleFragment, gameId, opponent), new Void[0]);
        } catch (Exception e) {
            Log.e("SolComm", "Cannot execute logout task", e);
        }
    }

    /**
     * Same response handling as cancelInvite, but on the cancelsearch endpoint.
     */
    public static void cancelSearch(BattleFragment battleFragment, String gameId) {
        try {
            TaskExecutor.execute(new CancelSearchTask(battleFragment, gameId), new Void[0]);
        } catch (Exception e) {
            Log.e("SolComm", "Cannot execute cancel search task", e);
        }
    }

    /**
     * Shorthand that always shows the game-detail progress message.
     */
    public static void listGameRounds(BattleFragment battleFragment, String gameId, boolean forceReset) {
        listGameRounds(battleFragment, gameId, forceReset, true);
    }

    /**
     * forceReset is sent as createNew. When showDetail is false the request runs with no progress
     * message.
     */
    public static void listGameRounds(BattleFragment battleFragment, String gameId, boolean forceReset, boolean showDetail) {
        try {
            TaskExecutor.execute(new ListGameRoundsTask(battleFragment, gameId, forceReset, showDetail), new Void[0]);
        } catch (Exception e) {
            Log.e("SolComm", "Cannot execute cancel invite task", e);
        }
    }

    /**
     * Sends every statistic of the finished round with no progress message. Whatever the code,
     * deleteBattleGame is then called with the round id; won travels as the integer 1 or 0.
     */
    public static void finishGameRound(BattleFragment battleFragment, String gameId, String roundId, int score, long duration, int numMoves, int numStars, int numUndos, int numRetries, boolean won, boolean force) {
        try {
            System.out.println(">>> FINISH GAME ROUND : " + score);
            // force n'est pas transmis : la manche est toujours envoyee avec auto a false
            TaskExecutor.execute(new FinishGameRoundTask(battleFragment, gameId, roundId, score, duration, numMoves, numStars, numUndos, numRetries, won, false), new Void[0]);
        } catch (Exception e) {
            Log.e("SolComm", "Cannot execute cancel invite task", e);
        }
    }

    /**
     * Runs silently; on success only the notification list is replaced, and the code goes to
     * onBattleMenuNotice.
     */
    public static void removeNotification(BattleFragment battleFragment, String notifId) {
        try {
            TaskExecutor.execute(new RemoveNotificationTask(battleFragment, notifId), new Void[0]);
        } catch (Exception e) {
            Log.e("SolComm", "Cannot execute delete notif task", e);
        }
    }

    /**
     * On success the friend list, the pending entries and the notifications are all replaced from
     * the response, and the code goes to setBattleMenuCode.
     */
    public static void addFriend(BattleFragment battleFragment, String friendId) {
        try {
            TaskExecutor.execute(new AddFriendTask(battleFragment, friendId), new Void[0]);
        } catch (Exception e) {
            Log.e("SolComm", "Cannot execute delete notif task", e);
        }
    }

    /**
     * Shares the response handling of addFriend; the code goes to onBlockedListResult instead.
     */
    public static void addBlocked(BattleFragment battleFragment, String blockedId) {
        try {
            TaskExecutor.execute(new AddBlockedTask(battleFragment, blockedId), new Void[0]);
        } catch (Exception e) {
            Log.e("SolComm", "Cannot execute block player task", e);
        }
    }

    /**
     * Mirror of addBlocked on the removeblocked endpoint, with the same list refresh and callback.
     */
    public static void removeBlocked(BattleFragment battleFragment, String blockedId) {
        try {
            TaskExecutor.execute(new RemoveBlockedTask(battleFragment, blockedId), new Void[0]);
        } catch (Exception e) {
            Log.e("SolComm", "Cannot execute remove vlocked task", e);
        }
    }

    /**
     * limit is sent as numscores. On success the leaderboard, the challenge points and the
     * player's own position (-1 when absent) are stored.
     */
    public static void getLeaderboard(BattleFragment battleFragment, int limit) {
        try {
            TaskExecutor.execute(new GetLeaderboardTask(battleFragment, limit), new Void[0]);
        } catch (Exception e) {
            Log.e("SolComm", "Cannot execute remove vlocked task", e);
        }
    }

    /**
     * Sends only the session id. A success refreshes the activity time through the base class, and
     * the code is shown through showBattleToast.
     */
    public static void checkSession(BattleFragment battleFragment) {
        try {
            TaskExecutor.execute(new CheckSessionTask(battleFragment), new Void[0]);
        } catch (Exception e) {
            Log.e("SolComm", "Cannot execute logout task", e);
        }
    }

    /**
     * Makes a single attempt with a longer read timeout (60 s, or 100 s in debug mode). A success
     * response without playerstats is reported as -998.
     */
    public static void getPlayerDetail(BattleFragment battleFragment, String playerId) {
        try {
            TaskExecutor.execute(new GetPlayerDetailTask(battleFragment, playerId), new Void[0]);
        } catch (Exception e) {
            Log.e("SolComm", "Cannot execute get player detail task", e);
        }
    }

    /**
     * Silent session request on the game id; nothing is read from the response and the code goes
     * to onResendResult.
     */
    public static void resendNotification(BattleFragment battleFragment, String gameId) {
        try {
            TaskExecutor.execute(new ResendNotificationTask(battleFragment, gameId), new Void[0]);
        } catch (Exception e) {
            Log.e("SolComm", "Cannot execute re send notification task", e);
        }
    }

    /**
     * The id given here is sent under the roundid key with state 1. Only a -10005 result gives
     * feedback, as a short toast.
     */
    public static void updateRoundState(BattleFragment battleFragment, String gameId) {
        try {
            TaskExecutor.execute(new UpdateRoundStateTask(battleFragment, gameId), new Void[0]);
        } catch (Exception e) {
            Log.e("SolComm", "Cannot execute update round state task", e);
        }
    }

    /**
     * Works from an activity rather than a fragment and needs no session: it sends the login and
     * password directly and passes the number of waiting games to onBattleEvent. pwdHash may be
     * plain text or in hash:<length>:<hash> form.
     */
    public static void checkWaitingGames(AbstractSolitaireActivity activity, String login, String pwdHash) {
        try {
            TaskExecutor.execute(new CheckWaitingGamesTask(activity, login, pwdHash), new Void[0]);
        } catch (Exception e) {
            Log.e("SolComm", "Cannot execute re send notification task", e);
        }
    }

    /**
     * Maps a result code to a string resource and formats it with extra. Client-side codes share
     * this table: -999 for a network IOException and -990 for no active connection.
     */
    public static CharSequence getErrorMessage(Context ctx, int code, Object... extra) {
        // Fallback for every code not listed below, including any positive code and the locally
        // produced -997 and -998.
        int retour = R.string.unknown_error;
        if (code == -999)
            retour = R.string.networkError;
        else if (code == -10001)
            retour = R.string.emptyLoginPwd;
        else if (code == -10003)
            retour = R.string.existingEmail;
        else if (code == -10002)
            retour = R.string.existingLogin;
        else if (code == -996)
            retour = R.string.badVersionError;
        else if (code == -10004)
            retour = R.string.loginPwdError;
        else if (code == -10005)
            retour = R.string.noSessionError;
        else if (code == -20001)
            retour = R.string.alreadyHaveAGameWithThisOpponent;
        else if (code == -995)
            retour = R.string.dbError;
        else if (code == -20002) {
            retour = R.string.liveGameQuota;
            // Whatever extras the caller passed are replaced, so the quota message is always
            // formatted with 7.
            extra = new Object[] { 7 };
        } else if (code == -20003)
            retour = R.string.gameNotFOund;
        else if (code == -20005)
            retour = R.string.cannotDoActionOnGame;
        else if (code == -20006)
            retour = R.string.cannotCreateRound;
        else if (code == -20007)
            retour = R.string.roundsNotFound;
        else if (code == -20008)
            retour = R.string.maxRounds;
        else if (code == -20009)
            retour = R.string.gameStateProblem;
        else if (code == -12001)
            retour = R.string.playerNotFound;
        else if (code == -12002)
            retour = R.string.alreadyFriends;
        else if (code == -12003)
            retour = R.string.friendNotFound;
        else if (code == -13002)
            retour = R.string.alreadyBlocked;
        else if (code == -13003)
            retour = R.string.blockedNotFound;
        else if (code == -990)
            retour = R.string.noConnectionError;
        else if (code == -10006)
            retour = R.string.loginOrPwdIncompatibleValue;
        else if (code == -10007)
            retour = R.string.loginNotFound;
        else if (code == -10008)
            retour = R.string.emptyEmailError;
        else if (code == -20012)
            retour = R.string.tooShortDelayForNotification;
        else if (code == -10009)
            retour = R.string.battleAccountClosed;
        // Formats with the given arguments; a string without placeholders ignores them, so passing
        // no extras is fine for most codes.
        return ctx.getString(retour, extra);
    }

    /**
     * Template for one request bound to a BattleFragment held through a WeakReference, so a closed
     * fragment is not kept alive and simply gets no callback. Subclasses supply the endpoint, the
     * progress message (-1 for none), whether a session is needed, the extra parameters, the
     * success handling and the final callback. They may also change the retry count and read
     * timeout.
     */
    private static abstract class BaseBattleTask extends AsyncTask {
        /** Cache sur l'URL */
        private static String cachedUrl = null;

        @Override
        protected Object doInBackground(Object[] objects) {
            // Runs on the worker thread; the returned Integer becomes the argument of
            // onPostExecute.
            return sendRequest();
        }

        @Override
        protected void onPostExecute(Object o) {
            // A null result is mapped to -997, the same code used when the fragment is gone or an
            // unexpected exception occurred.
            Integer server_result = (Integer) o;
            // If the fragment was collected meanwhile, the code is dropped and no callback runs,
            // even though handleResponse may already have changed the fragment.
            BattleFragment battle = battleRef.get();
            if (battle != null)
                onResultCode(battle, server_result == null ? -997 : server_result);
        }

        /** Activity lancant */
        private WeakReference<BattleFragment> battleRef;

        /** Point d'entree appelé */
        private String endpoint;

        /** Si la requête nécessite une session valide */
        private boolean requiresSession;

        /** Message affiché durant la demande */
        private int messageResId;

        /** Nombre de tentatives de renvoi de la requete */
        private int retryCount = 0;

        /**
         * A message id of -1 suppresses the progress display in onPreExecute. session true makes
         * sendRequest require, and send, the current session id.
         */
        BaseBattleTask(BattleFragment battle, String endpoint, int _messageResId, boolean session) {
            battleRef = new WeakReference<BattleFragment>(battle);
            requiresSession = session;
            messageResId = _messageResId;
            this.endpoint = endpoint;
        }

        @Override
        protected void onPreExecute() {
            BattleFragment battle = battleRef.get();
            // Runs on the main thread before the request. Nothing is shown when the fragment is
            // already gone or the task was built with -1.
            if (battle != null && messageResId != -1)
                battle.showProgress(messageResId, new Object[0]);
        }

        /** Methode pour ajouter des parametres à la requete serveur */
        protected abstract void addParams(JSONObject data, BattleFragment battle) throws JSONException;

        /** Methode pour traiter la réponse du serveur */
        protected abstract void handleResponse(BattleFragment battle, JSONObject serverData) throws JSONException;

        /** Methode lancée en fin de chargement */
        protected abstract void onResultCode(BattleFragment battle, int code);

        /** Si la connexion a échouée pour errreur commune de timeout, le nombre de tentatives de connexion max autorisees */
        protected int maxRetries() {
            // Three retries after socket timeouts, so at most four attempts in total;
            // GetPlayerDetailTask lowers this to 0.
            return 3;
        }

        /**
         * Retourne le timeout de la requete
         *
         * @param debug mode debug
         * @return durée en second
         */
        protected int readTimeout(boolean debug) {
            // Read timeout in seconds: 25 whatever debug says. The flag only matters to overrides
            // such as GetPlayerDetailTask.
            return 25;
        }

        /**
         * Procedure effectuant la requete en elle-meme
         *
         * @return le code retour du serveur, ou un code d'erreur
         */
        private Integer sendRequest() {
            // Outcomes: -990 when no network is connected; -10005 when a session is required but
            // none is stored; -999 on any IOException from the post or body read, including a
            // timeout left after retries. -998 when the body is not JSON with an integer result or
            // a success handler throws; -997 for a missing fragment or any other exception.
            // Otherwise the server's own result value is returned.
            BattleFragment battle = battleRef.get();
            if (battle != null)
                try {
                    // getActivity() is null for a detached fragment; the resulting
                    // NullPointerException is caught below and reported as -997.
                    ConnectivityManager cm = (ConnectivityManager) battle.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                    // getActiveNetworkInfo returns null when no network is active, and that case
                    // is answered with -990 without sending anything.
                    if (networkInfo != null && networkInfo.isConnected()) {
                        JSONObject data = new JSONObject();
                        if (requiresSession) {
                            // getCurrentOpponent holds the session id: LoginTask stores the
                            // server's sessionId through setCurrentOpponent, and LogoutTask resets
                            // it to null. While it is null, every session task returns -10005
                            // without contacting the server.
                            String opponentId = battle.getCurrentOpponent();
                            if (opponentId == null)
                                return -10005;

                            data.put("sessionId", opponentId);
                        }
                        // Subclass parameters go into the same top-level object, after sessionId.
                        addParams(data, battle);

                        Log.d("SolComm", ">>> Request : " + endpoint);
                        okhttp3.Response response = postJson(battle, endpoint, data);
                        // string() reads the whole body and closes it. The HTTP status is only
                        // logged, so a non-2xx reply is judged solely by the JSON result field.
                        String responseText = response.body().string();
                        Log.d("SolComm", ">>> Response  (" + response.code() + ")");

                        JSONObject serverData;
                        int server_result;
                        try {
                            serverData = new JSONObject(responseText);
                            // getInt throws when result is missing or not numeric, which falls
                            // into the -998 path.
                            server_result = serverData.getInt("result");
                            if (server_result == 0) {
                                // The activity time is refreshed only for session requests that
                                // succeed, and before handleResponse runs.
                                if (requiresSession)
                                    battle.markActivityTime();

                                // handleResponse runs on this worker thread inside the same try,
                                // so any exception it throws turns a server success into -998.
                                // Changes it made before throwing stay in place.
                                handleResponse(battle, serverData);
                            }
                        } catch (Exception e) {
                            Log.e("SolComm", "Error parsing response : " + e.getMessage(), e);
                            return -998;
                        }

                        // Non-zero server codes are returned unchanged, and handleResponse is
                        // skipped for them.
                        return server_result;
                    } else
                        return -990;
                } catch (java.io.IOException e) {
                    Log.e("SolComm", "Error network : " + e.getMessage(), e);
                    return -999;
                } catch (Exception e) {
                    Log.e("SolComm", "Error : " + e.getMessage(), e);
                }
            return -997;
        }

        /**
         * On each pass this builds a fresh OkHttpClient with automatic redirects off: 5 s to
         * connect, 25 s to write and readTimeout for reads. It then resolves the base URL and
         * posts the JSON. Only a SocketTimeoutException loops back, and only while retryCount is
         * below maxRetries; any other IOException leaves at once.
         */
        private okhttp3.Response postJson(BattleFragment battle, String subPath, JSONObject data) throws IOException {
            while (true) {
                // A detached fragment has no context; then no preferences are read and debug stays
                // false.
                SharedPreferences prefs = battle.getContext() == null ? null : PreferenceManager.getDefaultSharedPreferences(battle.getContext());

                boolean debug = prefs != null && prefs.getBoolean("debugLocalMultiLink", false);
                okhttp3.OkHttpClient client = new okhttp3.OkHttpClient.Builder().connectTimeout(5L, TimeUnit.SECONDS).writeTimeout(25L, TimeUnit.SECONDS).followRedirects(false).readTimeout(readTimeout(debug), TimeUnit.SECONDS).build();
                String serverEndpoint;

                // Reuse cached URL when context is null
                if (battle.getContext() == null && cachedUrl != null)
                    serverEndpoint = cachedUrl;
                else {
                    // Reached with a context, or when nothing is cached yet. Example: on a first
                    // request from a detached fragment, prefs is null and debug is false, so the
                    // production HTTPS endpoint is chosen and cached. In debug mode prefs is
                    // non-null, because debug can only be true after prefs was read.
                    if (debug)
                        serverEndpoint = "http://XXXX:8080/api/".replace("XXXX", prefs.getString("debugLocalIP", "192.168.1.16"));
                    else
                        serverEndpoint = "https://battle-server.example/api/";
                    // cachedUrl is static, so the last resolved URL, debug or not, is shared by
                    // every BaseBattleTask and reused when a later task has no context.
                    cachedUrl = serverEndpoint;
                }

                try {
                    okhttp3.RequestBody body = okhttp3.RequestBody.create(jsonMediaType, data.toString());
                    okhttp3.Response response = client.newCall(new okhttp3.Request.Builder().url(serverEndpoint + subPath).post(body).build()).execute();
                    // Because automatic redirects are off, a 3xx reply arrives here. The same body
                    // is posted once more to the Location URL, and that second response is
                    // returned as is.
                    if (response.isRedirect()) {
                        String redirectUrl = response.header("Location");
                        if (redirectUrl != null && !"".equals(redirectUrl)) {
                            // The first response is closed before the second call so its
                            // connection is released.
                            response.close();
                            return client.newCall(new okhttp3.Request.Builder().url(redirectUrl).post(body).build()).execute();
                        }
                    }
                    return response;
                } catch (SocketTimeoutException stoe) {
                    // retryCount belongs to the task, not to one call. Example with the default of
                    // 3: timeouts on attempts one to three raise it to 1, 2 and 3; a fourth
                    // timeout is rethrown and sendRequest reports -999.
                    if (retryCount < maxRetries()) {
                        retryCount++;
                        Log.w("SolComm", ">>> Retry n°" + retryCount + " : " + subPath);
                    } else
                        throw stoe;
                }
            }
        }
    }

    /**
     * Password change without a session: the login and both encrypted passwords are nested under
     * the newpassword key. On success the new hash replaces the stored credentials, and the code
     * goes to onPasswordChanged.
     */
    private static final class ChangePasswordTask extends BaseBattleTask {
        private String login;

        /**
         * newPasswordHash is filled while the parameters are built and read later by
         * handleResponse, which only runs after a successful post.
         */
        private String oldPassword, newPassword, newPasswordHash;

        public ChangePasswordTask(BattleFragment battle, String l, String oP, String nP) {
            super(battle, "changepassword", R.string.multiChangingPwd, false);
            login = l;
            oldPassword = oP;
            newPassword = nP;
        }

        @Override
        protected void addParams(JSONObject data, BattleFragment battle) throws JSONException {
            // The nested credentials come from this class's private builder below; version 10 is
            // the same protocol number sent by the login and waiting-games requests.
            data.put("newpassword", sendRequest());
            data.put("version", 10);
        }

        /**
         * Methode construisant les identifiants envoyes au serveur
         *
         * @throws JSONException si les parametres ne sont pas passés correctement
         */
        private JSONObject sendRequest() throws JSONException {
            JSONObject data = new JSONObject();
            data.put("login", login);
            // Both values are always encrypted, with no hash: check, so both must be plain text.
            // An encryption failure is rethrown as JSONException, which the base class reports as
            // -997 because it is not an IOException.
            try {
                data.put("oldPwd", CryptoUtils.encrypt("PASSWORD_SEED_PLACEHOLDER", oldPassword));
                newPasswordHash = CryptoUtils.encrypt("PASSWORD_SEED_PLACEHOLDER", newPassword);
                data.put("newPwd", newPasswordHash);
            } catch (Exception e) {
                Log.e("SolComm", "Error encrypting pwd", e);
                throw new JSONException("Error encrypting pwd : " + e.getMessage());
            }
            return data;
        }

        /**
         * Methode traitant la reponse du serveur
         *
         * @param serverData donnees retournees par le serveur
         */
        @Override
        protected void handleResponse(BattleFragment battle, JSONObject serverData) throws JSONException {
            ((AbstractSolitaireActivity) battle.getActivity()).putStringPref("lastLoginKey", login);
            ((AbstractSolitaireActivity) battle.getActivity()).putStringPref("lastPwdKey", "hash:" + newPassword.length() + ":" + newPasswordHash);
        }

        @Override
        protected void onResultCode(BattleFragment battle, int code) {
            // Called for every code, including client-side codes such as -990 or -999.
            battle.onPasswordChanged(code);
        }
    }

    /**
     * Silent request without a session: it sends the messaging token and the notification
     * preference, ignores the response and discards the code.
     */
    private static final class ChangeNotifPrefTask extends BaseBattleTask {
        ChangeNotifPrefTask(BattleFragment battle) {
            super(battle, "changenotifpref", -1, false);
        }

        @Override
        protected void addParams(JSONObject data, BattleFragment battle) throws JSONException {
            // With a null token, JSONObject.put removes the key, so regid is simply absent from
            // the request.
            data.put("regid", BattleFragment.getMessagingToken());
            data.put("activateRegister", ((AbstractSolitaireActivity) battle.getActivity()).getBooleanPref("battleShouldNotify", true));
        }

        @Override
        protected void onResultCode(BattleFragment battle, int code) {}

        @Override
        protected void handleResponse(BattleFragment battle, JSONObject serverData) throws JSONException {}

    }

    /**
     * Stand-alone AsyncTask that needs no fragment or session: it posts version, login and
     * password hash to checkwaitinggames and keeps numGames on success. numGames is always
     * reported to the activity, so any failure reads as zero waiting games. Its request, timeout
     * and retry logic mirror BaseBattleTask with fixed values: 25 s read timeout, three retries
     * and a per-task retry counter.
     */
    private static final class CheckWaitingGamesTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] objects) {
            return performCheck();
        }

        /** retour du serveur */
        private int numGames;

        /** Login demande */
        private String login, password;

        /** Point d'entree appelé */
        private String endpoint;

        /** Activity lancant */
        private WeakReference<AbstractSolitaireActivity> activityRef;

        /** Nombre de tentatives de renvoi de la requete */
        private int retryCount = 0;

        public CheckWaitingGamesTask(AbstractSolitaireActivity activity, String login, String pwd) {
            activityRef = new WeakReference<AbstractSolitaireActivity>(activity);
            endpoint = "checkwaitinggames";
            this.login = login;
            password = pwd;
        }

        /**
         * Procedure effectuant la requete en elle-meme
         *
         * @return le code retour du serveur, ou un code d'erreur
         */
        private Integer performCheck() {
            AbstractSolitaireActivity activity = activityRef.get();
            if (activity != null) {
                try {
                    ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                    if (networkInfo != null && networkInfo.isConnected()) {
                        JSONObject data = new JSONObject();
                        data.put("version", 10);
                        data.put("login", login);
                        // A stored value hash:<length>:<hash> is split on ':' and its third part
                        // is sent directly. Example: hash:8:H splits into hash, 8 and H, so H is
                        // sent; a plain password is encrypted first.
                        data.put("pwd", password.startsWith("hash:") ? password.split(":")[2] : CryptoUtils.encrypt("PASSWORD_SEED_PLACEHOLDER", password));

                        Log.d("SolComm", ">>> Request : " + endpoint);
                        okhttp3.Response response = postRequest(activity, endpoint, data);
                        String responseText = response.body().string();
                        Log.d("SolComm", ">>> Response  (" + response.code() + "): " + responseText);

                        JSONObject serverData;
                        int server_result;
                        try {
                            serverData = new JSONObject(responseText);
                            server_result = serverData.getInt("result");
                            // numGames keeps its default of 0 unless the result is 0.
                            if (server_result == 0)
                                numGames = serverData.getInt("numGames");
                        } catch (Exception e) {
                            Log.e("SolComm", "Error parsing giveup response : " + e.getMessage(), e);
                            return -998;
                        }

                        return server_result;
                    } else
                        return -990;
                } catch (java.io.IOException e) {
                    Log.e("SolComm", "Error network : " + e.getMessage(), e);
                    return -999;
                } catch (Exception e) {
                    Log.e("SolComm", "Error : " + e.getMessage(), e);
                }
            }
            // Reached when the activity is gone or an unexpected exception was caught;
            // onPostExecute ignores the returned code either way.
            return -997;
        }

        /**
         * No progress is shown for this background check.
         */
        @Override
        protected void onPreExecute() {}

        /**
         * Unlike postJson, this reads the debug preferences straight from the activity and never
         * writes cachedUrl; otherwise the redirect and retry handling match.
         */
        private okhttp3.Response postRequest(AbstractSolitaireActivity activity, String subPath, JSONObject data) throws IOException {
            while (true) {
                okhttp3.OkHttpClient client = new okhttp3.OkHttpClient.Builder().connectTimeout(5L, TimeUnit.SECONDS).writeTimeout(25L, TimeUnit.SECONDS).followRedirects(false).readTimeout(25L, TimeUnit.SECONDS).build();
                String serverEndpoint;

                if (activity == null && BaseBattleTask.cachedUrl != null)
                    serverEndpoint = BaseBattleTask.cachedUrl;
                else {
                    if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("debugLocalMultiLink", false))
                        serverEndpoint = "http://XXXX:8080/api/".replace("XXXX", PreferenceManager.getDefaultSharedPreferences(activity).getString("debugLocalIP", "192.168.1.16"));
                    else
                        serverEndpoint = "https://battle-server.example/api/";
                }

                try {
                    okhttp3.RequestBody body = okhttp3.RequestBody.create(jsonMediaType, data.toString());
                    okhttp3.Response response = client.newCall(new okhttp3.Request.Builder().url(serverEndpoint + subPath).post(body).build()).execute();
                    if (response.isRedirect()) {
                        String redirectUrl = response.header("Location");
                        if (redirectUrl != null && !"".equals(redirectUrl)) {
                            response.close();
                            return client.newCall(new okhttp3.Request.Builder().url(redirectUrl).post(body).build()).execute();
                        }
                    }
                    return response;
                } catch (SocketTimeoutException stoe) {
                    // Three retries: up to four attempts before the timeout is rethrown and
                    // reported as -999.
                    if (retryCount < 3) {
                        retryCount++;
                        Log.w("SolComm", ">>> Retry n°" + retryCount + " : " + subPath);
                    } else
                        throw stoe;
                }
            }
        }

        /**
         * Runs whatever the result; the activity receives only the count.
         */
        @Override
        protected void onPostExecute(Object o) {
            AbstractSolitaireActivity battle = activityRef.get();
            if (battle != null)
                battle.onBattleEvent(numGames);
        }
    }

    /**
     * Login variant for account creation. The endpoint becomes newaccount, the credentials gain an
     * email and are sent under the player key, and the code goes to onAccountCreated. Success
     * handling is inherited from LoginTask, so the new account is logged in and its credentials
     * are saved.
     */
    private static final class NewAccountTask extends LoginTask {
        private String email;

        NewAccountTask(BattleFragment battle, String l, String pwd, String e) {
            super(battle, "newaccount", R.string.multiCreatingAccount, l, pwd);
            email = e;
        }

        @Override
        protected JSONObject buildCredentials() throws JSONException {
            // Starts from the login and password hash built by LoginTask, so a hash: value is
            // accepted here too.
            JSONObject credentials = super.buildCredentials();
            credentials.put("email", email);
            return credentials;
        }

        @Override
        protected void onResultCode(BattleFragment battle, int code) {
            battle.onAccountCreated(code);
        }

        @Override
        protected String sendRequest() {
            // Overrides the key under which the credentials object is nested in the request.
            return "player";
        }
    }

    /**
     * Opens a session. It sends credentials plus client details; on success it stores the
     * credentials and session id and loads the account's games, lists, level and server version
     * into the fragment.
     */
    private static class LoginTask extends BaseBattleTask {
        private String login;

        private String password, passwordHash;

        LoginTask(BattleFragment battle, String l, String pwd) {
            this(battle, "login", R.string.multiConnecting, l, pwd);
        }

        /**
         * Lets subclasses change the endpoint and progress message while keeping the login request
         * shape and its session-free mode.
         */
        LoginTask(BattleFragment battle, String endpoint, int messageResId, String l, String pwd) {
            super(battle, endpoint, messageResId, false);
            login = l;
            password = pwd;
        }

        @Override
        protected void addParams(JSONObject data, BattleFragment battle) throws JSONException {
            JSONObject credentials = buildCredentials();
            // The credentials object is nested under the key returned by sendRequest: login here,
            // player for NewAccountTask.
            data.put(sendRequest(), credentials);
            data.put("version", 10);
            data.put("regid", BattleFragment.getMessagingToken());
            // Registration for notifications defaults to on when the preference was never set.
            data.put("activateRegister", ((AbstractSolitaireActivity) battle.getActivity()).getBooleanPref("battleShouldNotify", true));
            // lang is 1 for French and 0 for every other language.
            data.put("lang", "fr".equals(LocaleHelper.getLanguage()) ? 1 : 0);
            data.put("appversion", AppUtils.getVersionCode(battle.getActivity()));
        }

        /**
         * Also sets passwordHash, which handleResponse later saves, so this must run before a
         * success is handled.
         */
        protected JSONObject buildCredentials() throws JSONException {
            JSONObject data = new JSONObject();
            data.put("login", login);
            try {
                // A value starting with hash: is a credential previously saved by handleResponse,
                // and its third ':'-separated part is the hash. Anything else is treated as plain
                // text and encrypted. An encryption failure surfaces as JSONException and becomes
                // -997.
                if (password.startsWith("hash:"))
                    passwordHash = password.split(":")[2];
                else
                    passwordHash = CryptoUtils.encrypt("PASSWORD_SEED_PLACEHOLDER", password);
                data.put("pwd", passwordHash);
            } catch (Exception e) {
                Log.e("SolComm", "Error encrypting pwd", e);
                throw new JSONException("Error encrypting pwd : " + e.getMessage());
            }
            return data;
        }

        /**
         * Methode traitant la reponse du serveur
         *
         * @param server_data donnees retournees par le serveur
         */
        @Override
        protected void handleResponse(BattleFragment battle, JSONObject server_data) throws JSONException {
            ((AbstractSolitaireActivity) battle.getActivity()).putStringPref("lastLoginKey", login);
            // Only a plain password is saved, as hash:<length>:<hash>; a value already in that
            // form stays as stored. Example: an 8-character password with hash H is saved as
            // hash:8:H.
            if (!password.startsWith("hash:"))
                ((AbstractSolitaireActivity) battle.getActivity()).putStringPref("lastPwdKey", "hash:" + password.length() + ":" + passwordHash);

            // getString throws when sessionId or playerId is missing, so such a response becomes
            // -998 even though the login was already saved just above.
            battle.setCurrentOpponent(server_data.getString("sessionId"));
            battle.putBattleValue(login, server_data.getString("playerId"));
            // challengePoints defaults to -1 and serverVersion to 2 when absent.
            battle.setBattleLevel(server_data.optInt("challengePoints", -1));
            battle.setBattleMode(server_data.optInt("serverVersion", 2));
            // optJSONObject and optJSONArray return null for missing entries, so applyBattleData
            // may receive nulls.
            battle.applyBattleData(server_data.optJSONObject("gameList"), server_data.optJSONArray("notifications"), server_data.optJSONArray("friendList"), server_data.optJSONArray("blockedList"));
        }

        @Override
        protected void onResultCode(BattleFragment battle, int code) {
            battle.onLoginResult(code);
        }

        /**
         * Key for the nested credentials object; NewAccountTask returns player instead.
         */
        protected String sendRequest() {
            return "login";
        }
    }

    /**
     * Ends the session. On success it clears the stored session id, and the fragment's battle
     * state is cleared whatever the code.
     */
    private static final class LogoutTask extends BaseBattleTask {
        /** Une fois le process terminé, cacher ou non la barre de progression */
        private boolean showProgress;

        private boolean removeRegId;

        LogoutTask(BattleFragment battle, boolean showProgress, boolean removeRegId) {
            super(battle, "logout", showProgress ? R.string.multiLogingout : -1, true);
            this.showProgress = showProgress;
            this.removeRegId = removeRegId;
        }

        /**
         * Methode traitant la reponse du serveur
         *
         * @param serverData donnees retournees par le serveur
         */
        @Override
        protected void handleResponse(BattleFragment battle, JSONObject serverData) throws JSONException {
            // Only on success; after a failure the session id stays set, although clearBattle
            // still runs.
            battle.setCurrentOpponent(null);
        }

        @Override
        protected void addParams(JSONObject data, BattleFragment battle) throws JSONException {
            // regIdToRemove is added only when requested and when a token exists.
            if (removeRegId && BattleFragment.getMessagingToken() != null)
                data.put("regIdToRemove", BattleFragment.getMessagingToken());
        }

        @Override
        protected void onResultCode(BattleFragment battle, int code) {
            battle.clearBattle(showProgress);
        }
    }

    /**
     * Session request with no extra parameters; a success refreshes every list and the challenge
     * points.
     */
    private static final class ListGamesTask extends BaseBattleTask {
        public ListGamesTask(BattleFragment battle) {
            super(battle, "listGames", R.string.getGameList, true);
        }

        @Override
        protected void handleResponse(BattleFragment battle, JSONObject serverData) throws JSONException {
            battle.applyBattleData(serverData.optJSONObject("gameList"), serverData.optJSONArray("notifications"), serverData.optJSONArray("friendList"), serverData.optJSONArray("blockedList"));
            battle.setBattleLevel(serverData.optInt("challengePoints", -1));
        }

        @Override
        protected void onResultCode(BattleFragment battle, int code) {
            // Shares its callback with a declined invite.
            battle.onGameCreated(code);
        }

        @Override
        protected void addParams(JSONObject data, BattleFragment battle) throws JSONException {}
    }

    /**
     * Creates a game against opponentId. newGameId stays null unless the request succeeds.
     */
    private static final class NewGameTask extends BaseBattleTask {
        private String opponentId;

        private int gameType;

        private String newGameId;

        NewGameTask(BattleFragment battle, String opponentId, int gameType) {
            super(battle, "newgame", R.string.getGameList, true);
            this.opponentId = opponentId;
            this.gameType = gameType;
        }

        @Override
        protected void addParams(JSONObject data, BattleFragment battle) throws JSONException {
            data.put("opponentId", opponentId);
            data.put("gameType", gameType);
        }

        /**
         * Methode traitant la reponse du serveur
         *
         * @param serverData donnees retournees par le serveur
         */
        @Override
        protected void handleResponse(BattleFragment battle, JSONObject serverData) throws JSONException {
            battle.applyBattleData(serverData.optJSONObject("gameList"), serverData.optJSONArray("notifications"), serverData.optJSONArray("friendList"), serverData.optJSONArray("blockedList"));
            battle.setBattleLevel(serverData.optInt("challengePoints", -1));
            // optString returns an empty string for a missing key, so a success without newGameId
            // yields an empty id rather than null.
            newGameId = serverData.optString("newGameId");
        }

        @Override
        protected void onResultCode(BattleFragment battle, int code) {
            // Receives null as the game id after a failure, since handleResponse only runs on
            // result 0.
            battle.onOpponentFound(code, newGameId);
        }
    }

    /**
     * Session request that searches players by text; only the challenge entries are updated on
     * success.
     */
    private static final class FindPlayerTask extends BaseBattleTask {
        private String searchText;

        FindPlayerTask(BattleFragment battle, String text) {
            super(battle, "findplayer", R.string.searchPlayer, true);
            searchText = text;
        }

        @Override
        protected void addParams(JSONObject data, BattleFragment battle) throws JSONException {
            data.put("searchText", searchText);
        }

        @Override
        protected void handleResponse(BattleFragment battle, JSONObject serverData) throws JSONException {
            battle.applyChallengeEntries(serverData.optJSONArray("playerList"));
        }

        @Override
        protected void onResultCode(BattleFragment battle, int code) {
            battle.onOpponentSearchResult(code);
        }
    }

    /**
     * Session request that accepts or declines one invitation, sent as invitationResponse.
     */
    private static final class AnswerInviteTask extends BaseBattleTask {
        private String gameId;

        private boolean invitationResponse;

        AnswerInviteTask(BattleFragment battle, String gameId, boolean accept) {
            super(battle, "answerinvite", R.string.getGameList, true);
            this.gameId = gameId;
            invitationResponse = accept;
        }

        @Override
        protected void addParams(JSONObject data, BattleFragment battle) throws JSONException {
            data.put("gameId", gameId);
            data.put("invitationResponse", invitationResponse);
        }

        @Override
        protected void handleResponse(BattleFragment battle, JSONObject server_data) throws JSONException {
            battle.applyBattleData(server_data.optJSONObject("gameList"), server_data.optJSONArray("notifications"), server_data.optJSONArray("friendList"), server_data.optJSONArray("blockedList"));
        }

        @Override
        protected void onResultCode(BattleFragment battle, int code) {
            // Accepting goes through the opponent-found path with the invite's gameId, whatever
            // the code.
            if (invitationResponse)
                battle.onOpponentFound(code, gameId);
            else
                battle.onGameCreated(code);
        }
    }

    /**
     * Session request that withdraws an invitation on one game.
     */
    private static final class CancelInviteTask extends BaseBattleTask {
        private String gameId;

        CancelInviteTask(BattleFragment battle, String gameId) {
            super(battle, "cancelinvite", R.string.getGameList, true);
            this.gameId = gameId;
        }

        @Override
        protected void addParams(JSONObject data, BattleFragment battle) throws JSONException {
            data.put("gameId", gameId);
        }

        @Override
        protected void handleResponse(BattleFragment battle, JSONObject server_data) throws JSONException {
            battle.applyBattleData(server_data.optJSONObject("gameList"), server_data.optJSONArray("notifications"), server_data.optJSONArray("friendList"), server_data.optJSONArray("blockedList"));
            battle.setBattleLevel(server_data.optInt("challengePoints", -1));
        }

        @Override
        protected void onResultCode(BattleFragment battle, int code) {
            battle.onOpponentFound(code, null);
        }
    }

    /**
     * Session request that abandons a game against the given opponent.
     */
    private static final class GiveUpTask extends BaseBattleTask {
        private String gameId;

        private String opponentId;

        GiveUpTask(BattleFragment battle, String gameId, String opponentId) {
            super(battle, "giveup", R.string.getGameList, true);
            this.gameId = gameId;
            this.opponentId = opponentId;
        }

        @Override
        protected void addParams(JSONObject data, BattleFragment battle) throws JSONException {
            data.put("opponentId", opponentId);
            data.put("gameId", gameId);
        }

        @Override
        protected void handleResponse(BattleFragment battle, JSONObject server_data) throws JSONException {
            battle.applyBattleData(server_data.optJSONObject("gameList"), server_data.optJSONArray("notifications"), server_data.optJSONArray("friendList"), server_data.optJSONArray("blockedList"));
        }

        @Override
        protected void onResultCode(BattleFragment battle, int code) {
            battle.onOpponentFound(code, null);
        }
    }

    /**
     * Session request that stops a pending opponent search for one game.
     */
    private static final class CancelSearchTask extends BaseBattleTask {
        private String gameId;

        public CancelSearchTask(BattleFragment battle, String gameId) {
            super(battle, "cancelsearch", R.string.getGameList, true);
            this.gameId = gameId;
        }

        @Override
        protected void addParams(JSONObject data, BattleFragment battle) throws JSONException {
            data.put("gameId", gameId);
        }

        @Override
        protected void handleResponse(BattleFragment battle, JSONObject server_data) throws JSONException {
            battle.applyBattleData(server_data.optJSONObject("gameList"), server_data.optJSONArray("notifications"), server_data.optJSONArray("friendList"), server_data.optJSONArray("blockedList"));
            battle.setBattleLevel(server_data.optInt("challengePoints", -1));
        }

        @Override
        protected void onResultCode(BattleFragment battle, int code) {
            battle.onOpponentFound(code, null);
        }
    }

    /**
     * Session request that loads one game's rounds; createNew is forwarded to the server with the
     * game id.
     */
    private static final class ListGameRoundsTask extends BaseBattleTask {
        private String gameId;

        private boolean createNew;

        public ListGameRoundsTask(BattleFragment battle, String gameId, boolean forceReset, boolean showDetail) {
            // A progress message is shown only when showDetail is true.
            super(battle, "listgamerounds", showDetail ? R.string.getGameDetail : -1, true);
            createNew = forceReset;
            this.gameId = gameId;
        }

        @Override
        protected void addParams(JSONObject data, BattleFragment battle) throws JSONException {
            data.put("gameId", gameId);
            data.put("createNew", createNew);
        }

        @Override
        protected void handleResponse(BattleFragment battle, JSONObject server_data) throws JSONException {
            // updateBattle receives the game, its rounds and its notifications, any of which may
            // be null when absent.
            battle.updateBattle(gameId, server_data.optJSONObject("lazyGame"), server_data.optJSONArray("gameroundList"), server_data.optJSONArray("notifications"));
            battle.setBattleLevel(server_data.optInt("challengePoints", -1));
        }

        @Override
        protected void onResultCode(BattleFragment battle, int code) {
            battle.onRoundsResult(code);
        }
    }

    /**
     * Silent session request that uploads one finished round and applies the refreshed game and
     * challenge points on success.
     */
    private static final class FinishGameRoundTask extends BaseBattleTask {
        private String gameId;

        private String roundId;

        private int score;

        private long time;

        private int numMoves;

        private int numStars;

        private int numUndos;

        private int numRetries;

        private boolean won;

        private boolean automatic;

        FinishGameRoundTask(BattleFragment battle, String gameId, String roundId, int score, long time, int numMoves, int numStars, int numUndos, int numRetries, boolean won, boolean automatic) {
            super(battle, "finishgameround", -1, true);
            this.roundId = roundId;
            this.gameId = gameId;
            this.score = score;
            this.time = time;
            this.numMoves = numMoves;
            this.won = won;
            this.numStars = numStars;
            this.numUndos = numUndos;
            this.numRetries = numRetries;
            this.automatic = automatic;
        }

        @Override
        protected void addParams(JSONObject data, BattleFragment battle) throws JSONException {
            data.put("gameId", gameId);
            data.put("roundId", roundId);
            data.put("score", score);
            data.put("time", time);
            data.put("numMoves", numMoves);
            data.put("numUndos", numUndos);
            data.put("numRetries", numRetries);
            data.put("numStars", numStars);
            // win is sent as the integer 1 or 0, while auto stays a boolean.
            data.put("win", won ? 1 : 0);
            data.put("auto", automatic);
        }

        @Override
        protected void handleResponse(BattleFragment battle, JSONObject server_data) throws JSONException {
            battle.updateBattle(gameId, server_data.optJSONObject("lazyGame"), server_data.optJSONArray("gameroundList"), server_data.optJSONArray("notifications"));
            battle.setBattleLevel(server_data.optInt("challengePoints", -1));
        }

        @Override
        protected void onResultCode(BattleFragment battle, int code) {
            // Runs for every code, so the fragment also hears about the round when the upload
            // failed.
            battle.deleteBattleGame(roundId, code, automatic);
        }
    }

    /**
     * Silent session request that deletes one notification.
     */
    private static final class RemoveNotificationTask extends BaseBattleTask {
        private String notificationId;

        public RemoveNotificationTask(BattleFragment battle, String notificationId) {
            super(battle, "removenotification", -1, true);
            this.notificationId = notificationId;
        }

        @Override
        protected void addParams(JSONObject data, BattleFragment battle) throws JSONException {
            data.put("notificationId", notificationId);
        }

        @Override
        protected void handleResponse(BattleFragment battle, JSONObject server_data) throws JSONException {
            battle.applyBattleCards(server_data.optJSONArray("notifications"));
        }

        @Override
        protected void onResultCode(BattleFragment battle, int code) {
            battle.onBattleMenuNotice(code);
        }
    }

    /**
     * Session request that adds a friend and refreshes the social lists on success.
     */
    private static final class AddFriendTask extends BaseBattleTask {
        private String friendId;

        public AddFriendTask(BattleFragment battle, String friendId) {
            super(battle, "addfriend", R.string.waitAddFriend, true);
            this.friendId = friendId;
        }

        @Override
        protected void addParams(JSONObject data, BattleFragment battle) throws JSONException {
            data.put("friendId", friendId);
        }

        @Override
        protected void handleResponse(BattleFragment battle, JSONObject server_data) throws JSONException {
            battle.getBattleState().setFriends(server_data.optJSONArray("friendList"));
            // The blockedList array is what setPendingEntries receives.
            battle.getBattleState().setPendingEntries(server_data.optJSONArray("blockedList"));
            battle.applyBattleCards(server_data.optJSONArray("notifications"));
        }

        @Override
        protected void onResultCode(BattleFragment battle, int code) {
            battle.setBattleMenuCode(code);
        }
    }

    /**
     * Session request that blocks a player, with the same list refresh as AddFriendTask.
     */
    private static final class AddBlockedTask extends BaseBattleTask {
        private String blockedId;

        public AddBlockedTask(BattleFragment battle, String blockedId) {
            super(battle, "addblocked", R.string.waitBlockingPlayer, true);
            this.blockedId = blockedId;
        }

        @Override
        protected void addParams(JSONObject data, BattleFragment battle) throws JSONException {
            data.put("blockedId", blockedId);
        }

        @Override
        protected void handleResponse(BattleFragment battle, JSONObject server_data) throws JSONException {
            battle.getBattleState().setFriends(server_data.optJSONArray("friendList"));
            battle.getBattleState().setPendingEntries(server_data.optJSONArray("blockedList"));
            battle.applyBattleCards(server_data.optJSONArray("notifications"));
        }

        @Override
        protected void onResultCode(BattleFragment battle, int code) {
            battle.onBlockedListResult(code);
        }
    }

    /**
     * Session request that unblocks a player, with the same list refresh as AddFriendTask.
     */
    private static final class RemoveBlockedTask extends BaseBattleTask {
        private String blockedId;

        public RemoveBlockedTask(BattleFragment battle, String blockedId) {
            super(battle, "removeblocked", R.string.waitRemoveBlocked, true);
            this.blockedId = blockedId;
        }

        @Override
        protected void addParams(JSONObject data, BattleFragment battle) throws JSONException {
            data.put("blockedId", blockedId);
        }

        @Override
        protected void handleResponse(BattleFragment battle, JSONObject server_data) throws JSONException {
            battle.getBattleState().setFriends(server_data.optJSONArray("friendList"));
            battle.getBattleState().setPendingEntries(server_data.optJSONArray("blockedList"));
            battle.applyBattleCards(server_data.optJSONArray("notifications"));
        }

        @Override
        protected void onResultCode(BattleFragment battle, int code) {
            battle.onBlockedListResult(code);
        }
    }

    /**
     * Session request that fetches the top numScores entries and the player's own position.
     */
    private static final class GetLeaderboardTask extends BaseBattleTask {
        private int numScores;

        public GetLeaderboardTask(BattleFragment battle, int numScores) {
            super(battle, "getleaderboard", R.string.waitingForLeaderboard, true);
            this.numScores = numScores;
        }

        @Override
        protected void addParams(JSONObject data, BattleFragment battle) throws JSONException {
            data.put("numscores", numScores);
        }

        @Override
        protected void handleResponse(BattleFragment battle, JSONObject server_data) throws JSONException {
            battle.getBattleState().setBestScores(server_data.optJSONArray("leaderboard"));
            battle.setBattleLevel(server_data.optInt("challengePoints", -1));
            // ownPosition defaults to -1 when the response does not contain it.
            battle.getBattleState().setRank(server_data.optInt("ownPosition", -1));
        }

        @Override
        protected void onResultCode(BattleFragment battle, int code) {
            battle.onLeaderboardResult(code);
        }
    }

    /**
     * Account deletion without a session: the login and encrypted password are nested under the
     * deleteaccount key, and nothing is read from the response.
     */
    private static final class DeleteAccountTask extends BaseBattleTask {
        private String login;

        private String password;

        public DeleteAccountTask(BattleFragment battle, String l, String pwd) {
            super(battle, "deleteaccount", R.string.multiDeleteAccount, false);
            login = l;
            password = pwd;
        }

        @Override
        protected void addParams(JSONObject data, BattleFragment battle) throws JSONException {
            data.put("deleteaccount", sendRequest());
            data.put("version", 10);
        }

        /**
         * Methode construisant les identifiants envoyes au serveur
         *
         * @throws JSONException si les parametres ne sont pas passés correctement
         */
        private JSONObject sendRequest() throws JSONException {
            JSONObject data = new JSONObject();
            data.put("login", login);
            try {
                // Always encrypts, with no hash: check, so the plain password must be given.
                data.put("pwd", CryptoUtils.encrypt("PASSWORD_SEED_PLACEHOLDER", password));
            } catch (Exception e) {
                Log.e("SolComm", "Error encrypting pwd", e);
                throw new JSONException("Error encrypting pwd : " + e.getMessage());
            }
            return data;
        }

        /**
         * Methode traitant la reponse du serveur
         *
         * @param serverData donnees retournees par le serveur
         */
        @Override
        protected void handleResponse(BattleFragment battle, JSONObject serverData) throws JSONException {}

        @Override
        protected void onResultCode(BattleFragment battle, int code) {
            // onMenuEvent receives the code for every outcome; nothing else is updated.
            battle.onMenuEvent(code);
        }
    }

    /**
     * Session-free request that asks the server to mail the given login's forgotten password.
     */
    private static final class SendForgottenPasswordTask extends BaseBattleTask {
        private String login;

        SendForgottenPasswordTask(BattleFragment battle, String l) {
            super(battle, "sendmail", R.string.checkLogin, false);
            login = l;
        }

        @Override
        protected void addParams(JSONObject data, BattleFragment battle) throws JSONException {
            data.put("login", login);
        }

        @Override
        protected void onResultCode(BattleFragment battle, int code) {
            battle.showMenuMessage(code, login);
        }

        @Override
        protected void handleResponse(BattleFragment battle, JSONObject serverData) throws JSONException {}
    }

    /**
     * Session request for one player's statistics, with its own retry and timeout settings.
     */
    private static final class GetPlayerDetailTask extends BaseBattleTask {
        private String playerId;

        public GetPlayerDetailTask(BattleFragment battle, String playerId) {
            super(battle, "playerdetail", R.string.waitingForPlayerDetail, true);
            this.playerId = playerId;
        }

        @Override
        protected void addParams(JSONObject data, BattleFragment battle) throws JSONException {
            data.put("playerId", playerId);
        }

        @Override
        protected void handleResponse(BattleFragment battle, JSONObject server_data) throws JSONException {
            // getJSONObject is strict: a success response without playerstats becomes -998.
            battle.getBattleState().setProfile(server_data.getJSONObject("playerstats"));
        }

        @Override
        protected void onResultCode(BattleFragment battle, int code) {
            battle.onPlayerDetail(code, playerId);
        }

        @Override
        protected int maxRetries() {
            // No retries: the first read timeout is rethrown and reported as -999.
            return 0;
        }

        @Override
        protected int readTimeout(boolean debug) {
            // Seconds; both values are longer than the 25 s default.
            return debug ? 100 : 60;
        }
    }

    /**
     * Silent session request with no extra parameters, used to test that the stored session id is
     * still accepted.
     */
    private static final class CheckSessionTask extends BaseBattleTask {
        public CheckSessionTask(BattleFragment battle) {
            super(battle, "checksession", -1, true);
        }

        @Override
        protected void onResultCode(BattleFragment battle, int code) {
            battle.showBattleToast(code);
        }

        @Override
        protected void handleResponse(BattleFragment battle, JSONObject server_data) throws JSONException {}

        @Override
        protected void addParams(JSONObject data, BattleFragment battle) throws JSONException {}
    }

    /**
     * Silent session request on a game id; the response body is not read.
     */
    private static final class ResendNotificationTask extends BaseBattleTask {
        private String gameId;

        public ResendNotificationTask(BattleFragment battle, String gameId) {
            super(battle, "sendrenotification", -1, true);
            this.gameId = gameId;
        }

        @Override
        protected void addParams(JSONObject data, BattleFragment battle) throws JSONException {
            data.put("gameId", gameId);
        }

        @Override
        protected void onResultCode(BattleFragment battle, int code) {
            battle.onResendResult(code);
        }

        @Override
        protected void handleResponse(BattleFragment battle, JSONObject server_data) throws JSONException {}
    }

    /**
     * Silent session request that sets a round's state; state is always 1, as set by the
     * constructor.
     */
    private static final class UpdateRoundStateTask extends BaseBattleTask {
        private String roundId;

        private int state;

        UpdateRoundStateTask(BattleFragment battle, String roundId) {
            super(battle, "updateroundstate", -1, true);
            this.roundId = roundId;
            state = 1;
        }

        @Override
        protected void addParams(JSONObject data, BattleFragment battle) throws JSONException {
            data.put("roundid", roundId);
            data.put("state", state);
        }

        @Override
        protected void onResultCode(BattleFragment battle, int code) {
            // Other codes, success included, give no feedback.
            if (code == -10005)
                Toast.makeText(battle.getActivity(), BattleServerRequests.getErrorMessage(battle.getActivity(), code), Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void handleResponse(BattleFragment battle, JSONObject server_data) throws JSONException {}
    }
}

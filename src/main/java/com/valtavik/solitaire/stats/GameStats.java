/*
 * Stores finished solitaire games in a local SQLite database and answers the statistics screens'
 * questions about them: counts, sums, top scores, records and win or loss streaks. StatsDbHelper
 * creates and upgrades two tables, one row per game and one streak row per game type and winnable
 * flag. insertGame, run directly or through NewGameTask, writes the game row and then updates its
 * streak row in the same transaction. The query methods build SQL strings from the same type,
 * start-time and winnable filters. closeWithHelper, also reachable through CloseDbTask, drops the
 * helper so that createOpenHelper builds a new one on next use.
 */
package com.valtavik.solitaire.stats;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;

import com.valtavik.library.common.AppUtils;
import com.valtavik.library.common.TaskExecutor;
import com.valtavik.library.common.database.AbstractDbAdapter;
import com.valtavik.solitaire.model.SolitaireGameContext;
import com.valtavik.solitaire.model.SolitaireGameRules;
import com.valtavik.solitaire.model.TriPeaksGameContext;

import java.lang.ref.WeakReference;

public final class GameStats extends AbstractDbAdapter {
	
	/**
	 * One row per game; won, winnable and numstars hold 0 or 1 style flags, and gameTime is the
	 * insertion time in milliseconds that the count and sum queries filter on.
	 */
	private static final String CREATE_GAME_TABLE = new StringBuilder(300)
	.append("CREATE TABLE IF NOT EXISTS sol_game (")
	.append("id_game INTEGER PRIMARY KEY AUTOINCREMENT,")
	.append("type INTEGER(1) NOT NULL, score , gameDuration INTEGER , numMoves INTEGER , ")
	.append("bestSequence INTEGER, numUndos INTEGER , numAdvices INTEGER , gameTime INTEGER , timeMalus INTEGER , ")
	.append("numPackFinish INTEGER , numOpenCards INTEGER , pointMode INTEGER , ")
	.append("won INTEGER(1) , numstars INTEGER(1) , winnable INTEGER(1) , finished INTEGER(1) NOT NULL")
	.append(")").toString();
	
	/**
	 * Holds one row per game type and winnable flag. current_streak is positive during a run of
	 * wins and negative during a run of losses, and worst_streak is kept as a negative number.
	 */
	private static final String CREATE_STREAK_TABLE = new StringBuilder(300)
	.append("CREATE TABLE IF NOT EXISTS sol_game_streak (")
	.append("id_game_streak INTEGER PRIMARY KEY AUTOINCREMENT,")
	.append("type INTEGER(1) NOT NULL, ")
	.append("winnable INTEGER(1) NOT NULL, ")
	.append("current_streak INTEGER NOT NULL, ")
	.append("worst_streak INTEGER NOT NULL, ")
	.append("best_streak INTEGER NOT NULL")
	.append(")").toString();
	
	  /* Table names */
	private static final String GAME_TABLE = "sol_game";
	private static final String GAME_STREAK_TABLE = "sol_game_streak";
	
	  /* Columns of the "game" table */
	private static final String K_ID = "id_game";
	/**
	 * Set from System.currentTimeMillis() in insertGame, so rows written there never hold 0 here.
	 */
	private static final String K_GAMETIME = "gameTime";
	private static final String K_GAMEDURATION = "gameDuration";
	private static final String K_NUMMOVES = "numMoves";
	private static final String K_BEST_SEQUENCE = "bestSequence";
	private static final String K_GAMETYPE = "type";
	private static final String K_WON = "won";
	private static final String K_NUMSTARS = "numstars";
	private static final String K_WINNABLE = "winnable";
	private static final String K_SCORE = "score";
	private static final String K_NUM_UNDOS = "numUndos";
	private static final String K_NUM_ADVICES = "numAdvices";
	private static final String K_NUM_PACKFINISH = "numPackFinish";
	private static final String K_NUM_OPEN_CARDS = "numOpenCards";
	private static final String K_POINT_MODE = "pointMode";
	
	  /* Columns of the "game streak" table */
	private static final String K_CURRENT_STREAK = "current_streak";
	private static final String K_BEST_STREAK = "best_streak";
	private static final String K_WORST_STREAK = "worst_streak";
	
	
	/**
	 * Built lazily under lock by createOpenHelper and set back to null by closeWithHelper; the
	 * readiness checks receive it.
	 */
	private StatsDbHelper dbHelper;
	
	/**
	 * Opens the "SolStats" database at schema version 12. onCreate builds both tables, and
	 * onUpgrade reuses it before applying the per-version column changes.
	 */
	private static final class StatsDbHelper extends SQLiteOpenHelper {

		StatsDbHelper(Context context) {
			super(context, "SolStats", null, 12);			
		}
		
		@Override
		public final void onCreate(SQLiteDatabase db) {
			Log.i(getClass().getName(), "Creating DATABASE");
		      db.execSQL(CREATE_GAME_TABLE);
		      db.execSQL(CREATE_STREAK_TABLE);
		      // One streak row is created for each game type 0..4 and each winnable flag, ten rows
		      // in all. insertGame adds the row of any other type on its first game.
		      insertStreakRow(db, 0, true);
		      insertStreakRow(db, 0, false);
		      insertStreakRow(db, 1, true);
		      insertStreakRow(db, 1, false);
		      insertStreakRow(db, 2, true);
		      insertStreakRow(db, 2, false);
		      insertStreakRow(db, 3, true);
		      insertStreakRow(db, 3, false);
		      insertStreakRow(db, 4, true);
		      insertStreakRow(db, 4, false);
			
			db.setVersion(12);
		}
		
	    @Override
	    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    	// onCreate runs first; both CREATE statements use IF NOT EXISTS, so existing tables
	    	// are left as they are before the ALTER steps.
	    	Log.i("Stats", ">>> Old DB : " + oldVersion + " newversion : " + newVersion);
	    	onCreate(db);
	        // The steps are cumulative by old version; a database at version 9 gets numstars, the
	        // streak reset and bestSequence. They share one try, so the first failing step stops
	        // every later one, and the failure is only logged.
	        try {
	            if (oldVersion < 3) {
	                db.execSQL("ALTER TABLE " + GAME_TABLE + " ADD " + K_WINNABLE + " INTEGER(1);");
	            }
	            if (oldVersion < 4) {
	                db.execSQL("ALTER TABLE " + GAME_TABLE + " ADD " + K_NUM_ADVICES + " INTEGER;");
	            }
	            if (oldVersion < 6) {
	                db.execSQL("ALTER TABLE " + GAME_STREAK_TABLE + " ADD " + K_WINNABLE + " INTEGER(1);");
	            }
	            if (oldVersion < 10) {
	                db.execSQL("ALTER TABLE " + GAME_TABLE + " ADD " + K_NUMSTARS + " INTEGER(1);");
	            }
	            if (oldVersion < 11) {
	            	// Every stored streak is lost here: the table is emptied and reseeded with
	            	// zeroed rows for types 0 to 4.
	            	db.delete(GAME_STREAK_TABLE, null, null);
				      insertStreakRow(db, 0, true);
				      insertStreakRow(db, 0, false);
				      insertStreakRow(db, 1, true);
				      insertStreakRow(db, 1, false);
				      insertStreakRow(db, 2, true);
				      insertStreakRow(db, 2, false);
				      insertStreakRow(db, 3, true);
				      insertStreakRow(db, 3, false);
				      insertStreakRow(db, 4, true);
				      insertStreakRow(db, 4, false);
	            }
	            if (oldVersion < 12) {
	                db.execSQL("ALTER TABLE " + GAME_TABLE + " ADD " + K_BEST_SEQUENCE + " INTEGER;");
	            }
	        } catch (Exception e) {
	            Log.e("Stats", "Cannot update DB version");
	        }
	    }
	
	}

	public GameStats(Context ctx) {
		super(ctx);
	}
	
	/**
	 * Called under lock so that concurrent callers share a single helper; after closeWithHelper
	 * the next call builds a fresh one.
	 */
	@Override
	protected final SQLiteOpenHelper createOpenHelper() {
		synchronized (lock) {
			if (dbHelper == null) {
				dbHelper = new StatsDbHelper(context);
			}
			return dbHelper;
		}
	}
	
	  /**
	   * Adds a streak row with all three counters at zero. It takes the database as a parameter
	   * because it runs both inside the helper's create and upgrade callbacks and inside
	   * insertGame's transaction.
	   */
	  static void insertStreakRow(final SQLiteDatabase db, final int gameType, final boolean winnable) {
          final ContentValues cv = new ContentValues();
          cv.put(K_GAMETYPE, gameType);
          // The flag is put as the text "1" or "0"; SQLite's INTEGER affinity on the column stores
          // it as a number, so the "winnable = 1" filters still match.
          cv.put(K_WINNABLE, winnable ? "1" : "0");
          cv.put(K_CURRENT_STREAK, 0);
          cv.put(K_BEST_STREAK, 0);
          cv.put(K_WORST_STREAK, 0);
          db.insert(GAME_STREAK_TABLE, null, cv);
	  }

	
	/**
	 * The adapter's database is closed before the helper, and the helper is then dropped so that
	 * later use reopens through createOpenHelper.
	 */
	public final void closeWithHelper() {
		synchronized (lock) {    		      
	        if (dbHelper != null) {
	            close(); // Close database
	            dbHelper.close(); // Close DBHelper
	            dbHelper = null;
	        }
		}
	}
	
	/**
	 * Returns false when the database is not ready or a delete throws; in that case the
	 * transaction ends without being marked successful, so neither table changes.
	 */
	@SuppressWarnings("boxing")
	public final boolean resetStats() {
		if(!isDatabaseReady(dbHelper, true)) {
			return false;
		}
		final SQLiteDatabase db = getDatabase(true);
		
		db.beginTransaction();
		try {
			// The "1" where-clause matches every game row. The streak rows go too; insertGame
			// adds a type's row again on its next game.
			db.delete(GAME_TABLE, "1", null);
			db.delete(GAME_STREAK_TABLE, null, null);
			
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("Stats", "Cannot reset stats", e);
			return false;
		} finally {
			db.endTransaction();
		}
		return true;
	}
	
	/**
	 * Removes the games of one type and its streak rows, and returns how many game rows went; a
	 * negative type deletes nothing and returns 0.
	 */
	@SuppressWarnings("boxing")
	public final int deleteByType(final int type) {
		synchronized (lock) {
			if(!isDatabaseReady(dbHelper, true) || type < 0)
				return 0;
			
			final SQLiteDatabase db = getDatabase(true);		
			int result = 0;
			try {
				db.beginTransaction();
				// Only the game-table count is returned; the streak delete's count is not used.
				result = db.delete(GAME_TABLE, K_GAMETYPE + " = " + type, null);
				db.delete(GAME_STREAK_TABLE, K_GAMETYPE + " = ?", new String[] {String.valueOf(type)});
				Log.d("Stats", ">>> DELETED " + result + " game lines for type : " + type);
			} finally {
				try {
					db.setTransactionSuccessful();
					db.endTransaction();
				} catch (Exception e) {
					Log.e("Stats", "Cannot end DB transaction : " + e.getMessage());
				}
			}
			
			return result;			
		}
	}
	
	/**
	 * Runs insertGame off the calling thread. The weak reference means that if the adapter has
	 * been garbage collected before the task runs, the game is simply not recorded.
	 */
	private static final class NewGameTask extends AsyncTask<Object, Integer, Object> {
		
		private WeakReference<GameStats> owner;
		
		private SolitaireGameContext gameContext;
		
		NewGameTask(GameStats allStats, final SolitaireGameContext gameContext) {
			this.gameContext = gameContext;
			this.owner = new WeakReference<GameStats>(allStats);
		}

		@Override
		protected Object doInBackground(Object... params) {
			final GameStats allStats = owner.get();
			if (allStats != null) {
				allStats.insertGame(gameContext);
			}
			return null;
		}


	}

	/**
	 * A failure to schedule the task is logged and swallowed, so the game is then not stored.
	 */
	public final void insertGameAsync(final SolitaireGameContext gameContext) {
	    try {
	      TaskExecutor.executeOnExecutor(getExecutor(), new NewGameTask(this, gameContext));
	    } catch (Exception e) {
	      Log.e("Stats", "Cannot execute AsyncNewGame", e);
	    }
	}
	
	
	/**
	 * Writes one game row and updates the streak row matching its type and winnable flag. Nothing
	 * is written when the database is not ready. The streak reads go through the public getters,
	 * which use the type and flag given here.
	 */
	public final void insertGame(final SolitaireGameContext gameContext) {
		
		if (!isDatabaseReady(dbHelper, true)) {
			return;
		}
		
		final SQLiteDatabase db = getDatabase(true);
		
		int currentStreak;
		int bestStreak;
		int worstStreak;
		try {
			db.beginTransaction();
			
			final ContentValues cvGame = new ContentValues();
			// Read once so that the game row, the streak lookup and the streak row filter all use
			// the same flag.
			final boolean winnable = gameContext.isActuallyWinnable();
			
			// The finished column is NOT NULL, so it needs a value for the insert to succeed.
			cvGame.put("finished", 0);
			
			cvGame.put(K_GAMETYPE, gameContext.getType());
			cvGame.put(K_GAMEDURATION, gameContext.getGameDuration());
			cvGame.put(K_GAMETIME, System.currentTimeMillis());
			cvGame.put(K_NUMMOVES, gameContext.getNumMoves());
			// Other game types leave bestSequence NULL, which getBestSequences filters out.
			if (gameContext instanceof TriPeaksGameContext) {
				cvGame.put(K_BEST_SEQUENCE, ((TriPeaksGameContext) gameContext).getBestSequence());
			}
			
			cvGame.put(K_WON, gameContext.isWon() ? 1 : 0);
			cvGame.put(K_WINNABLE, winnable ? 1 : 0);
			cvGame.put(K_SCORE, gameContext.getTotalScore());
			cvGame.put(K_NUMSTARS, gameContext.getStars());
			cvGame.put(K_NUM_UNDOS, gameContext.getNumUndos());
			cvGame.put(K_NUM_ADVICES, gameContext.getNumAdvices());
			cvGame.put(K_NUM_PACKFINISH, gameContext.getNumPacksFinished());
			cvGame.put(K_NUM_OPEN_CARDS, gameContext.getGameRules().getNumOpenCards());
			cvGame.put(K_POINT_MODE, gameContext.getGameRules().getPointMode());

			db.insert(GAME_TABLE, null, cvGame);

			// The streak values are read before the update below. With an explicit type and flag
			// each query covers only the row being updated. getWorstStreak gives the length, and
			// the row keeps it negative.
			currentStreak = getCurrentStreak(gameContext.getType(), winnable);
			bestStreak = getBestStreak(gameContext.getType(), winnable);
			worstStreak = -getWorstStreak(gameContext.getType(), winnable);
			
			// A win extends a winning run or starts a new one; from a current value of -3, a win
			// gives 1, and from 4 it gives 5, which replaces a best of 4.
			if (gameContext.isWon()) {
				currentStreak = (currentStreak >= 0) ? currentStreak + 1 : 1;
				if (currentStreak > bestStreak) {
					bestStreak = currentStreak;
				}
			}
			else {
				// A loss starts a losing run at -1 or extends it; from 2 it gives -1, and from -2
				// it gives -3. With a stored worst of -2, -3 becomes the new worst.
				currentStreak = (currentStreak > 0) ? -1 : currentStreak - 1;
				
				if (currentStreak < worstStreak)
					worstStreak = currentStreak;
			}
			
			final ContentValues cvStreak = new ContentValues();
			cvStreak.put(K_CURRENT_STREAK, currentStreak);
			cvStreak.put(K_BEST_STREAK, bestStreak);
			cvStreak.put(K_WORST_STREAK, worstStreak);
			final StringBuilder selectionStreak = new StringBuilder(20);
			// This matches exactly one streak row, the one for this type and winnable flag. A
			// type outside 0..4 has no row until its first game, which inserts it here.
			selectionStreak.append(K_GAMETYPE).append(" = ").append(gameContext.getType()).append(" AND ");
			if (!winnable) {
				// NULL counts as not winnable, so rows whose column was added later by ALTER
				// TABLE, and which therefore hold NULL, fall into the non-winnable group.
				selectionStreak.append(" (" + K_WINNABLE + " = 0 OR " + K_WINNABLE + " IS NULL)");
			}
			else {
				selectionStreak.append(" " + K_WINNABLE + " = 1 ");
			}
			// When no row matched, the row is inserted with zeros and the same update is applied
			// again. For example, the first game of type 7 ends with a row for type 7 holding its
			// counters.
			if (db.update(GAME_STREAK_TABLE, cvStreak, selectionStreak.toString(), null) == 0) {
				insertStreakRow(db, gameContext.getType(), winnable);
				db.update(GAME_STREAK_TABLE, cvStreak, selectionStreak.toString(), null);
			}
			
		} finally {
			// Marked successful and ended here, even when an exception left the try block; an
			// error while ending the transaction is logged and not rethrown.
			try {
				db.setTransactionSuccessful();
				db.endTransaction();
			} catch (Exception e) {
				Log.e("Stats", "Cannot end DB transaction : " + e.getMessage());
			}
		}
	}	
	

	/**
	 * Type -1 and a null flag each drop that condition, so with neither set, the query spans every
	 * streak row. It returns 0 when the database is not ready or no row matches.
	 */
	public final int getCurrentStreak(final int type, final Boolean winnable) {
		if(!isDatabaseReady(dbHelper, false)) {
			return 0;
		}
		
		Cursor cursor = null;
		try {
			final StringBuilder sbQuery = new StringBuilder(200);
			sbQuery.append("SELECT ").append(K_CURRENT_STREAK).append(" FROM ").append(GAME_STREAK_TABLE);
			// The where clause is added only when at least one filter is given; AND is appended
			// only when both are given.
			if(type != -1 || winnable != null) {
				sbQuery.append(" where ");
				if(type != -1) {
					sbQuery.append(K_GAMETYPE).append(" = ").append(type);
					if(winnable != null) {
						sbQuery.append(" AND ");
					}
				}
				if (winnable != null) {
					if (!winnable) {
						sbQuery.append(" (" + K_WINNABLE + " = 0 OR " + K_WINNABLE + " IS NULL)");
					}
					else {
						sbQuery.append(" " + K_WINNABLE + " = 1 ");
					}
				}
			}
			cursor = getDatabase(false).rawQuery(sbQuery.toString(), null);
			// Only the first row the query yields is read; with filters left open, several rows
			// can match.
			if(cursor.moveToNext()) {
				return cursor.getInt(0);
			}

			return 0;
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Counts every game with a nonzero gameTime, whatever its type or flag; -1 and null switch off
	 * the other filters.
	 */
	public final float countAllGames() {
		return countGames(-1, -1, null);		
	}
	
	/**
	 * Each clause it adds ends in " AND ", so the caller must always append one more condition.
	 * For type 2, startTime -1 and winnable true, it appends "type = 2 AND  winnable = 1  AND ".
	 */
	private static void appendFilters(final int type, final long startTime, final Boolean winnable, final StringBuilder select) {
		if (type != -1) {
			select.append(" " + K_GAMETYPE + " = ").append(type).append(" AND ");
		}
		// -1 switches this off; any value from 0 up keeps only games stored strictly after that
		// time.
		if (startTime > -1) {
			select.append(" " + K_GAMETIME + " > ").append(Long.toString(startTime)).append(" AND ");
		}
		if (winnable != null) {
			if (!winnable) {
				select.append(" (" + K_WINNABLE + " = 0 OR " + K_WINNABLE + " IS NULL)");
			}
			else {
				select.append(" " + K_WINNABLE + " = 1 ");
			}
			select.append(" AND ");
		}
	}
	
	/**
	 * @param type -1 if unspecified. 0 >= otherwise
	 * @return -1 on failure
	 */
	public final float countGames(final int type, final long startTime, final Boolean winnable) {
		// When the database is not ready, 0 is returned rather than -1.
		if(!isDatabaseReady(dbHelper, false)) {
			return 0;
		}
		
		Cursor c = null;
		try {
			final StringBuilder sb = new StringBuilder(300);
			// id_game is the primary key, so counting distinct ids counts matching rows.
			sb.append("SELECT COUNT(DISTINCT ").append(K_ID).append(") FROM ").append(GAME_TABLE).append(" where ");
			appendFilters(type, startTime, winnable, sb);
			// This final condition closes the trailing AND that appendFilters leaves and drops
			// rows with a zero gameTime.
			sb.append(" " + K_GAMETIME + " <> ").append(0).append(" ");
			
			c = getDatabase(false).rawQuery(sb.toString(), new String[0]);
			if(c.moveToNext()) {
				return c.getLong(0);
			}
		} finally {
			if(c != null) {
				c.close();
			}
		}

		return -1;
	}
	
	/**
	 * @param type -1 if unspecified. 0 >= otherwise
	 * @return -1 on failure
	 */
	public final float countWins(final int type, final long startTime, final Boolean winnable) {
		if(!isDatabaseReady(dbHelper, false)) {
			return 0;
		}
		
		Cursor c = null;
		try {
			final StringBuilder sb = new StringBuilder(300);
			sb.append("SELECT COUNT(DISTINCT ").append(K_ID).append(") FROM ").append(GAME_TABLE).append(" where ");
			appendFilters(type, startTime, winnable, sb);
			// Here the trailing AND is closed by the won filter, so the count covers only won
			// games.
			sb.append(" " + K_WON + " = 1");
			
			c = getDatabase(false).rawQuery(sb.toString(), new String[0]);
			if(c.moveToNext()) {
				return c.getLong(0);
			}
		} finally {
			if(c != null) {
				c.close();
			}
		}

		return -1;
	}

	public final long sumMovesOfWins(final int type, final long startTime, final Boolean winnable) {		
		if(!isDatabaseReady(dbHelper, false)) {
			return 0;
		}
		
		Cursor c = null;
		try {
			final StringBuilder sb = new StringBuilder(300);
			// Adds up the moves of won games; with no matching rows SUM yields SQL NULL rather
			// than 0.
			sb.append("SELECT SUM(").append(K_NUMMOVES).append(") FROM ").append(GAME_TABLE).append(" where ");
			appendFilters(type, startTime, winnable, sb);
			sb.append(" " + K_WON + " = 1");
			
			c = getDatabase(false).rawQuery(sb.toString(), new String[0]);
			if(c.moveToNext()) {
				return c.getLong(0);
			}
		} finally {
			if(c != null) {
				c.close();
			}
		}

		return -1;
	}
	
	/**
	 * Adds up the durations of all games with a nonzero gameTime, whether won or lost.
	 */
	public final long sumDurations(final int type, final long startTime, final Boolean winnable) {
		if(!isDatabaseReady(dbHelper, false)) {
			return 0;
		}
		
		Cursor c = null;
		try {
			final StringBuilder sb = new StringBuilder(300);
			sb.append("SELECT SUM(").append(K_GAMEDURATION).append(") FROM ").append(GAME_TABLE).append(" where ");
			appendFilters(type, startTime, winnable, sb);
			sb.append(" " + K_GAMETIME + " <> ").append(0).append(" ");

			
			c = getDatabase(false).rawQuery(sb.toString(), new String[0]);
			if(c.moveToNext()) {
				return c.getLong(0);
			}
		} finally {
			if(c != null) {
				c.close();
			}
		}

		return -1;
	}
	
	/**
	 * Same total as sumDurations, restricted to won games.
	 */
	public final long sumWinDurations(final int type, final long startTime, final Boolean winnable) {
		if(!isDatabaseReady(dbHelper, false)) {
			return 0;
		}
		
		Cursor c = null;
		try {
			final StringBuilder sb = new StringBuilder(300);
			sb.append("SELECT SUM(").append(K_GAMEDURATION).append(") FROM ").append(GAME_TABLE).append(" where ");
			appendFilters(type, startTime, winnable, sb);
			sb.append(" " + K_WON + " = 1");
			
			c = getDatabase(false).rawQuery(sb.toString(), new String[0]);
			if(c.moveToNext()) {
				return c.getLong(0);
			}
		} finally {
			if(c != null) {
				c.close();
			}
		}

		return -1;
	}
		
	/**
	 * Adds up the undo counts of the won games that match the filters.
	 */
	public final long sumUndosOfWins(final int type, final long startTime, final Boolean winnable) {
		if(!isDatabaseReady(dbHelper, false)) {
			return 0;
		}
		
		Cursor c = null;
		try {
			final StringBuilder sb = new StringBuilder(300);
			sb.append("SELECT SUM(").append(K_NUM_UNDOS).append(") FROM ").append(GAME_TABLE).append(" where ");
			appendFilters(type, startTime, winnable, sb);
			sb.append(" " + K_WON + " = 1");
			
			c = getDatabase(false).rawQuery(sb.toString(), new String[0]);
			if(c.moveToNext()) {
				return c.getLong(0);
			}
		} finally {
			if(c != null) {
				c.close();
			}
		}

		return -1;
	}
	
	/**
	 * Passes -1 as the start time, so scores from any date are returned.
	 */
	public final long[][] getTopScores(final int type, final int limit) {
		return queryTopScores(type, -1, limit);
	}
	
	
	/**
	 * Returns up to limit rows ordered by score, highest first, and only games scoring above 0;
	 * the winnable flag is never filtered here. On an unready database it returns an empty array.
	 */
	public final long[][] queryTopScores(final int type, final long startTime, final int limit) {
		if(!isDatabaseReady(dbHelper, false)) {
			return new long[0][0];
		}
		
		long[][] results = null;
		Cursor c = null;
		try {
			final StringBuilder sb = new StringBuilder(200);
			sb.append("SELECT ").append(K_SCORE).append(", ").append(K_GAMETIME).append(", ").append(K_GAMEDURATION).append(", ");
			// Column 3 of each result row is the best sequence for TriPeaks types and the move
			// count for all others.
			if (SolitaireGameRules.isTriPeaks(type)) {
				sb.append(K_BEST_SEQUENCE);
			}
			else {
				sb.append(K_NUMMOVES);
			}
			sb.append(", ").append(K_WON).append(", ").append(K_GAMETYPE).append(", ").append(K_BEST_SEQUENCE).append(" FROM ").append(GAME_TABLE).append(" where ");
			appendFilters(type, startTime, null, sb);
			sb.append(" " + K_SCORE + " > ").append(0).append(" ")
			.append("ORDER BY ").append(K_SCORE).append(" DESC LIMIT ").append(limit);			
			c = getDatabase(false).rawQuery(sb.toString(), null);
			// Sized from the cursor's row count, so the array holds exactly the rows read.
			results = new long[c.getCount()][6];
			int i = 0;
			while(c.moveToNext()) {
				/* score, gameTime, duration, moves or best sequence, won, type */
				results[i][0] = c.getLong(0);
				results[i][1] = c.getLong(1);
				results[i][2] = c.getLong(2);
				results[i][3] = c.getLong(3);
				results[i][4] = c.getLong(4);
				results[i][5] = c.getLong(5);
				++i;
			}
		} finally {
			if(c != null) {
				c.close();
			}
		}
		
		return results;
	}
	
	/**
	 * Gives the five won games with the fewest moves as rows of moves, gameTime and type; the
	 * winnable flag is not filtered.
	 */
	public final long[][] getFewestMoves(final int type, final long startTime) {
		if(!isDatabaseReady(dbHelper, false)) {
			return new long[0][0];
		}
		
		long[][] results = null;
		Cursor c = null;
		try {
			final StringBuilder sb = new StringBuilder(200);
			sb.append("SELECT ").append(K_NUMMOVES).append(", ").append(K_GAMETIME).append(", ").append(K_GAMETYPE).append(" FROM ").append(GAME_TABLE).append(" where ");
			appendFilters(type, startTime, null, sb);
			sb.append(" " + K_WON + " == 1 ")
			.append("ORDER BY ").append(K_NUMMOVES).append(" ASC LIMIT 5");
			c = getDatabase(false).rawQuery(sb.toString(), null);
			results = new long[c.getCount()][3];
			int i = 0;
			while(c.moveToNext()) {
				/* moves, gameTime, type */
				results[i][0] = c.getLong(0);
				results[i][1] = c.getLong(1);
				results[i][2] = c.getLong(2);
				++i;
			}
		} finally {
			if(c != null) {
				c.close();
			}
		}
		
		return results;
	}
	
	/**
	 * Gives up to five won games with the longest best sequence, highest first; games with no
	 * stored sequence are excluded.
	 */
	public final long[][] getBestSequences(final int type, final long startTime) {
		if(!isDatabaseReady(dbHelper, false)) {
			return new long[0][0];
		}
		
		long[][] results = null;
		Cursor c = null;
		try {
			final StringBuilder sb = new StringBuilder(200);
			sb.append("SELECT ").append(K_BEST_SEQUENCE).append(", ").append(K_GAMETIME).append(", ").append(K_GAMETYPE).append(" FROM ").append(GAME_TABLE).append(" where ");
			appendFilters(type, startTime, null, sb);
			sb.append(" " + K_WON + " == 1 AND " + K_BEST_SEQUENCE + " IS NOT NULL ")
			.append("ORDER BY ").append(K_BEST_SEQUENCE).append(" DESC LIMIT 5");
			c = getDatabase(false).rawQuery(sb.toString(), null);
			results = new long[c.getCount()][3];
			int i = 0;
			while(c.moveToNext()) {
				/* best sequence, gameTime, type */
				results[i][0] = c.getLong(0);
				results[i][1] = c.getLong(1);
				results[i][2] = c.getLong(2);
				++i;
			}
		} finally {
			if(c != null) {
				c.close();
			}
		}
		
		return results;
	}
	
	/**
	 * Gives up to five won games with the shortest duration, shortest first, as rows of duration,
	 * gameTime and type.
	 */
	public final long[][] getShortestDurations(final int type, final long startTime) {
		if(!isDatabaseReady(dbHelper, false)) {
			return new long[0][0];
		}
		
		long[][] results = null;
		Cursor c = null;
		try {
			final StringBuilder sb = new StringBuilder(200);
			sb.append("SELECT ").append(K_GAMEDURATION).append(", ").append(K_GAMETIME).append(", ").append(K_GAMETYPE).append(" FROM ").append(GAME_TABLE).append(" where ");
			appendFilters(type, startTime, null, sb);
			sb.append(" " + K_WON + " == 1 ")
			.append("ORDER BY ").append(K_GAMEDURATION).append(" ASC LIMIT 5");
			c = getDatabase(false).rawQuery(sb.toString(), null);
			results = new long[c.getCount()][3];
			int i = 0;
			while(c.moveToNext()) {
				/* duration, gameTime, type */
				results[i][0] = c.getLong(0);
				results[i][1] = c.getLong(1);
				results[i][2] = c.getLong(2);
				++i;
			}
		} finally {
			if(c != null) {
				c.close();
			}
		}
		
		return results;
	}
	
	/**
	 * Returns the largest best_streak over the matching streak rows, so with type -1 and a null
	 * flag it is the best run across all of them.
	 */
	public final int getBestStreak(final int type, final Boolean winnable) {
		if(!isDatabaseReady(dbHelper, false)) {
			return 0;
		}
		
		Cursor cursor = null;
		try {
			final StringBuilder sb = new StringBuilder(200);
			// max over no rows yields SQL NULL, and the single result row is still read.
			sb.append("SELECT max(").append(K_BEST_STREAK).append(") FROM ").append(GAME_STREAK_TABLE);
			if(type != -1 || winnable != null) {
				sb.append(" where ");
				if(type != -1) {
					sb.append(K_GAMETYPE).append(" = ").append(type);
					if(winnable != null) {
						sb.append(" AND ");
					}
				}
				if (winnable != null) {
					if (!winnable) {
						sb.append(" (" + K_WINNABLE + " = 0 OR " + K_WINNABLE + " IS NULL)");
					}
					else {
						sb.append(" " + K_WINNABLE + " = 1 ");
					}
				}
			}
			cursor = getDatabase(false).rawQuery(sb.toString(), null);
			if(cursor.moveToNext()) {
				return cursor.getInt(0);
			}

		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return 0;
	}
	
	/**
	 * Returns the length of the longest losing run as a positive number; worst_streak is stored
	 * negative, so min picks the longest run. For example, rows of -2 and -5 give 5.
	 */
	public final int getWorstStreak(final int type, final Boolean winnable) {
		if(!isDatabaseReady(dbHelper, false)) {
			return 0;
		}
		
		Cursor cursor = null;
		try {
			final StringBuilder sb = new StringBuilder(200);
			sb.append("SELECT min(").append(K_WORST_STREAK).append(") FROM ").append(GAME_STREAK_TABLE);
			if(type != -1 || winnable != null) {
				sb.append(" where ");
				if(type != -1) {
					sb.append(K_GAMETYPE).append(" = ").append(type);
					if(winnable != null) {
						sb.append(" AND ");
					}
				}
				if (winnable != null) {
					if (!winnable) {
						sb.append(" (" + K_WINNABLE + " = 0 OR " + K_WINNABLE + " IS NULL)");
					}
					else {
						sb.append(" " + K_WINNABLE + " = 1 ");
					}
				}
			}
			cursor = getDatabase(false).rawQuery(sb.toString(), null);
			if(cursor.moveToNext()) {
				// The abs turns the stored negative value into a length; insertGame negates it
				// again before comparing.
				return Math.abs(cursor.getInt(0));
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}

		return 0;
	}
	
	/**
	 * Closes the adapter and its helper on a background thread; it holds a strong reference to the
	 * adapter for the life of the task.
	 */
	public static final class CloseDbTask extends AsyncTask<Object, Integer, Object> {
		
		private GameStats stats;
		
		public CloseDbTask(GameStats statsAdapter) {
			this.stats = statsAdapter;
		}
		
		
		
		@Override
		protected Object doInBackground(Object... params) {
			return closeDb();
		}



		/**
		 * A failure while closing is logged and also passed to AppUtils.logException rather than
		 * rethrown.
		 */
		private Void closeDb() {
			if(stats != null) {
				try {
					stats.closeWithHelper();
				} catch (Exception e) {
					Log.e("AsyncBel", "Cannot close dbhelper", e);
					AppUtils.logException(new Exception("[SILENT] Cannot close DBHelper", e));
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {}
		
	}

}

/*
 * Stores solitaire save data in a local SQLite database opened through an Android
 * SQLiteOpenHelper. One table holds a single row with the fixed id 2014, which carries the current
 * game blob and an optional restore-point blob. A second table holds battle rounds keyed by battle
 * game id, round id and data string, each with a game type and a finished flag. Callers must call
 * open() before use; each save, load, check and delete method returns early (null, false, -999 or
 * nothing) when no database is open. All access is serialized on one static lock, and errors are
 * logged rather than thrown.
 */
package com.valtavik.solitaire.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public final class SolitaireSaveStore {

	/**
	 * This table is created on demand by ensureSavedGameRow, not by DatabaseHelper.onCreate. IF
	 * NOT EXISTS turns the repeated execSQL into a no-op once the table exists.
	 */
	private static final String CREATE_SAVED_GAME_SQL = new StringBuilder(300).append("CREATE TABLE IF NOT EXISTS sol_saved_game (")
																.append("id INTEGER PRIMARY KEY,")
																.append("saved_game BLOB, restore_point BLOB )")
																.toString();

	/**
	 * No column is unique, so one row per (battle_game_id, battle_round_id, data) is kept only
	 * because saveBattleContext updates matching rows and inserts when none matched.
	 */
	private static final String CREATE_BATTLE_GAME_SQL = new StringBuilder(300).append("CREATE TABLE IF NOT EXISTS sol_battle__saved_game (")
																.append("id INTEGER PRIMARY KEY,")
																.append("battle_game_id VARCHAR(255), ")
																.append("battle_round_id  VARCHAR(255), ")
																.append("data  VARCHAR(255), ")
																.append("finished  INTEGER(1), ")
																.append("saved_game BLOB, ")
																.append("gametype INTEGER)")
																.toString();

    private final Context context;
    /**
     * Built lazily by open() and set back to null by close(), so a later open() builds a fresh
     * helper.
     */
    private DatabaseHelper helper;
    private SQLiteDatabase writableDb;
    /**
     * Used by getDatabase only while writableDb is null, and closed alongside it in close().
     */
    private SQLiteDatabase secondaryDb;

    /**
     * Static, so every instance shares this one monitor. Java monitors are re-entrant, which lets
     * the recursive calls and hasSavedGameRow lock again while the lock is already held.
     */
    protected static Object lock = new Object();

    public SolitaireSaveStore(Context context) {
        this.context = context;
    }

    /**
     * True before open(), after close(), or when the open handle has since been closed.
     */
    public boolean isDatabaseClosed() {
		return helper == null || getDatabase() == null || getDatabase().isOpen() == false;
    }

    /**
     * Idempotent, and reopens a handle that was closed. If getWritableDatabase throws, the error
     * is logged and this is returned anyway, so callers should check isDatabaseClosed().
     */
    public SolitaireSaveStore open() {
        synchronized(lock) {
            if (helper == null)
                helper = new DatabaseHelper(context);

            if (writableDb == null || writableDb.isOpen() == false) {
                try {
                    writableDb = helper.getWritableDatabase();
                }
                catch (Exception e) {
                	Log.e("SolitaireDBSave", "Cannot open writable database", e);
                }
            }

            return this;
        }
    }
    
    /**
     * Prefers the writable handle.
     */
    private SQLiteDatabase getDatabase() {
    	return writableDb != null ? writableDb : secondaryDb;
    }

    /**
     * Fields are nulled after closing so isOpen() reports false and open() can rebuild everything.
     */
    public void close() {
        synchronized(lock) {
            if (helper != null) {
                if (writableDb != null && writableDb.isOpen()) {
                    writableDb.close();
                    writableDb = null;
                }
                if (secondaryDb != null && secondaryDb.isOpen()) {
                    secondaryDb.close();
                    secondaryDb = null;
                }

                helper.close();
                helper = null;
            }
        }
    }

    private boolean isOpen() {
        return getDatabase() != null && getDatabase().isOpen(); 
    }

    /**
     * Row 2014 is written with update(), which silently changes zero rows if the row is absent.
     * That is why ensureSavedGameRow must run first.
     */
    public void saveGameContext(byte[] saveBlob, boolean saveAsRestorePoint) {
        synchronized(lock) {
            if (isOpen()) {
                ensureSavedGameRow();
                try {
                    getDatabase().beginTransaction();

                    ContentValues vals = new ContentValues();

                    vals.put("saved_game", saveBlob);
                    if (saveAsRestorePoint)
                        vals.put("restore_point", saveBlob);

                    // The restore_point column is untouched unless the flag is set, so an earlier
                    // restore point survives plain saves.
                    getDatabase().update("sol_saved_game", vals, "id = 2014", null);

                    getDatabase().setTransactionSuccessful();
                }
                catch(Exception e) {
                	Log.e("SolitaireDBSave", "Cannot save game in db : ", e);
                }
                finally {
                	// Without setTransactionSuccessful, endTransaction rolls back, so a failed
                	// update leaves both slots as they were.
                	getDatabase().endTransaction();
                }
            }
            else
                Log.w("DB", "Did not save game in db");
        }
    }

    /**
     * Reading the current slot falls back to the restore point. For example, if saved_game is NULL
     * and restore_point holds a blob, loadGameData(false) returns that blob. The recursion passes
     * true, so it goes at most one level deep.
     */
    public byte[] loadGameData(boolean restorePoint) {
        synchronized(lock) {
        	if (isOpen() == false)
        		return null;

            byte[] result = null;

            ensureSavedGameRow();
            Cursor cu = null;
            String fieldName = restorePoint ? "restore_point" : "saved_game";
            try {
            	cu = getDatabase().query("sol_saved_game", new String[]{fieldName}, "id = 2014", null, null, null, null);
            	
            	// If no row 2014 exists, result stays null.
            	if (cu.moveToNext()) {
            		if (restorePoint == false && cu.isNull(0)) {
            			if (cu != null && cu.isClosed() == false)
            				cu.close();
            			return loadGameData(true);
            		}
            	
                    result = cu.getBlob(0);
                }
            }
            catch (Exception e) {
            	Log.e("SolitaireDBSave", "Cannot read game in db : ", e);
            }
            finally {
            	if (cu != null)
            		cu.close();
            }
        	return result;
        }
    }

    /**
     * Ensure that there is a saved game row in the DB.
     * Has to be called while holding the lock.
     */
    private void ensureSavedGameRow() {
    	// Runs under the caller's lock. It creates the table if needed and inserts a row holding
    	// only id 2014, so both slots start NULL.
    	try {
    		getDatabase().execSQL(CREATE_SAVED_GAME_SQL);

    		ContentValues vals = new ContentValues();
    		vals.put("id", 2014);

    		if (hasSavedGameRow() == false)
    			getDatabase().insert("sol_saved_game", null, vals);
        } catch(Exception e) {
            // failures while preparing the row are ignored
        }
    }

    private boolean hasSavedGameRow() {
        synchronized (lock) {
            if (isOpen() == false)
                return false;
            Cursor cu = null;
            try {
                cu = getDatabase().query("sol_saved_game", new String[]{"saved_game"}, "id = 2014", null, null, null, null);
                // Counts the rows with id 2014; any count above zero means the row is present.
                int applicationNamesCount = cu.getCount();
                return applicationNamesCount != 0;
            }
            catch (Exception e) {
                Log.e("SolitaireDBSave", "Cannot read game in db : " +  e.getMessage());
                return false;
            }
            finally {
            	if (cu != null)
            		cu.close();
            }
        }
    }

    /**
     * Same fallback as loadGameData: a missing current game still counts as saved if a restore point
     * exists.
     */
    public boolean hasSavedGame(boolean restorePoint) {
        synchronized(lock) {
            if (isOpen() == false)
                return false;

            boolean hasSavedGame = false;
            Cursor cu = null;
            try {
                String fieldName = restorePoint ? "restore_point" : "saved_game";
                // Unlike loadGameData, this does not call ensureSavedGameRow. If the table does
                // not exist yet, the query throws, the error is logged and false is returned.
                cu = getDatabase().query("sol_saved_game", new String[]{fieldName}, "id = 2014", null, null, null, null);

                if (cu.moveToNext()) {
                	// A NULL current slot with a filled restore slot still yields true, via one
                	// nested call with restorePoint set to true.
                	if (cu.isNull(0) == false)
						hasSavedGame = true;
                	else if (restorePoint == false && hasSavedGame(true))
                		hasSavedGame = true;
                }
            }
            catch (Exception e) {
            	Log.e("SolitaireDBSave", "Cannot read game in db : " +  e.getMessage());
            }
            finally {
            	if (cu != null)
            		cu.close();
            }

            return hasSavedGame;
        }
    }

    /**
     * The restore point is always cleared. The current game is cleared only when restorePoint is
     * false, so deleteGameData(true) keeps it.
     */
    public void deleteGameData(boolean restorePoint) {
        synchronized(lock) {
            if (isOpen() == false)
                return;

            try {
                getDatabase().beginTransaction();

                ContentValues vals = new ContentValues();
				if (restorePoint == false)
					vals.putNull("saved_game");

                vals.putNull("restore_point");

                // Columns are set to NULL rather than the row being deleted, so later saves can
                // still update row 2014.
                getDatabase().update("sol_saved_game", vals, "id = 2014", null);

                getDatabase().setTransactionSuccessful();
            }
            catch(Exception e) {
            	Log.e("SolitaireDBSave", "Cannot save game in db : ", e);
            }
            finally {
            	getDatabase().endTransaction();
            }
        }
    }

    /**
     * Performs an upsert keyed on the three ids. It updates every matching row, and inserts a new
     * one only when none matched.
     */
    public void saveBattleContext(byte[] saveBlob, String battleGameId, String battleRoundId, String data, int type, boolean finished) {
        synchronized(lock) {
            if (isOpen()) {
                ensureSavedGameRow();
                try {
                    getDatabase().beginTransaction();

                    ContentValues vals = new ContentValues();

                    vals.put("saved_game", saveBlob);
                    vals.put("battle_game_id", battleGameId);
                    vals.put("battle_round_id", battleRoundId);
                    vals.put("data", data);
                    vals.put("gametype", type);
                    // finished is stored as 1 or 0. checkBattleContext treats only 1 as finished.
                    vals.put("finished", finished ? 1 : 0);

                    vals.put("gametype", type);

                    int count = getDatabase().update("sol_battle__saved_game", vals, " data = ? AND battle_game_id = ? AND battle_round_id = ?",
                    		new String[]{String.valueOf(data), String.valueOf(battleGameId), String.valueOf(battleRoundId)});
                    // The insert happens inside the same transaction as the update, so both commit
                    // or roll back together.
                    if (count == 0) {
                    	Log.w("DB", ">>> no existing, shoud create");
                    	getDatabase().insert("sol_battle__saved_game", null, vals);
                    }

                    getDatabase().setTransactionSuccessful();
                }
                catch(Exception e) {
                	Log.e("SolitaireDBSave", "Cannot save game in db : ", e);
                }
                finally {
                	getDatabase().endTransaction();
                }
            }
            else
                Log.w("DB", "Did not save game in db");
        }
    }

    public byte[] loadBattleContext(String battleGameId, String battleRoundId, String data) {
    	synchronized(lock) {
    		if (isOpen() == false)
    			return null;
            Cursor cursor = null;

            byte[] result = null;
            try {
                cursor = getDatabase().query("sol_battle__saved_game", new String[]{"saved_game"}, "battle_game_id = ? AND data = ? AND battle_round_id = ?",
                		new String[]{String.valueOf(battleGameId), String.valueOf(data), String.valueOf(battleRoundId)}, null, null, null);
                // Only the first matching row is read. If none match, null is returned.
                if (cursor.moveToNext()) {
                    result = cursor.getBlob(0);
                    // The cursor is closed here and set to null so the finally block does not
                    // close it again.
                    cursor.close();
                    cursor = null;
                    return result;
                }
            }
            catch(Exception e) {
            	Log.e("SolitaireDBSave", "Cannot read battle game in db : ", e);
            }
            finally {
                if (cursor != null)
                	cursor.close();
            }

            return result;
    	}
    }

    /**
     * Removes only the rows for one round, matched on all three keys.
     */
    public void deleteBattleContext(String battleGameId, String battleRoundId, String data) {
        synchronized(lock) {
            if (isOpen() == false)
                return;
            try {
                getDatabase().beginTransaction();

                getDatabase().delete("sol_battle__saved_game", "battle_game_id = ? AND data = ? AND battle_round_id = ?",
                		new String[]{String.valueOf(battleGameId), String.valueOf(data), String.valueOf(battleRoundId)});

                getDatabase().setTransactionSuccessful();
            }
            catch(Exception e) {
            	Log.e("SolitaireDBSave", "Cannot save game in db : ", e);
            }
            finally {
            	getDatabase().endTransaction();
            }
        }
    }

    /**
     * Removes every round stored under the battle game id, whatever its round id or data.
     */
    public void deleteFullBattleContext(String battleGameId) {
        synchronized(lock) {
            if (isOpen() == false)
                return;

            try {
                getDatabase().beginTransaction();

                getDatabase().delete("sol_battle__saved_game", "battle_game_id = ?", new String[]{String.valueOf(battleGameId)});

                getDatabase().setTransactionSuccessful();
            }
            catch(Exception e) {
            	Log.e("SolitaireDBSave", "Cannot save game in db : ", e);
            }
            finally {
            	getDatabase().endTransaction();
            }
        }
    }

    /**
     * Returns the stored game type, 100 if the round is finished, or -999 if nothing could be read.
     */
    public int checkBattleContext(String battleGameId, String battleRoundId, String data) {
        synchronized(lock) {
            if (isOpen() == false)
                return -999;

            int result = -999;
            Cursor cursor = null;
            try {
                cursor = getDatabase().query("sol_battle__saved_game", new String[]{"gametype", "finished"}, "battle_game_id = ? AND data = ? AND battle_round_id = ?",
                		new String[]{String.valueOf(battleGameId), String.valueOf(data), String.valueOf(battleRoundId)}, null, null, null);
                if (cursor.moveToNext()) {
                	// Finished takes precedence over type. For example, a row with finished 1 and
                	// gametype 3 returns 100, while finished 0 and gametype 3 returns 3.
                	if (cursor.getInt(1) == 1)
                		return 100;
                    return cursor.getInt(0);
                }
            }
            catch(Exception e) {
            	Log.e("SolitaireDBSave", "Cannot read game in db : " + e.getMessage());
            }
            finally {
                if (cursor != null)
                	cursor.close();
            }

            return result;
        }
    }

    private static final class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // Opens the file "SolitaireSaves" at schema version 5. The helper calls onCreate for a
            // new file, or onUpgrade when the stored version is lower.
            super(context, "SolitaireSaves", null, 5);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        	Log.i(getClass().getName(), "Creating DATABASE");
            db.setVersion(5);
            // Only the battle table is created here. The saved-game table comes from
            // ensureSavedGameRow.
            db.execSQL(CREATE_BATTLE_GAME_SQL);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	System.err.println("Old : " + oldVersion + " newversion : " + newVersion);
            // Stores older than version 3 get the full current battle table, with failures logged.
            // Versions 3 and 4 get only the data and finished columns added. For example,
            // upgrading from 4 runs both ALTER statements, and exceptions from them propagate to
            // the helper.
            if (oldVersion < 3) {
                try {
                	db.execSQL(CREATE_BATTLE_GAME_SQL);
                } catch (Exception e) {
                	Log.e("SolitaireDBSave", "Cannot upgrade DB from V2 : " + e.getMessage());
                }
            } else if (oldVersion < 5) {
            	db.execSQL("ALTER TABLE sol_battle__saved_game ADD data VARCHAR(255);");
                db.execSQL("ALTER TABLE sol_battle__saved_game ADD finished INTEGER(1);");
            }
        }
    }
}

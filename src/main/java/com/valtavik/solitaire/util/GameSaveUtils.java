/*
 * Loads, deletes and checks the saved game, choosing between the database and private files by the
 * "ShouldSaveDB" preference, which defaults to true. Each step that opens the database helper
 * closes it in a finally block, so the helper is released even when the call throws. Failures are
 * logged and turned into null or -1 rather than thrown to the caller. A seed source backed by
 * PRNGFixes is also provided.
 */
package com.valtavik.solitaire.util;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.valtavik.library.common.PRNGFixes;
import com.valtavik.solitaire.AbstractSolitaireActivity;
import com.valtavik.solitaire.SolitaireActivity;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.ctrl.SolitaireGameCtrl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ObjectInputStream;

public final class GameSaveUtils {
	/**
	 * Returns null when nothing is stored, when the stored object is not a SolitaireGameCtrl, or
	 * on any failure; a return from inside the try still runs the close and timing blocks.
	 */
	public static SolitaireGameCtrl loadGame(final AbstractSolitaireActivity activity, final boolean loadToShow) {
		final long startTime = System.currentTimeMillis();

		final boolean shouldLoadFromDB = activity.getBooleanPref("ShouldSaveDB", true);
		try {
			try {
				if (shouldLoadFromDB) {
					// get game from database
					final byte[] rawGame = activity.getDbHelper().loadGameData(false);
					if (rawGame != null) {
						final ByteArrayInputStream bais = new ByteArrayInputStream(rawGame);
						final ObjectInputStream ois = new ObjectInputStream(bais);
						try {
							final Object obj = ois.readObject();
							if (obj instanceof SolitaireGameCtrl) {
								return (SolitaireGameCtrl) obj;
							}
						} catch (final Exception e) {
							Log.e("PresUtils", "Cannot get serialized context", e);
							// Only a deserialization failure shows the toast, and only when the
							// load is meant for display.
							if (loadToShow) {
								final Toast t = Toast.makeText(activity, R.string.cannotLoadGame, Toast.LENGTH_LONG);
								t.setGravity(Gravity.CENTER, 0, 0);
								t.show();
							}
						} finally {
							try {
								ois.close();
							} finally {
								bais.reset();
								bais.close();
							}
						}
					}
				} else {
					try {
						// Read game context
						return SolitaireIoUtils.loadGame(activity.getApplicationContext());
					} catch (final Exception e) {
						Log.e("PresUtils", "Could not load game context", e);
					}
				}
			} finally {
				// A failure while closing the DB helper is handled like a load failure
				if (shouldLoadFromDB) {
					activity.closeDbHelper();
				}
			}
		} catch (final Exception e) {
			Log.e("PresUtils", "Could not load game context", e);
		} finally {
			Log.i("PresUtils", "LOADING GAME CONTEXT (" + (shouldLoadFromDB ? "DB" : "FILE") + ") took... " + (System.currentTimeMillis() - startTime) + "ms");
		}
		return null;
	}

	/**
	 * With savedOnly the entry flagged true is removed as well; the entry flagged false is removed
	 * in every database call.
	 */
	public static void deleteSavedGame(final SolitaireActivity activity, final boolean savedOnly) {
		Log.i("PresUtils", "DELETE SAVED GAME...  ");
		try {
			final boolean shouldSaveDB = activity.getBooleanPref("ShouldSaveDB", true);
			if (shouldSaveDB) {
				// clean db
				if (savedOnly) {
					try {
						activity.getDbHelper().deleteGameData(true);
					} finally {
						// Closing after each delete means the next getDbHelper call works on a
						// fresh helper.
						activity.closeDbHelper();
					}
				}
				try {
					activity.getDbHelper().deleteGameData(false);
				} finally {
					activity.closeDbHelper();
				}
			} else {
				final Context appContext = activity.getApplicationContext();
				final File f = appContext.getFileStreamPath("solGameRestore.sav");
				if (f.exists()) {
					f.delete();
				}
				final File fbasic = appContext.getFileStreamPath("solGame.sav");
				if (fbasic.exists()) {
					fbasic.delete();
				}
				final Context appContext2 = activity.getApplicationContext();
				try {
					appContext2.getFileStreamPath("solGame.sav").delete();
				} catch (final Exception e) {
					Log.e("SolIOUtils", "Cannot read saved game context", e);
				}
			}
			// Reached only when no exception was thrown above, so a failed delete leaves the
			// timestamp untouched.
			activity.putLongPref("LastSavedCtrlTS", -1L);
		} catch (final Exception e) {
			Log.e("PresUtils", "Could not delete game context", e);
		}
	}

	// Returns 1 when a saved game exists, -1 otherwise
	public static int getSavedGameStatus(final SolitaireActivity activity) {
		try {
			final boolean shouldSaveDB = activity.getBooleanPref("ShouldSaveDB", true);
			if (shouldSaveDB) {
				try {
					return activity.getDbHelper().hasSavedGame(false) ? 1 : -1;
				} finally {
					activity.closeDbHelper();
				}
			} else {
				final Context appContext = activity.getApplicationContext();
				// Either the main or the restore file counts as a saved game.
				if (appContext.getFileStreamPath("solGame.sav").exists()) {
					return 1;
				} else if (appContext.getFileStreamPath("solGameRestore.sav").exists()) {
					return 1;
				} else {
					return -1;
				}
			}
		} catch (final Exception e) {
			Log.e("PresUtils", "Could not check saved game context", e);
		}

		return -1;
	}

	/**
	 * Supplies seed bytes by delegating to PRNGFixes.generateSeed.
	 */
	public static final class PrngSeedSource implements SeedSource {
		@Override
		public final byte[] getSeedBytes() {
			return PRNGFixes.generateSeed();
		}
	}

}

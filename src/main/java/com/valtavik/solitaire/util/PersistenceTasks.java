package com.valtavik.solitaire.util;

import android.os.AsyncTask;
import android.util.Log;

import com.valtavik.solitaire.AbstractSolitaireActivity;
import com.valtavik.solitaire.SolitaireActivity;
import com.valtavik.solitaire.battlemode.SolitaireBattleActivity;
import com.valtavik.solitaire.ctrl.SolitaireGameCtrl;
import com.valtavik.solitaire.model.SolitaireSavedContext;
import com.valtavik.solitaire.view.IngameController;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;

/**
 * Bundles several tasks related to io operations
 */
public final class PersistenceTasks
{

	/**
	 * Save game context in bg
	 * 
	 */
	public static final class SaveGameContextTask extends AsyncTask<Object, Void, Void>
	{
		private boolean	enabled		= true;

		private boolean	pending		= true;

		private boolean	restore = false;

		protected final Void doInBackground(Object... params)
		{
			// params[0] must be a SolitaireActivity and params[1] a SolitaireGameCtrl. These casts
			// and the preference read are outside the try, so a bad argument fails the task
			// instead of only being logged.
			SolitaireGameCtrl ctrl = (SolitaireGameCtrl) params[1];
			SolitaireActivity activity = (SolitaireActivity) params[0];

			// The restore flag is read once, so the whole run uses one mode.
			boolean restoreGame = restore;
			long start = System.currentTimeMillis();
			boolean useDB = activity.getBooleanPref("ShouldSaveDB", true);

			try
			{
				if (ctrl != null)
				{
					try
					{
						// skip saving when this state was already stored
						boolean alreadySaved = false;
						if (!restoreGame)
						{
							long savedTs = activity.getLongPref("LastSavedCtrlTS");
							// The save is skipped only when the stored marker equals the
							// controller's timestamp and is positive, so a timestamp of 0 or below
							// is always written.
							if (savedTs == ctrl.getStateTimestamp() && savedTs > 0L)
							{
								Log.i("PresUtils", ">>>!!!!NO NEED TO SAVE ALREADY SAVED TS : " + savedTs);
								alreadySaved = true;
							}
						}
						if (!alreadySaved)
						{
							if (!useDB)
							{
								if (restoreGame)
								{
									SolitaireIoUtils.saveGame(activity.getApplicationContext(), ctrl, "solGameRestore.sav",
											!restoreGame);
								}
								else
								{
									if (ctrl != null)
									{
										SolitaireIoUtils.saveGame(activity.getApplicationContext(), ctrl, "solGame.sav",
												!restoreGame);
									}
								}
							}
							else
							{
								// The lock on ctrl is held while it is serialized, so code that
								// also locks ctrl cannot change it partway through the write.
								synchronized (ctrl)
								{
									ByteArrayOutputStream baos = new ByteArrayOutputStream();
									ObjectOutputStream oos = new ObjectOutputStream(baos);
									try
									{
										oos.writeObject(ctrl);
										oos.flush();
										activity.getDbHelper().saveGameContext(baos.toByteArray(), restoreGame);
									}
									finally
									{
										try
										{
											oos.close();
										}
										finally
										{
											baos.reset();
											baos.close();
										}
										// This runs in the finally block, so the DB is closed even
										// when the write or the stream close throws.
										activity.closeDb();

									}
								}
							}
							// A file save in restore mode leaves the marker alone, so a later
							// normal save of the same state still goes to the normal file. With
							// the DB, both modes update it.
							if (!restoreGame || useDB)
							{
								try
								{
									// The marker is set only after the write succeeds. If
									// serialization or the DB call throws, the old marker stays
									// and the next run writes the state again.
									activity.putLongPref("LastSavedCtrlTS", ctrl.getStateTimestamp());
								}
								catch (Exception e)
								{
									Log.e("PresUtils", "Cannot set save timestamp", e);
								}
							}
						}
					}
					catch (Exception e)
					{
						Log.e("PresUtils", "Could not save game context", e);
					}
				}
			}
			finally
			{
				// The duration is logged on every path, including when ctrl is null and nothing is
				// saved.
				Log.i("PresUtils", ">> SAVING GAME CONTEXT (" + ((useDB) ? "DB" : "FILE") + ") took... " + (System.currentTimeMillis() - start) + "ms");
			}
			return null;
		}
	}

	/**
	 * Force finishes the previous game in bg
	 * 
	 */
	public static final class ForceFinishTask extends AsyncTask<Object, Void, Void>
	{
		private int	mode;

		/**
		 * A mode of 1 finishes the game without recording it in statistics.
		 */
		public ForceFinishTask(int mode)
		{
			super();
			this.mode = mode;
		}

		protected final Void doInBackground(Object... params)
		{
			try
			{
				AbstractSolitaireActivity activity = (AbstractSolitaireActivity) params[0];
				SolitaireGameCtrl ctrl = (SolitaireGameCtrl) params[1];
				// Only a game that is not over and has elapsed time above zero is finished.
				// Anything else returns without changes.
				if (!ctrl.isGameOver() && ctrl.getGame().getElapsedTime() > 0L)
				{
					if (activity.getOnlineAccount(false) != null)
					{
						// The game is submitted online before finishGame, and only when an account
						// exists.
						activity.getOnlineScoreManager().submitGame(ctrl.getGame());
					}
					ctrl.finishGame();
					// Mode 1 skips recording the game in statistics, but statistics are still
					// updated.
					if (mode != 1)
					{
						activity.getStatisticsManager().recordGame(ctrl.getGame());
					}
					activity.updateStatistics();
					String flavour = ctrl.getGame().getVariant();
					String trackName = "_" + IngameController.getVariantName(flavour);
					ctrl.getGame().reset();
					Log.i("AsyncUtils", ">>> Finishing previous game in DB");
				}
			}
			catch (Exception e)
			{
				// Only the message is logged, so the stack trace is lost.
				Log.e("AsyncUtils", "Cannot force finish previous game : " + e.getMessage());
			}
			return null;
		}
	}

	/**
	 * Autosave context
	 * 
	 */
	public static final class AutoSaveTask extends AsyncTask<Object, Void, Void>
	{

		private WeakReference<SolitaireActivity>	activityRef;

		/**
		 * @param activity
		 *            the parent activity
		 */
		public AutoSaveTask(SolitaireActivity activity)
		{
			activityRef = new WeakReference<SolitaireActivity>(activity);
		}

		/**
		 * {@inheritDoc}
		 * 
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected final Void doInBackground(Object... params)
		{
			// The activity is held weakly. If it has been collected, nothing is saved.
			SolitaireActivity activity = activityRef.get();
			if (activity != null)
			{
				GameSaveUtils.saveGameContext(activity, false);
			}
			return null;
		}

		/**
		 * {@inheritDoc}
		 * 
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected final void onPostExecute(Void result)
		{
			activityRef.get();
		}

	}

	/**
	 * Clear the temporary directory
	 * 
	 */
	public static final class ClearTempFolderTask extends AsyncTask<Object, Void, Void>
	{

		private WeakReference<SolitaireActivity>	activityRef;

		/**
		 * @param activity
		 *            the parent activity
		 */
		public ClearTempFolderTask(SolitaireActivity activity)
		{
			activityRef = new WeakReference<SolitaireActivity>(activity);
		}

		/**
		 * {@inheritDoc}
		 * 
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected final Void doInBackground(Object... params)
		{
			SolitaireActivity activity = activityRef.get();
			if (activity != null)
			{
				Log.i("SolIOUtils", ">>> Starting clear temp folder");
				int cleaned = SolitaireIoUtils.deleteExpiredFiles(SolitaireIoUtils.getTempPictureDir(activity), -1);
				Log.i("SolIOUtils", ">>> Deleted " + cleaned + " files");
			}
			return null;
		}

		/**
		 * {@inheritDoc}
		 * 
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected final void onPostExecute(Void result)
		{
		}

	}

	/**
	 * Serializes a battle context into the DB under the given game, round, data and slot.
	 * params[0] must be a SolitaireBattleActivity.
	 */
	public static final class SaveBattleContextTask extends AsyncTask<Object, Void, Void>
	{
		private String						gameId;

		private String						roundId;

		private SolitaireSavedContext		context;

		private int							slot;

		private String											data;

		/**
		 * Constructor
		 * 
		 * @param gameId
		 */
		public SaveBattleContextTask(SolitaireSavedContext context, String gameId, String roundId, String data, int slot)
		{
			super();
			this.gameId = gameId;
			this.roundId = roundId;
			this.slot = slot;
			this.context = context;
			this.data = data;
		}

		protected final Void doInBackground(Object... params)
		{
			SolitaireBattleActivity activity = (SolitaireBattleActivity) params[0];
			SolitaireSavedContext saveContext = context;
			String saveGameId = gameId;
			String saveRoundId = roundId;
			String saveData = data;
			int saveSlot = slot;
			long start = System.currentTimeMillis();
			try
			{
				if (saveContext != null)
				{
					// finished contexts get a timestamp distinct from the running one
					long ts = saveContext.time + (saveContext.finished ? 1 : 0);
					try
					{
						long savedTs = activity.getLongPref("LastBattleSavedCtrlTS");
						// Example: time 5000 gives ts 5000 while running and 5001 once finished,
						// so finishing writes again even though the time did not change.
						if (!(savedTs == ts && savedTs > 0L))
						{
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							ObjectOutputStream oos = new ObjectOutputStream(baos);
							try
							{
								oos.writeObject(saveContext);
								oos.flush();
								activity.getDbHelper().saveBattleContext(baos.toByteArray(), saveGameId, saveRoundId, saveData, saveSlot, saveContext.finished);
							}
							finally
							{
								try
								{
									oos.close();
								}
								finally
								{
									baos.reset();
									baos.close();
								}
								activity.closeDb();
							}

							try
							{
								activity.putLongPref("LastBattleSavedCtrlTS", ts);
							}
							catch (Exception e)
							{
								Log.e("SolBattleUtils", "Cannot set save timestamp", e);
							}

						}
						else
						{
							Log.i("SolBattleUtils", ">>>!!!!NO NEED TO SAVE ALREADY SAVED TS : " + String.valueOf(savedTs));
						}

					}
					catch (Exception e)
					{
						Log.e("SolBattleUtils", "Could not save  battle game context", e);
					}
				}
				else
				{
					Log.i("SolBattleUtils", ">> No CTrL or saved context");
				}
			}
			finally
			{
				Log.i("SolBattleUtils", ">> SAVING BATTLE GAME CONTEXT gameid:" + saveGameId + " roundid:" + saveRoundId + " data:" + saveData + " took... "
						+ (System.currentTimeMillis() - start) + "ms");
			}
			return null;
		}
	}

	/**
	 * Deletes one battle context from the DB and resets the battle save marker. params[0] must be
	 * a SolitaireBattleActivity.
	 */
	public static final class DeleteBattleContextTask extends AsyncTask<Object, Void, Void>
	{
		private String	gameId;

		private String	roundId;

		private String											data;

		public DeleteBattleContextTask(String gameId, String roundId, String data)
		{
			super();
			this.gameId = gameId;
			this.roundId = roundId;
			this.data = data;
		}

		protected final Void doInBackground(Object... params)
		{
			SolitaireBattleActivity activity = (SolitaireBattleActivity) params[0];
			String getGameId = gameId;
			String getRoundId = roundId;
			String getData = data;
			Log.i("SolBattleUtils", ">>> DELETE  BATTLE SAVED GAME...  ");
			try
			{
				try
				{
					activity.getDbHelper().deleteBattleContext(getGameId, getRoundId, getData);
				}
				finally
				{
					activity.closeDb();
				}
				// Resetting the marker to 1 makes the next battle save be written unless its ts is
				// exactly 1.
				activity.putLongPref("LastBattleSavedCtrlTS", 1L);
			}
			catch (Exception e)
			{
				Log.e("SolBattleUtils", "Could not delete game context", e);
			}
			return null;
		}
	}

	/**
	 * Deletes a full battle save by name and resets the battle save marker.
	 */
	public static final class DeleteBattleSaveTask extends AsyncTask<Object, Void, Void>
	{

		private String	fileName;

		public DeleteBattleSaveTask(String fileName)
		{
			super();
			this.fileName = fileName;
		}

		protected final Void doInBackground(Object... params)
		{
			SolitaireBattleActivity activity = (SolitaireBattleActivity) params[0];
			String getFileName = fileName;
			Log.i("SolBattleUtils", ">>> DELETE  BATTLE SAVED GAME...  ");
			try
			{
				try
				{
					activity.getDbHelper().deleteFullBattleContext(getFileName);
				}
				finally
				{
					activity.closeDb();
				}
				// As with the single-context delete, the marker is reset so the next battle save
				// is not skipped.
				activity.putLongPref("LastBattleSavedCtrlTS", 1L);
			}
			catch (Exception e)
			{
				Log.e("SolBattleUtils", "Could not deletee full game context", e);
			}
			return null;
		}
	}
}

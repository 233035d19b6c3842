/*
 * Loads and checks a battle round's saved game state through the activity's database helper, keyed
 * by game, round and player ids. loadSavedContext turns the stored bytes back into a
 * SolitaireSavedContext with Java serialization, and checkSavedContext passes on the helper's
 * check result. Both close the helper afterwards and turn errors into a logged null or -1.
 */
package com.valtavik.solitaire.battlemode;

import android.util.Log;

import com.valtavik.solitaire.AbstractSolitaireActivity;
import com.valtavik.solitaire.model.SolitaireSavedContext;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;

public final class BattleContextUtils {

  public static SolitaireSavedContext loadSavedContext(AbstractSolitaireActivity activity, String gid, String rid,
      String pid) {
    // Stays null when no bytes are stored or deserialization fails, so both cases return null.
    SolitaireSavedContext context = null;
    long startTime = System.currentTimeMillis();
    try {
      try {
        byte[] data = activity.getDbHelper().loadBattleContext(gid, rid, pid);
        if (data != null) {

          ByteArrayInputStream arrayStream = new ByteArrayInputStream(data);
          ObjectInputStream objStream = new ObjectInputStream(arrayStream);
          try {
            Object obj = objStream.readObject();
            if (!(obj instanceof SolitaireSavedContext)) {
              // Stored object is not a saved context: nothing to restore
              return null;
            }
            context = (SolitaireSavedContext) obj;
          } catch (Exception e) {
            Log.e("SolBattleUtils", "Cannot get serialized context", e);
          } finally {
            try {
              // The object stream is closed first, and the inner finally still closes the byte
              // stream if that close throws.
              objStream.close();
            } finally {
              arrayStream.reset();
              arrayStream.close();
            }
          }
        }
        return context;
      } finally {
        // Runs after every load attempt, including the early null return, so the helper is closed
        // on each path.
        activity.closeDbHelper();
      }
    } catch (Exception e) {
      Log.e("SolBattleUtils", "Could not load game context", e);
    } finally {
      long took = System.currentTimeMillis() - startTime;
      Log.i("SolBattleUtils", ">>> LOADING BATTLE GAME CONTEXT gameid:" + gid + " roundid:" + rid + " data:" + pid + " took... "
          + took + "ms");
    }
    // Reached only after an exception was caught and logged; the finally block has already logged
    // the elapsed time by then.
    return null;
  }

  /**
   * Return -1 on error
   */
  public static int checkSavedContext(AbstractSolitaireActivity activity, String gid, String rid, String pid) {
    int ret;
    try {
      try {
        ret = activity.getDbHelper().checkBattleContext(gid, rid, pid);
      } finally {
        activity.closeDbHelper();
      }
    } catch (Exception e) {
      Log.e("SolBattleUtils", "Could not check battle saved game context", e);
      ret = -1;
    }
    return ret;
  }

}

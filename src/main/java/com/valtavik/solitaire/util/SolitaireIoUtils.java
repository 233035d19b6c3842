/*
 * Stores and restores app data on the device. Game controllers are written with Java serialization
 * to private files, and loadGame reads them back through readGameFile in a fixed order, falling
 * back to a backup save and returning nothing while a challenge file exists. Preference files and
 * text are copied to and from the external storage root, old files are pruned recursively, and
 * cpu0's highest used frequency is read from sysfs. loadWinnableCards chains getWonKey,
 * parseWonList and parseCards, and the per-theme won list in shared preferences carries state
 * between its calls.
 */
package com.valtavik.solitaire.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valtavik.library.common.AppUtils;
import com.valtavik.solitaire.ctrl.SolitaireGameCtrl;
import com.valtavik.solitaire.model.Card;
import com.valtavik.solitaire.model.SolitaireCardPackage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public final class SolitaireIoUtils {
	
    /**
     * Caps deletions counted at one directory level; a subdirectory's count is added only after
     * its recursive call returns, so one call's total can exceed this cap.
     */
    private static final int MAX_FILES_DELETED_PER_CALL = 50;
    
    private static final String TAG = "SolIOUtils";
    
    // serialized game
    public static final String SAVED_GAME_FILENAME = "solGame.sav";
    /**
     * Backup save read by loadGame when the main save is missing or does not deserialize into a
     * SolitaireGameCtrl.
     */
    public static final String RESTORE_GAME_FILENAME = "solGameRestore.sav";
    /**
     * While a file with this name exists, loadGame restores nothing.
     */
    public static final String CHALLENGE_GAME_FILENAME = "solChallenge.sav";
	
	/**
	 * Delete expired files inside the given directory    
	 * @param directory The dir to prune
	 * @param ttlInDays age in days after which a file is deleted, -1 to delete all files
	 * 
	 * @return total number of deleted files
	 */
    static int deleteExpiredFiles(final File directory, 
            int ttlInDays) {
        
        // Running count, returned as it stands if the walk fails partway through.
        int nbrDeleted = 0;
        
        if (directory == null) {
            return nbrDeleted;
        }
        
        // A path that is not a directory, including one that does not exist, yields 0.
        if (directory == null || !directory.isDirectory()) {
            return 0;
        }
        
        try {
            // listFiles returns null when the directory cannot be read; the resulting
            // NullPointerException lands in the catch below and the count so far is returned.
            for (File f : directory.listFiles()) {
                if (nbrDeleted >= MAX_FILES_DELETED_PER_CALL) {
                    // limit the number of cleaned files in the same iteration
                    break;
                } else {
                    // Children are pruned before this entry's own expiry check, so an expired
                    // directory can be removed in the same pass once it is empty; File.delete
                    // fails on a non-empty directory, and such a failure is not counted.
                    if (f.isDirectory()) {
                        // recursively delete files
                        nbrDeleted += deleteExpiredFiles(f, ttlInDays);
                    }
                    
                    // The long cast comes before the multiplication so large TTLs do not overflow
                    // int: 30 days is 30 × 86,400,000 = 2,592,000,000 ms, above Integer.MAX_VALUE.
                    // With ttlInDays 7, a file last modified more than 604,800,000 ms ago counts
                    // as expired.
                    final boolean expired = ttlInDays == -1 || f.lastModified() < 
                            System.currentTimeMillis() - 
                                    (long) ttlInDays * 1000 * 60 * 60 * 24;
                    
                    if (expired &&  f.delete()) {
                        // delete files
                        nbrDeleted ++;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a SecurityException, ends the walk without propagating.
            Log.e(TAG, 
                    String.format("Failed to clean the cache, error %s", e.getMessage()));
        }
        return nbrDeleted;
    } 
    
    /**
     * @return the shared pref file of the given ctx 
     */
    public static File getPreferencesFile(final Activity ctx) {
        
        // Builds dataDir/shared_prefs/<package>_preferences.xml, the file behind the default
        // SharedPreferences; existence is not checked, and null is returned when the package info,
        // its ApplicationInfo or dataDir is unavailable.
        File pref = null;
        final String PACKAGE_NAME = ctx.getApplication().getPackageName();
        
        try {
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(
                    PACKAGE_NAME, 0);
            if (packageInfo != null) {
                final ApplicationInfo appInfo = packageInfo.applicationInfo;
                if (appInfo != null) {
                    final String DATA_DIR = appInfo.dataDir;
                    if (DATA_DIR != null) {
                        pref = new File(DATA_DIR, "shared_prefs/" + 
                                PACKAGE_NAME + "_preferences.xml");
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Cannot find package : " + PACKAGE_NAME, e);
        }
        
        return pref;
    }
    
    /**
     * Copies prefsFile, an absolute path, to exportFile under the external storage root, creating
     * missing parent directories. An unwritable storage root or a missing source raises
     * IOException; IOExceptions reach the caller, while any other exception is only logged and the
     * method returns normally.
     */
    public static void exportPrefs(
    		final String prefsFile, 
    		final String exportFile) throws IOException {
    	
    	try {
	        File sd = Environment.getExternalStorageDirectory();
	        if (sd.canWrite()) {
		        File src = new File(prefsFile);
		        File dst = new File(sd, exportFile);
		        if (src.exists()) {
			        if (!dst.getParentFile().exists()) {
			        	dst.getParentFile().mkdirs();
			        }
		        	FileInputStream exportFileInputStream = new FileInputStream(src);
		        	FileOutputStream exportFileOutputStream = null;
		        	try {
		        	FileChannel exportSrc = exportFileInputStream.getChannel();
		        	exportFileOutputStream = new FileOutputStream(dst);
		        	FileChannel exportDst = exportFileOutputStream.getChannel();
		        	// transferFrom copies up to the source size starting at offset 0; the
		        	// FileOutputStream has already truncated any existing destination.
		        	exportDst.transferFrom(exportSrc, 0, exportSrc.size());
		        	exportSrc.close();
		        	exportDst.close();
		        	exportFileInputStream.close();
		        	exportFileOutputStream.close();
		        	} finally {
		        		// On success the explicit closes above have already run; these closes
		        		// matter only when copying threw, and closeQuietly tolerates closing
		        		// twice.
		        		closeQuietly(exportFileOutputStream);
		        		closeQuietly(exportFileInputStream);
		        	}
	        	} else {
	        		throw new IOException("No pref file to export");
	        	}
	        } else {
	        	throw new IOException("Cannot write to sd");
	        }
    	} catch (final IOException e) {
    		throw e;
    	} catch (final Exception e) {
    		Log.e(TAG, "Cannot copy file to sd", e);
    	}
    }
    
    /**
     * fichier is resolved against the external storage root, not the app's private directory.
     */
    public static boolean existsOnSdCard(final String fichier) {
    	
    	boolean ok = false;
    	
    	File sd = Environment.getExternalStorageDirectory();
    	File src = new File(sd, fichier);
    	
    	if (src.exists()) {
    		ok = true;
    	}
    	
    	return ok;
    }
    
    /**
     * Reverse of exportPrefs: overwrites the local preferences file with the backup from external
     * storage. Unlike export, the storage root is not checked for writability and the
     * destination's parent directory is not created.
     */
    public static void importPrefs(
    		final String prefsFile, 
    		final String exportFile) throws IOException {
    	
       	try { 
        	File sd = Environment.getExternalStorageDirectory();
	        File dst = new File(prefsFile);
	        File src = new File(sd, exportFile);
	
	        if (!src.exists()) {
	            throw new IOException("Backup file does not exist");
	        }
        
	        FileInputStream exportFileInputStream = new FileInputStream(src);
	        FileOutputStream exportFileOutputStream = null;
	        try {
	        exportFileOutputStream = new FileOutputStream(dst);
	        FileChannel exportSrc = exportFileInputStream.getChannel();
	        FileChannel exportDst = exportFileOutputStream.getChannel();
	        exportDst.transferFrom(exportSrc, 0, exportSrc.size());
	        exportSrc.close();
	        exportDst.close();
	        exportFileInputStream.close();
	        exportFileOutputStream.close();        
	        } finally {
	        	closeQuietly(exportFileOutputStream);
	        	closeQuietly(exportFileInputStream);
	        }
        } catch (final IOException e) {
        	throw e;
        } catch (final Exception e) {
        	Log.e(TAG, "Cannot copy from sd", e);
        }
        
    }
    
    /**
     * Serializes the whole controller graph into the app's private files directory under saveFile.
     * A null controller is ignored, and IOExceptions are logged rather than thrown.
     */
    public static void saveGame(
            final Context ctx,
            final SolitaireGameCtrl theGameCtrl, 
            final String saveFile, 
            final boolean onlyIfNeeded) {
        
        // avoid NPE
        if (theGameCtrl == null) {
            return;
        }
        
        try {
            // Holding the controller's monitor during serialization makes any code that
            // synchronizes on the same controller wait until the snapshot is written.
            synchronized (theGameCtrl) {
                
                // write ctrl to file
                final File f = ctx.getFileStreamPath(saveFile);
                // With onlyIfNeeded, a file written less than 4000 ms ago is kept as is; a save
                // 2,500 ms old is skipped and logged as 2 s because of integer division.
                if (onlyIfNeeded && f.exists() && 
                        (System.currentTimeMillis() - f.lastModified()) < 4000) {
                    Log.w(TAG, "ALREADY EXISTING !! " + 
                            (System.currentTimeMillis() - f.lastModified()) / 1000 + " s");
                    return;
                }
                
                Log.i(TAG, "SAVE GAME CONTEXT ! ");
                
                // Opening the stream truncates any previous save before the new object is written.
                final FileOutputStream fos = new FileOutputStream(f);
                final ObjectOutputStream os = new ObjectOutputStream(new BufferedOutputStream(fos));
                try {
                    os.writeObject(theGameCtrl);
                    os.flush();
                } finally {
                    try {
                        // Closing the ObjectOutputStream also closes fos; the inner finally still
                        // closes fos if that first close throws.
                        os.close();
                    } finally {
                        fos.close();
                    }
                }
            }
        } catch (final IOException e) {
            Log.e(TAG, "Cannot serialize game context", e);
        }
    }
    
    /**
     * Restore order: a challenge file blocks everything, then the main save is tried, then the
     * backup; null means no usable game.
     */
    public static SolitaireGameCtrl loadGame(final Context ctx) {
        
        SolitaireGameCtrl lastCtrl = null;
        
        // no game is restored while a challenge file exists
        boolean killChallengeGame = ctx.getFileStreamPath(CHALLENGE_GAME_FILENAME).exists();
        
        if (killChallengeGame) {
        	return null;
        } 

        // get game context if exists
        final File lastGameFile = ctx.getFileStreamPath(SAVED_GAME_FILENAME);
        if (lastGameFile.exists()) {
            lastCtrl = readGameFile(lastGameFile);
        }
        
        // Reached both when the main save is absent and when it exists but could not be read or
        // held an object of another type.
        if (lastCtrl == null) { // try with backup
            final File backupGameFile = ctx.getFileStreamPath(RESTORE_GAME_FILENAME);
            if (backupGameFile.exists()) {
            	lastCtrl = readGameFile(backupGameFile);
            } else {
            	return null;
            }
        }
        
        return lastCtrl;
    }
    
    /**
     * Reads exactly one object from the file; any deserialization error or an object of another
     * type gives null.
     */
    private static SolitaireGameCtrl readGameFile(final File file) {
        SolitaireGameCtrl lastCtrl = null;
        try {
            System.err.println("LOAD GAME CONTEXT ! size : " + file.length());
            
            final FileInputStream fis = new FileInputStream(file);
            final ObjectInputStream is = new ObjectInputStream(new BufferedInputStream(fis));
            try {
                final Object obj = is.readObject();
                // An object of another class is dropped rather than cast, so a stale or foreign
                // file yields null instead of a ClassCastException.
                if (obj instanceof SolitaireGameCtrl) {
                    lastCtrl = (SolitaireGameCtrl) obj;
                }
            } catch (final Exception e) {
                Log.e(TAG, "Cannot get serialized context", e);
            } finally {
                try {
                    is.close();
                } finally {
                    fis.close();
                }
            }
        } catch (final IOException e) {
            Log.e(TAG, "Cannot get serialized context", e);
        }
        return lastCtrl;
    }
    
    /**
     * Returns a temp subfolder of the app-specific external Pictures directory, or null when that
     * directory is unavailable (getExternalFilesDir returns null if external storage is not
     * mounted) or cannot be written.
     */
    public static File getTempPictureDir(Context context) {
    	
        final File baseDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        
        final File dir;
        if (baseDir == null || !baseDir.canWrite()) {
            dir = null;
        } else {
        	dir = new File(baseDir, "temp");
        	// The mkdirs result is ignored; an already existing folder is returned unchanged.
        	dir.mkdirs();
        }
        
        return dir;    	
    }
    
    /**
     * Null-safe close that swallows every Throwable; the finally blocks call it after an explicit
     * close, so closing twice must be harmless.
     */
    private static void closeQuietly(final Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (final Throwable t) {
                // ignore
            }
        }
    }
    
    /**
     * Writes text to filename under the external storage root, replacing existing content, with
     * FileWriter's platform default charset. Null text or an unwritable root does nothing;
     * IOExceptions propagate and other exceptions are only logged.
     */
    public static void writeTextToSd(final CharSequence textToWrite, String filename) throws IOException {
    	try {
            File sd = Environment.getExternalStorageDirectory();
            if (sd.canWrite()
                    && textToWrite != null) {
                
            		File file = new File(sd, filename);
                    if (!file.getParentFile().exists()) {
                    	file.getParentFile().mkdirs();
                    }
                
                    FileWriter fw = new FileWriter(file);
                    try {
                        fw.write(textToWrite.toString());
                        fw.close();
                    } finally {
                        closeQuietly(fw);
                    }
            }
    	} catch (final IOException e) {
    		throw e;
    	} catch (Exception e) {
    		Log.e(TAG, "Cannot write content to sd", e);
    	}
    }
    
    /**
     * Each line of the cpufreq stats file holds a frequency and the time spent at it; the highest
     * frequency with nonzero time is returned divided by 1000. For the lines "300000 0" and
     * "1512000 3400" the result is 1512.
     */
    public static int getMaxCpuFreq() {
        
        // Stays -1 if the file is missing or unreadable or no frequency has nonzero time; a
        // malformed line ends the scan and the maximum found so far is returned.
        int result = -1;
        
        RandomAccessFile reader = null;
        
        try {
            
            String line;
            reader = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state", "r");
            while ((line = reader.readLine()) != null) {
                String[] lineSplit = line.split("\\s+");
                if (Integer.parseInt(lineSplit[1]) > 0) {
                    final int freq = Integer.parseInt(lineSplit[0]) / 1000;
                    if (freq > result) {
                        result = freq;
                    }
                }
            }
            
        } catch (final Throwable e) {
        	Log.w(TAG, "Cannot getMaxCPU freq", e);
        } finally {
            closeQuietly(reader);
        }
        
        return result;
    }
    
    /**
     * Picks a random line from the asset data/<theme>, each line one deal, avoiding indexes
     * already recorded as won for that theme, records the pick in the default SharedPreferences
     * and returns the parsed cards. Any failure is logged twice and yields null.
     */
    public static List<Card> loadWinnableCards(final Activity act, final int theme) {
        
        List<Card> cards = null;
        
        // load cards from asset
        LineNumberReader adapterData = null;
        
        try {
            
            // Initialize preferences
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act.getApplicationContext());
            
            String prefAlreadyWon = prefs.getString(getWonKey(theme), "");
            
            int lineIndex = -1;

            // open stream on asset
            adapterData = new LineNumberReader(
                    new InputStreamReader(act.getAssets().open("data/" + theme)));
            
            // LineNumberReader counts line terminators while skipping, so getLineNumber afterwards
            // gives the number of terminated lines; a final line without a newline is not counted.
            adapterData.skip(Long.MAX_VALUE); // skip entire file
            
            lineIndex = adapterData.getLineNumber();
            
            adapterData.close();
            // The stream is reopened because the first one was read to its end.
            adapterData = new LineNumberReader(
                    new InputStreamReader(act.getAssets().open("data/" + theme)));
            
            final List<Integer> wonCardIds = parseWonList(prefAlreadyWon);
            
            // nextInt throws for an asset with zero lines, and the catch turns that into a null
            // result.
            int selectedCard = RandomUtils.getRandom().nextInt(lineIndex);
            // While fewer indexes are recorded than there are lines, the draw repeats until it
            // hits an unrecorded index. Once the record count reaches the line count, files under
            // 20 lines return null, and larger files keep the first draw even if it was already
            // won.
            if (wonCardIds.size() < lineIndex) {
	            while (wonCardIds.contains(selectedCard)) {
	                selectedCard = RandomUtils.getRandom().nextInt(lineIndex);
	            }
            } else if (lineIndex < 20) {
                // the deck is all won
                return null;
            }
            
            // read the first line, then jump over the selectedCard - 1 lines of the same length
            // that come after it
            String line = adapterData.readLine();
            if (selectedCard > 0) {
                // Every line is assumed to have the first line's length plus one newline
                // character: for a 159-character first line and selectedCard 3, 160 × 2 = 320
                // characters are skipped and line index 3 is read; selectedCard 0 keeps the first
                // line.
                adapterData.skip((line.length() + 1) * (selectedCard - 1));
                line = adapterData.readLine();
            }
            // The won list is comma-separated, so picking 9 after "4,17" stores "4,17,9"; the pick
            // is recorded before parsing, so the deal counts as used even if parseCards drops some
            // of its cards.
            if (!prefAlreadyWon.isEmpty()) {
                prefAlreadyWon += ",";
            }
            prefAlreadyWon += String.format("%d", selectedCard);
            SharedPreferences.Editor preferencesEditor = prefs.edit();
            preferencesEditor.putString(getWonKey(theme), prefAlreadyWon);
            // apply() updates the in-memory preferences at once and writes to disk asynchronously.
            preferencesEditor.apply();
            cards = parseCards(line);
            
        } catch (final Exception e) {
            Log.e(TAG, "Cannot load winnable from asset", e);
            AppUtils.logException(new Exception("Cannot load winnable from asset", e));
        } finally {
            closeQuietly(adapterData);
        }

        return cards;
    }
    
    /**
     * Turns the comma list into integers, skipping empty pieces and logging and skipping
     * non-numeric ones: "3,,x,7" gives [3, 7], and an empty string gives an empty list.
     */
    private static List<Integer> parseWonList(final String str) {
        
        final List<Integer> wonCardIds = new ArrayList<Integer>(200);
        
        try {
            for (String currentCard : str.split(",")) {
                try {
                    if (currentCard != null && !currentCard.isEmpty()) {
                        wonCardIds.add(Integer.valueOf(currentCard));
                    }
                } catch (final Exception e) {
                    Log.e(TAG, "Cannot add " + currentCard + " in won list");
                }
            }
        } catch (final Exception e) {
            Log.e(TAG, "Cannot load already won list", e);
        }
        
        return wonCardIds;
    }
    
    /**
     * Splits a deal line on '|' and maps each trimmed token (a rank word or number, a space, then
     * a suit symbol) to the shared card constant; an ace accepts AS or ACE. Unrecognized tokens
     * are skipped without notice, so the list can hold fewer than 52 cards, and a null line gives
     * an empty list.
     */
    private static List<Card> parseCards(final String cardList) {
    	
        final ArrayList<Card> cards = new ArrayList<Card>(52);
        
        if (cardList == null) {
        	return cards;
        }
        
        final String[] split = cardList.split("\\|");
        for (String s : split) {
            s = s.trim();
        	if ("AS \u2666".equals(s) || "ACE \u2666".equals(s)) {
        		cards.add(SolitaireCardPackage.ACE_OF_DIAMONDS);
        	} else if ("10 \u2666".equals(s)) {
        		cards.add(SolitaireCardPackage.TEN_OF_DIAMONDS);
        	} else if ("KING \u2666".equals(s)) {
        		cards.add(SolitaireCardPackage.KING_OF_DIAMONDS);
        	} else if ("QUEEN \u2666".equals(s)) {
        		cards.add(SolitaireCardPackage.QUEEN_OF_DIAMONDS);
        	} else if ("JACK \u2666".equals(s)) {
        		cards.add(SolitaireCardPackage.JACK_OF_DIAMONDS);
        	} else if ("9 \u2666".equals(s)) {
        		cards.add(SolitaireCardPackage.NINE_OF_DIAMONDS);
        	} else if ("8 \u2666".equals(s)) {
        		cards.add(SolitaireCardPackage.EIGHT_OF_DIAMONDS);
        	} else if ("7 \u2666".equals(s)) {
        		cards.add(SolitaireCardPackage.SEVEN_OF_DIAMONDS);
        	} else if ("6 \u2666".equals(s)) {
        		cards.add(SolitaireCardPackage.SIX_OF_DIAMONDS);
        	} else if ("5 \u2666".equals(s)) {
        		cards.add(SolitaireCardPackage.FIVE_OF_DIAMONDS);
        	} else if ("4 \u2666".equals(s)) {
        		cards.add(SolitaireCardPackage.FOUR_OF_DIAMONDS);
        	} else if ("3 \u2666".equals(s)) {
        		cards.add(SolitaireCardPackage.THREE_OF_DIAMONDS);
        	} else if ("2 \u2666".equals(s)) {
        		cards.add(SolitaireCardPackage.TWO_OF_DIAMONDS);
        	} else if ("AS \u2660".equals(s) || "ACE \u2660".equals(s)) {
        		cards.add(SolitaireCardPackage.ACE_OF_SPADES);
        	} else if ("10 \u2660".equals(s)) {
        		cards.add(SolitaireCardPackage.TEN_OF_SPADES);
        	} else if ("KING \u2660".equals(s)) {
        		cards.add(SolitaireCardPackage.KING_OF_SPADES);
        	} else if ("QUEEN \u2660".equals(s)) {
    			cards.add(SolitaireCardPackage.QUEEN_OF_SPADES);
        	} else if ("JACK \u2660".equals(s)) {
    			cards.add(SolitaireCardPackage.JACK_OF_SPADES);
        	} else if ("9 \u2660".equals(s)) {
    			cards.add(SolitaireCardPackage.NINE_OF_SPADES);
        	} else if ("8 \u2660".equals(s)) {
    			cards.add(SolitaireCardPackage.EIGHT_OF_SPADES);
        	} else if ("7 \u2660".equals(s)) {
    			cards.add(SolitaireCardPackage.SEVEN_OF_SPADES);
        	} else if ("6 \u2660".equals(s)) {
        		cards.add(SolitaireCardPackage.SIX_OF_SPADES);
        	} else if ("5 \u2660".equals(s)) {
        		cards.add(SolitaireCardPackage.FIVE_OF_SPADES);
        	} else if ("4 \u2660".equals(s)) {
        		cards.add(SolitaireCardPackage.FOUR_OF_SPADES);
        	} else if ("3 \u2660".equals(s)) {
        		cards.add(SolitaireCardPackage.THREE_OF_SPADES);
        	} else if ("2 \u2660".equals(s)) {
        		cards.add(SolitaireCardPackage.TWO_OF_SPADES);
        	} else if ("AS \u2665".equals(s) || "ACE \u2665".equals(s)) {
        		cards.add(SolitaireCardPackage.ACE_OF_HEARTS);
        	} else if ("10 \u2665".equals(s)) {
        		cards.add(SolitaireCardPackage.TEN_OF_HEARTS);
        	} else if ("KING \u2665".equals(s)) {
        		cards.add(SolitaireCardPackage.KING_OF_HEARTS);
        	} else if ("QUEEN \u2665".equals(s)) {
        		cards.add(SolitaireCardPackage.QUEEN_OF_HEARTS);
        	} else if ("JACK \u2665".equals(s)) {
        		cards.add(SolitaireCardPackage.JACK_OF_HEARTS);
        	} else if ("9 \u2665".equals(s)) {
        		cards.add(SolitaireCardPackage.NINE_OF_HEARTS);
        	} else if ("8 \u2665".equals(s)) {
        		cards.add(SolitaireCardPackage.EIGHT_OF_HEARTS);
        	} else if ("7 \u2665".equals(s)) {
        		cards.add(SolitaireCardPackage.SEVEN_OF_HEARTS);
        	} else if ("6 \u2665".equals(s)) {
        		cards.add(SolitaireCardPackage.SIX_OF_HEARTS);
        	} else if ("5 \u2665".equals(s)) {
        		cards.add(SolitaireCardPackage.FIVE_OF_HEARTS);
        	} else if ("4 \u2665".equals(s)) {
        		cards.add(SolitaireCardPackage.FOUR_OF_HEARTS);
        	} else if ("3 \u2665".equals(s)) {
        		cards.add(SolitaireCardPackage.THREE_OF_HEARTS);
        	} else if ("2 \u2665".equals(s)) {
        		cards.add(SolitaireCardPackage.TWO_OF_HEARTS);
        	} else if ("AS \u2663".equals(s) || "ACE \u2663".equals(s)) {
        		cards.add(SolitaireCardPackage.ACE_OF_CLUBS);
        	} else if ("10 \u2663".equals(s)) {
        		cards.add(SolitaireCardPackage.TEN_OF_CLUBS);
        	} else if ("KING \u2663".equals(s)) {
        		cards.add(SolitaireCardPackage.KING_OF_CLUBS);
        	} else if ("QUEEN \u2663".equals(s)) {
        		cards.add(SolitaireCardPackage.QUEEN_OF_CLUBS);
        	} else if ("JACK \u2663".equals(s)) {
        		cards.add(SolitaireCardPackage.JACK_OF_CLUBS);
        	} else if ("9 \u2663".equals(s)) {
        		cards.add(SolitaireCardPackage.NINE_OF_CLUBS);
        	} else if ("8 \u2663".equals(s)) {
        		cards.add(SolitaireCardPackage.EIGHT_OF_CLUBS);
        	} else if ("7 \u2663".equals(s)) {
        		cards.add(SolitaireCardPackage.SEVEN_OF_CLUBS);
        	} else if ("6 \u2663".equals(s)) {
        		cards.add(SolitaireCardPackage.SIX_OF_CLUBS);
        	} else if ("5 \u2663".equals(s)) {
        		cards.add(SolitaireCardPackage.FIVE_OF_CLUBS);
        	} else if ("4 \u2663".equals(s)) {
        		cards.add(SolitaireCardPackage.FOUR_OF_CLUBS);
        	} else if ("3 \u2663".equals(s)) {
        		cards.add(SolitaireCardPackage.THREE_OF_CLUBS);
        	} else if ("2 \u2663".equals(s)) {
        		cards.add(SolitaireCardPackage.TWO_OF_CLUBS);
        	}
        }
        
        return cards;
    }
    
    /**
     * Gives each theme from 0 to 4 its own preference key for the won list; every other theme
     * falls to the default branch, so all such themes share one key.
     */
    private static String getWonKey(final int theme) {
        String prefAlreadyWon;

        switch (theme) {
            case 0:
                prefAlreadyWon = "alreadyWon_Type_0_";
                break;
            case 1:
                prefAlreadyWon = "alreadyWon_Type_1_";
                break;
            case 2:
                prefAlreadyWon = "alreadyWon_Type_2_";
                break;
            case 3:
                prefAlreadyWon = "alreadyWon_Type_3_";
                break;
            case 4:
                prefAlreadyWon = "alreadyWon_Type_4_";
                break;
            default:
                prefAlreadyWon = "";
                break;
        }
        return prefAlreadyWon;
    }
    
}

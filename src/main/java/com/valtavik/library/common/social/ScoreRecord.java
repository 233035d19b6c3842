package com.valtavik.library.common.social;

import com.valtavik.library.common.gdriveadapter.SyncRecord;

import java.util.Map;

/**
 * A finished game to send to Play Games: achievements to unlock (keys of revealed) and steps to
 * add to incremental achievements (increments).
 */
public class ScoreRecord<F, C> extends SyncRecord {
	public Map<String, F> revealed;
	public Map<String, C> increments;
}

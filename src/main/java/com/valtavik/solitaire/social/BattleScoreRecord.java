/*
 * Battle-mode score record that adds the battle's name and a map of named counts.
 */
package com.valtavik.solitaire.social;

import com.valtavik.library.common.social.ScoreRecord;

import java.util.Map;

public final class BattleScoreRecord extends ScoreRecord<Boolean, Integer> {

	public String battleName;

	public Map<String, Integer> counts;


}

package com.valtavik.library.common.gdriveadapter;

import com.valtavik.library.common.AbstractGameActivity;

/**
 * Owner of the Play Games popup (AbstractGameActivity.getGappsPopup): its two items open the
 * achievements or the leaderboards.
 */
public interface SharePopupSource {
	AbstractGameActivity getGameActivity();

	void showAchievements();

	void showLeaderboard();
}

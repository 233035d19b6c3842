package com.valtavik.library.common.social;

import android.net.Uri;

import com.google.android.gms.games.Player;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;

/**
 * The signed-in player's own entry of one time span, built from the leaderboard variant when the
 * player is not among the loaded scores. It has no timestamp (0).
 */
public final class GameLeaderboardScore implements LeaderboardScore {

	private final LeaderboardVariant variant;
	private final Player player;

	public GameLeaderboardScore(LeaderboardVariant variant, Player player) {
		this.variant = variant;
		this.player = player;
	}

	@Override
	public long a() {
		return variant.d();
	}

	@Override
	public String b() {
		return variant.g();
	}

	@Override
	public String c() {
		return variant.getDisplayPlayerScore();
	}

	@Override
	public long d() {
		return variant.i();
	}

	@Override
	public long e() {
		return 0;
	}

	@Override
	public String f() {
		return player == null ? null : player.getDisplayName();
	}

	@Override
	public Uri g() {
		return player == null ? null : player.getIconImageUri();
	}

	@Override
	public Player i() {
		return player;
	}

	@Override
	public Player getScoreHolder() {
		return player;
	}

	@Override
	public String j() {
		return variant.getPlayerScoreTag();
	}
}

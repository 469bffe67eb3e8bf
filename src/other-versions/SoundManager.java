/*
 * Manages sound with MMAPI players: one prefetched Player per effect path and one background music
 * player. playSound uses playingIndex and the priority table to let only a higher-priority effect
 * interrupt one still playing. playMusic restarts music on its own, and stopAll halts everything
 * and closes the music player. The static enabled flag gates both play methods.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager {
	public Player[] players;
	public Player musicPlayer;
	public int[] priorities;
	public int playingIndex;
	public static boolean enabled = true;

	public SoundManager(String[] paths, String[] mimeTypes, int[] priorityList) {
		players = null;
		musicPlayer = null;
		playingIndex = -1;
		initPlayers(paths, mimeTypes, priorityList);
	}

	private void initPlayers(String[] paths, String[] mimeTypes, int[] priorityList) {
		// Mismatched lengths leave players null, which playSound treats as having nothing to play.
		if (paths != null && mimeTypes != null && paths.length != mimeTypes.length) {
			System.out.println("initSound error");
			return;
		}
		players = new Player[paths.length];
		priorities = priorityList;
		for (int i = 0; i < paths.length; i++) {
			players[i] = createPlayer(paths[i], mimeTypes[i]);
		}
	}

	public final void loadBackground(String path, String mimeType) {
		if (musicPlayer != null)
			musicPlayer.close();
		musicPlayer = createPlayer(path, mimeType);
	}

	private static Player createPlayer(String path, String mimeType) {
		Player player = null;
		try {
			// Resources load through String's class; realize and prefetch run before any start. On
			// an exception, whatever player was created so far is returned, possibly null.
			player = Manager.createPlayer("".getClass().getResourceAsStream(path), mimeType);
			player.realize();
			player.prefetch();
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("loadSound error:").append(path).toString());
		}
		return player;
	}

	public final void playSound(int index, int loopTimes, boolean stop) {
		try {
			if (!enabled)
				return;
			if (players == null)
				return;
			if (players[index] == null)
				return;
			// The previous effect still counts only while its player is in state 400, which MMAPI
			// defines as STARTED; otherwise playingIndex resets to -1.
			playingIndex = playingIndex == -1 ? -1 : (players[playingIndex].getState() == 400 ? playingIndex : -1);
			// Equal or lower priority never interrupts. With priorities {1,3}, effect 0 is ignored
			// while effect 1 plays, but effect 1 stops effect 0.
			if (playingIndex != -1 && priorities[index] <= priorities[playingIndex])
				return;
			stopSound(playingIndex);
			// Passing true rewinds to the start, while false resumes from the current media time.
			if (stop)
				players[index].setMediaTime(0L);
			players[index].setLoopCount(loopTimes);
			players[index].start();
			playingIndex = index;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void playMusic(int loopTimes, boolean stop) {
		try {
			if (!enabled)
				return;
			if (musicPlayer == null)
				return;
			musicPlayer.stop();
			if (stop)
				musicPlayer.setMediaTime(0L);
			musicPlayer.setLoopCount(loopTimes);
			musicPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void stopSound(int index) {
		try {
			if (index == -1)
				return;
			if (players[index] != null) {
				players[index].stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Effect players are only stopped and stay reusable. The music player is closed and must be
	 * recreated with loadBackground.
	 */
	public final void stopAll() {
		try {
			for (int i = 0; players != null && i < players.length; i++) {
				if (players[i] == null)
					continue;
				players[i].stop();
			}
			if (musicPlayer != null) {
				musicPlayer.stop();
				musicPlayer.close();
				musicPlayer = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

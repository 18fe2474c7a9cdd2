/*
 * Handles a player reaching the end of its media. When GameUtils.loopCount is 1, it closes that
 * player and, if a current track is set, restarts that track looping with -1. Other events and
 * loop counts are ignored.
 */
package core;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final class MusicListener implements PlayerListener
{
  public final void playerUpdate(Player player, String eventType, Object eventData)
  {
    if (eventType.equals(PlayerListener.END_OF_MEDIA))
    {
        if(GameUtils.loopCount != -1)
        {
            if(GameUtils.loopCount == 1)
            {
                player.close();
                if (GameUtils.currentMusic != null) {
                   GameUtils.playMusic(GameUtils.currentMusic, -1); }
                System.gc();
                return;
            }
        }
    }
    return;
  }
}

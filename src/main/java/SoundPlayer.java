/*
 * Stops, closes and forgets a media Player, and as its listener closes it at end of media unless
 * loopState is -1.
 */
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener {
    private Player player;
    private int loopState;

    public SoundPlayer() {
        this.loopState = 0;
    }

    private void reset() {
        this.player = null;
        this.loopState = 0;
        System.gc();
    }

    public final void stop() {
        if (this.player == null) {
            return;
        }

        // State 0 is Player.CLOSED, so a closed player is left alone.
        if (this.player.getState() == 0) {
            return;
        }

        try {
            this.player.stop();
            this.player.close();
        } catch (MediaException e) {
            e.printStackTrace();
        }

        // reset drops the player, so later stop calls return at once.
        this.reset();
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        if (event == "endOfMedia") {
            if (this.loopState == -1) {
                return;
            }

            player.close();
        }
    }
}

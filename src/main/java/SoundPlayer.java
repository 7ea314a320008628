import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {

    public Player[] players;

    /**
     * A count of zero or less falls back to five slots. The array never grows, so once every slot
     * is filled loadSound returns -1.
     */
    public SoundPlayer(int i) {
        if (i <= 0) {
            i = 5;
        }
        this.players = new Player[i];
    }

    // Loads a resource into the first free slot; returns the slot index or -1.
    public final int loadSound(String str, String str2) {
        int i = 0;
        while (i < this.players.length && this.players[i] != null) {
            i++;
        }
        if (i < this.players.length) {
            try {
                this.players[i] = Manager.createPlayer(getClass().getResourceAsStream(new StringBuffer().append("/").append(str).toString()), str2);
                this.players[i].realize();
                this.players[i].prefetch();
            } catch (Exception e) {
                if (this.players[i] != null) {
                    this.players[i].close();
                    this.players[i] = null;
                }
                return -1;
            }
        } else {
            i = -1;
        }
        return i;
    }

    /**
     * A player that is already started is left untouched, so a repeated call neither restarts it
     * nor changes its loop count or volume. An empty or out-of-range slot throws inside the try
     * and is ignored.
     */
    public final void playSound(int i, int i2, int i3) {
        try {
            // 400 is Player.STARTED
            if (this.players[i].getState() != 400) {
                this.players[i].setLoopCount(i2);
                VolumeControl volumeControl = (VolumeControl) ((Controllable) this.players[i]).getControl("VolumeControl");
                volumeControl.setLevel(i3);
                this.players[i].start();
            }
        } catch (Exception e) {
        }
    }

    private void stop(int i) {
        try {
            this.players[i].stop();
        } catch (Exception e) {
        }
    }

    public final void stopAll() {
        for (int i = 0; i < this.players.length; i++) {
            if (this.players[i] != null) {
                stop(i);
            }
        }
    }
}

/*
 * Keeps a fixed number of slots of MMAPI players loaded from classpath resources. loadSound fills
 * the first empty slot and returns its index, which playSound takes; playSound and stop swallow
 * every exception, so a bad or empty slot does nothing. Players stay in their slots after stopAll,
 * as only a failed load frees one.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {

    public Player[] players;

    public SoundPlayer(int slots) {
        // A zero or negative slot count falls back to five slots.
        if (slots <= 0) {
            slots = 5;
        }
        this.players = new Player[slots];
    }

    // Loads a resource into the first free slot; returns the slot index or -1.
    public final int loadSound(String resourceName, String contentType) {
        int slot = 0;
        while (slot < this.players.length && this.players[slot] != null) {
            slot++;
        }
        if (slot < this.players.length) {
            try {
                // The name is looked up from the classpath root; realize and prefetch acquire
                // resources up front so that start begins with less delay.
                this.players[slot] = Manager.createPlayer(getClass().getResourceAsStream("/" + resourceName), contentType);
                this.players[slot].realize();
                this.players[slot].prefetch();
            } catch (Exception e) {
                // A failed load closes any half-made player and frees the slot again.
                if (this.players[slot] != null) {
                    this.players[slot].close();
                    this.players[slot] = null;
                }
                return -1;
            }
        } else {
            slot = -1;
        }
        return slot;
    }

    public final void playSound(int slot, int loopCount, int volume) {
        try {
            // A player that is already playing is left alone, so repeated calls do not restart it;
            // VolumeControl levels run 0 to 100, and a loopCount of -1 loops without end.
            if (this.players[slot].getState() != Player.STARTED) {
                this.players[slot].setLoopCount(loopCount);
                VolumeControl volumeControl = (VolumeControl) this.players[slot].getControl("VolumeControl");
                volumeControl.setLevel(volume);
                this.players[slot].start();
            }
        } catch (Exception e) {
        }
    }

    private void stop(int slot) {
        try {
            this.players[slot].stop();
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

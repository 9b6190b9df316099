/*
 * Stand-in for the phone's media Manager, placed ahead of MicroEmulator's own on the class path.
 * MIDI goes to MicroEmulator's MIDI player; wave sound gets a small player over Java Sound's Clip,
 * whose VolumeControl sets the clip's gain. MicroEmulator's own wave player has no VolumeControl
 * and always reports its state as 0.
 */
package javax.microedition.media;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.control.VolumeControl;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;

import org.microemu.MIDletBridge;

public final class Manager {

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        Player player;
        if ("audio/midi".equals(type)) {
            MidiAudioPlayer midi = new MidiAudioPlayer();
            midi.open(stream, type);
            player = midi;
        } else if ("audio/x-wav".equals(type)) {
            player = new ClipPlayer(stream);
        } else {
            throw new MediaException("Unsupported content type " + type);
        }
        // The host closes its players when the MIDlet ends.
        MIDletBridge.addMediaPlayer(player);
        return player;
    }

    /**
     * A wave player over a Java Sound Clip; it is its own VolumeControl.
     */
    private static final class ClipPlayer implements Player, VolumeControl {

        private final Clip clip;
        private int state = UNREALIZED;
        private int loopCount = 1;
        private int level = 100;
        private boolean muted;

        ClipPlayer(InputStream stream) throws MediaException {
            try {
                clip = AudioSystem.getClip();
                clip.open(AudioSystem.getAudioInputStream(new BufferedInputStream(stream)));
            } catch (Exception e) {
                throw new MediaException(e.toString());
            }
        }

        public void realize() {
            if (state == UNREALIZED) {
                state = REALIZED;
            }
        }

        public void start() {
            if (state != STARTED) {
                clip.setFramePosition(0);
                clip.loop(loopCount < 0 ? Clip.LOOP_CONTINUOUSLY : loopCount - 1);
                state = STARTED;
            }
        }

        public void stop() {
            clip.stop();
            if (state == STARTED) {
                state = PREFETCHED;
            }
        }

        public int getState() {
            return state;
        }

        /**
         * No check here: the MMAPI Player rejects a count of 0 with IllegalArgumentException and a
         * call while STARTED or CLOSED with IllegalStateException, while this stub stores any
         * value.
         */
        public void setLoopCount(int count) {
            loopCount = count;
        }

        public Control getControl(String type) {
            return type.endsWith("VolumeControl") ? this : null;
        }

        public int setLevel(int newLevel) {
            level = Math.max(0, Math.min(100, newLevel));
            applyGain();
            return level;
        }

        public int getLevel() {
            return level;
        }

        public void setMute(boolean mute) {
            muted = mute;
            applyGain();
        }

        public boolean isMuted() {
            return muted;
        }

        private void applyGain() {
            if (clip.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
                FloatControl gain = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
                float db = (muted || level == 0) ? gain.getMinimum() : (float) (20 * Math.log10(level / 100.0));
                gain.setValue(Math.max(gain.getMinimum(), Math.min(gain.getMaximum(), db)));
            }
        }

        public void prefetch() { realize(); if (state == REALIZED) state = PREFETCHED; }
        public void deallocate() { stop(); }
        public void close() { clip.close(); state = CLOSED; }
        public long setMediaTime(long now) { clip.setMicrosecondPosition(now); return now; }
        public long getMediaTime() { return clip.getMicrosecondPosition(); }
        public long getDuration() { return clip.getMicrosecondLength(); }
        public String getContentType() { return "audio/x-wav"; }
        /**
         * Listeners are dropped, so no PlayerListener hears of start, stop or end of media, unlike
         * the MMAPI Player, which sends such events.
         */
        public void addPlayerListener(PlayerListener listener) { }
        public void removePlayerListener(PlayerListener listener) { }
        public Control[] getControls() { return new Control[] {this}; }
    }
}

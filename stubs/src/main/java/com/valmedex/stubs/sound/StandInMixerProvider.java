/*
 * Gives Java Sound one in-memory mixer: getMixer hands out a single StandInMixer, whose one source
 * line is, like the mixer, a StandInLine that only records whether it is open and finds its
 * controls by type.
 */
package com.valmedex.stubs.sound;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.Control;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Plain stand-in for a sound device: machines without one list no mixer, so this provider (registered in
 * META-INF/services) offers one mixer with a VOLUME control and one source line, which hold their state in memory
 * and play nothing.
 */
public class StandInMixerProvider extends MixerProvider {

    static final Mixer.Info INFO = new Mixer.Info("Stand-in mixer", "stubs", "stands in for a sound device", "1.0") { };

    private final StandInMixer mixer = new StandInMixer();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { INFO };
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info == INFO)
            return mixer;
        throw new IllegalArgumentException("unsupported mixer " + info);
    }

    /** A line with its controls, open or closed. */
    static class StandInLine implements Line {
        private final Line.Info info;
        private final Control[] controls;
        private final List<LineListener> listeners = new ArrayList<>();
        private boolean open;

        StandInLine(Line.Info info, Control... controls) {
            this.info = info;
            this.controls = controls;
        }

        public Line.Info getLineInfo() { return info; }
        /**
         * Listeners are kept, but open and close send them no LineEvent, unlike Java Sound lines,
         * which send OPEN and CLOSE events to their listeners.
         */
        public void open() { open = true; }
        public void close() { open = false; }
        public boolean isOpen() { return open; }
        public Control[] getControls() { return controls.clone(); }

        public boolean isControlSupported(Control.Type type) {
            for (Control c : controls)
                if (c.getType().equals(type))
                    return true;
            return false;
        }

        public Control getControl(Control.Type type) {
            for (Control c : controls)
                if (c.getType().equals(type))
                    return c;
            throw new IllegalArgumentException("unsupported control type: " + type);
        }

        public void addLineListener(LineListener listener) { listeners.add(listener); }
        public void removeLineListener(LineListener listener) { listeners.remove(listener); }

        @Override
        public String toString() {
            return "stand-in line " + info;
        }
    }

    /** The one mixer: a VOLUME control, one source line, no target line. */
    static class StandInMixer extends StandInLine implements Mixer {
        private final StandInLine sourceLine = new StandInLine(new Line.Info(Line.class),
                new FloatControl(FloatControl.Type.VOLUME, 0f, 1f, 0.01f, -1, 1f, "") { });

        StandInMixer() {
            super(new Line.Info(Mixer.class), new FloatControl(FloatControl.Type.VOLUME, 0f, 1f, 0.01f, -1, 1f, "") { });
        }

        public Mixer.Info getMixerInfo() { return INFO; }
        public Line.Info[] getSourceLineInfo() { return new Line.Info[] { sourceLine.getLineInfo() }; }
        public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }

        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return sourceLine.getLineInfo().matches(info) ? getSourceLineInfo() : new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
        public boolean isLineSupported(Line.Info info) { return sourceLine.getLineInfo().matches(info); }

        public Line getLine(Line.Info info) {
            if (!isLineSupported(info))
                throw new IllegalArgumentException("unsupported line: " + info);
            return sourceLine;
        }

        public int getMaxLines(Line.Info info) { return isLineSupported(info) ? 1 : 0; }
        public Line[] getSourceLines() { return sourceLine.isOpen() ? new Line[] { sourceLine } : new Line[0]; }
        public Line[] getTargetLines() { return new Line[0]; }
        public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("no synchronization"); }
        public void unsynchronize(Line[] lines) { throw new IllegalArgumentException("no synchronization"); }
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
    }
}

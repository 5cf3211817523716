/*
 * Stand-in for a sound card: a Java Sound mixer whose clips take their audio and play it silently.
 * A machine without a sound card has no mixer, and MicroEmulator's wav player needs a Clip. The
 * clips keep whether they are open and running, and tell their listeners when they open, start,
 * stop and close. Members that nothing calls answer their defaults.
 */

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public final class SilentMixerProvider extends MixerProvider {

    private static final Mixer.Info INFO = new Mixer.Info("Silent", "stubs", "Sound card stand-in", "1") {
    };

    private final Mixer mixer = (Mixer) Proxy.newProxyInstance(Mixer.class.getClassLoader(),
            new Class[] {Mixer.class}, new SilentMixer());

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info == null || INFO.equals(info)) {
            return this.mixer;
        }
        throw new IllegalArgumentException("not this provider's mixer: " + info);
    }

    /**
     * Answers for the proxy's own object methods; null where the method is another.
     */
    private static Object objectMethod(Object proxy, Method method, Object[] args, String name) {
        if (method.getName().equals("equals")) {
            return Boolean.valueOf(proxy == args[0]);
        } else if (method.getName().equals("hashCode")) {
            return Integer.valueOf(System.identityHashCode(proxy));
        } else if (method.getName().equals("toString")) {
            return name;
        }
        return null;
    }

    private static Object defaultFor(Class type) {
        if (type == boolean.class) {
            return Boolean.FALSE;
        } else if (type == int.class) {
            return Integer.valueOf(0);
        } else if (type == long.class) {
            return Long.valueOf(0);
        } else if (type == float.class) {
            return Float.valueOf(0);
        }
        return null;
    }

    private static final class SilentMixer implements InvocationHandler {

        public Object invoke(Object proxy, Method method, Object[] args) {
            Object answer = objectMethod(proxy, method, args, "Silent mixer");
            if (answer != null) {
                return answer;
            }
            String name = method.getName();
            if (name.equals("getMixerInfo")) {
                return INFO;
            } else if (name.equals("isLineSupported")) {
                return Boolean.valueOf(supports((Line.Info) args[0]));
            } else if (name.equals("getMaxLines")) {
                return Integer.valueOf(supports((Line.Info) args[0]) ? AudioSystem.NOT_SPECIFIED : 0);
            } else if (name.equals("getLine")) {
                if (!supports((Line.Info) args[0])) {
                    throw new IllegalArgumentException("no such line: " + args[0]);
                }
                return Proxy.newProxyInstance(Clip.class.getClassLoader(), new Class[] {Clip.class},
                        new SilentClip());
            }
            return defaultFor(method.getReturnType());
        }

        private static boolean supports(Line.Info info) {
            return info.getLineClass().isAssignableFrom(Clip.class);
        }
    }

    /**
     * A clip that reads the whole stream it is opened with and keeps its state, without output.
     */
    private static final class SilentClip implements InvocationHandler {

        private final List listeners = new ArrayList();
        private boolean open;
        private boolean running;

        public Object invoke(Object proxy, Method method, Object[] args) throws IOException {
            Object answer = objectMethod(proxy, method, args, "Silent clip");
            if (answer != null) {
                return answer;
            }
            String name = method.getName();
            // Only open with an AudioInputStream opens this clip; open with a format and byte
            // array does nothing here, whereas a real Clip opens with that data.
            if (name.equals("open") && args != null && args[0] instanceof AudioInputStream) {
                if (!this.open) {
                    this.readAll((AudioInputStream) args[0]);
                    this.open = true;
                    this.tell((Line) proxy, LineEvent.Type.OPEN);
                }
            } else if (name.equals("start") || name.equals("loop")) {
                if (this.open && !this.running) {
                    this.running = true;
                    this.tell((Line) proxy, LineEvent.Type.START);
                }
            } else if (name.equals("stop")) {
                if (this.running) {
                    this.running = false;
                    this.tell((Line) proxy, LineEvent.Type.STOP);
                }
            } else if (name.equals("close")) {
                if (this.open) {
                    this.running = false;
                    this.open = false;
                    this.tell((Line) proxy, LineEvent.Type.CLOSE);
                }
            } else if (name.equals("addLineListener")) {
                this.listeners.add(args[0]);
            } else if (name.equals("removeLineListener")) {
                this.listeners.remove(args[0]);
            } else if (name.equals("isRunning")) {
                return Boolean.valueOf(this.running);
            }
            // Every other call, such as getFramePosition or getMicrosecondLength, answers zero,
            // false or null, since no frames are kept.
            return defaultFor(method.getReturnType());
        }

        /** A clip loads all its audio when it opens; this one has nowhere to send it. */
        private void readAll(AudioInputStream stream) throws IOException {
            byte[] buffer = new byte[4096];
            while (stream.read(buffer) > 0) {
            }
        }

        private void tell(Line line, LineEvent.Type type) {
            LineEvent event = new LineEvent(line, type, 0);
            Object[] targets = this.listeners.toArray();
            for (int i = 0; i < targets.length; i++) {
                ((LineListener) targets[i]).update(event);
            }
        }
    }
}

// Stand-in for Unity's com.unity3d.player.UnityPlayerActivity (the engine's host activity). onCreate creates the
// UnityPlayer view as mUnityPlayer. It also plays the game's C# scripts: once onCreate has returned, if the system
// property "unity.calls" names a text file, its lines are played in order on the main thread, as the scripts make
// their calls through AndroidJavaClass:
//   methodName|arg1|arg2...        a public static method of com.taltavik.riextensions.UnityWrapper
//   pkg.Class.methodName|arg...    a public static method of another class (a name with a dot names the class)
//   await|Method[|seconds]         waits until Unity has been sent Method since the line before (30 s, then goes on)
//   wait|milliseconds              lets that much time pass
// Blank lines and lines starting with # are skipped. Arguments are converted to the parameter types String (and
// Object), int, long, float, double, boolean (or their boxes), and String[] (written comma-separated). The main thread
// keeps running while a line waits. Example: initializeUnity|admob_start=x&&buildType=debug|key=value
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class UnityPlayerActivity extends Activity {
    private static final String CALLS_PROPERTY = "unity.calls";
    private static final String WRAPPER_CLASS = "com.taltavik.riextensions.UnityWrapper";
    private static final long DEFAULT_AWAIT_SECONDS = 30;
    private static volatile boolean played = true;
    private static String playedFile;

    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);

        final String callsFile = System.getProperty(CALLS_PROPERTY);
        if (callsFile != null && !callsFile.isEmpty() && !callsFile.equals(playedFile)) {
            // Played once: a later launch in the same process (a restart) does not replay the scripts.
            playedFile = callsFile;
            played = false;
            try {
                new Handler(Looper.getMainLooper()).post(new Script(Files.readAllLines(Paths.get(callsFile), StandardCharsets.UTF_8)));
            } catch (Exception e) {
                System.out.println("unity.calls: cannot run " + callsFile + ": " + e);
                played = true;
            }
        }
    }

    /**
     * Plays the calls file on the main thread, one line at a time, as the scripts do: a line that waits re-posts
     * itself, so the main thread keeps running meanwhile.
     */
    private static final class Script implements Runnable {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final List<String> lines;
        private int next;
        private int previousLineMark;
        private int lineMark;
        private long deadline = -1;

        Script(List<String> lines) {
            this.lines = lines;
        }

        @Override
        public void run() {
            while (next < lines.size()) {
                String line = lines.get(next);
                if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                    next++;
                    continue;
                }
                String[] parts = line.split("\\|", -1);
                String name = parts[0].trim();
                if (deadline < 0) {
                    previousLineMark = lineMark;
                    lineMark = UnityPlayer.getSentMessages().size();
                }
                if (name.equals("await")) {
                    if (deadline < 0) {
                        long seconds = parts.length > 2 ? Long.parseLong(parts[2].trim()) : DEFAULT_AWAIT_SECONDS;
                        deadline = SystemClock.uptimeMillis() + seconds * 1000;
                    }
                    if (!sentSince(previousLineMark, parts[1].trim())) {
                        if (SystemClock.uptimeMillis() < deadline) {
                            handler.postDelayed(this, 20);
                            return;
                        }
                        System.out.println("unity.calls: " + line + " timed out");
                    }
                    deadline = -1;
                    next++;
                } else if (name.equals("wait")) {
                    next++;
                    handler.postDelayed(this, Long.parseLong(parts[1].trim()));
                    return;
                } else {
                    next++;
                    call(line, parts);
                }
            }
            played = true;
            System.out.println("unity.calls: played");
        }

        private static boolean sentSince(int mark, String method) {
            List<String> messages = UnityPlayer.getSentMessages();
            for (int i = mark; i < messages.size(); i++) {
                if (messages.get(i).split(" ", 3)[1].equals(method)) return true;
            }
            return false;
        }
    }

    private static void call(String line, String[] parts) {
        String name = parts[0].trim();
        String className = WRAPPER_CLASS;
        if (name.contains(".")) {
            className = name.substring(0, name.lastIndexOf('.'));
            name = name.substring(name.lastIndexOf('.') + 1);
        }
        int argumentCount = parts.length - 1;
        Method method = null;
        try {
            method = findMethod(Class.forName(className), name, argumentCount);
        } catch (ClassNotFoundException e) {
            // reported below
        }
        if (method == null) {
            System.out.println("unity.calls: no " + className + "." + name + " with " + argumentCount + " arguments, skipped: " + line);
            return;
        }
        try {
            Class<?>[] types = method.getParameterTypes();
            Object[] arguments = new Object[argumentCount];
            for (int i = 0; i < argumentCount; i++) {
                arguments[i] = toParameter(parts[i + 1], types[i]);
            }
            Object result = method.invoke(null, arguments);
            if (result != null) System.out.println("unity.calls: " + name + " returned " + result);
        } catch (InvocationTargetException e) {
            System.out.println("unity.calls: " + line + " threw " + e.getCause());
            e.getCause().printStackTrace();
        } catch (Exception e) {
            System.out.println("unity.calls: " + line + " failed: " + e);
        }
    }

    /** Whether the calls file has been played to its end (true when there is none). */
    public static boolean isPlayed() {
        return played;
    }

    private static Method findMethod(Class<?> wrapper, String name, int argumentCount) {
        for (Method method : wrapper.getMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.getName().equals(name)
                    && method.getParameterTypes().length == argumentCount) {
                return method;
            }
        }
        return null;
    }

    private static Object toParameter(String value, Class<?> type) {
        if (type == int.class || type == Integer.class) return Integer.parseInt(value.trim());
        if (type == long.class || type == Long.class) return Long.parseLong(value.trim());
        if (type == float.class || type == Float.class) return Float.parseFloat(value.trim());
        if (type == double.class || type == Double.class) return Double.parseDouble(value.trim());
        if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(value.trim());
        if (type == String[].class) return value.isEmpty() ? new String[0] : value.split(",", -1);
        if (type.isAssignableFrom(String.class)) return value;
        throw new IllegalArgumentException("parameter type " + type.getName() + " cannot be given in a calls file");
    }
}

// Stand-in for Unity's com.unity3d.player.UnityPlayerActivity (the engine's host activity). onCreate creates the
// UnityPlayer view as mUnityPlayer. It also plays the game's C# scripts: once onCreate has returned (a message
// posted to the main thread), if the system property "unity.calls" names a text file, each line of it is one call
// of a public static method of com.taltavik.riextensions.UnityWrapper, made in order by reflection, as the scripts
// make them through AndroidJavaClass. Line format: methodName|arg1|arg2... ; blank lines and lines starting with #
// are skipped. Arguments are converted to the parameter types String (and Object), int, long, float, double,
// boolean, and String[] (written comma-separated). Example: initializeUnity|admob_start=x&&buildType=debug|key=value
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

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

    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);

        final String callsFile = System.getProperty(CALLS_PROPERTY);
        if (callsFile != null && !callsFile.isEmpty()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    makeScriptCalls(callsFile);
                }
            });
        }
    }

    private static void makeScriptCalls(String callsFile) {
        List<String> lines;
        Class<?> wrapper;
        try {
            lines = Files.readAllLines(Paths.get(callsFile), StandardCharsets.UTF_8);
            wrapper = Class.forName(WRAPPER_CLASS);
        } catch (Exception e) {
            System.out.println("unity.calls: cannot run " + callsFile + ": " + e);
            return;
        }
        for (String line : lines) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
            String[] parts = line.split("\\|", -1);
            String name = parts[0].trim();
            int argumentCount = parts.length - 1;
            Method method = findMethod(wrapper, name, argumentCount);
            if (method == null) {
                System.out.println("unity.calls: no UnityWrapper." + name + " with " + argumentCount + " arguments, skipped: " + line);
                continue;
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
        if (type == int.class) return Integer.parseInt(value.trim());
        if (type == long.class) return Long.parseLong(value.trim());
        if (type == float.class) return Float.parseFloat(value.trim());
        if (type == double.class) return Double.parseDouble(value.trim());
        if (type == boolean.class) return Boolean.parseBoolean(value.trim());
        if (type == String[].class) return value.isEmpty() ? new String[0] : value.split(",", -1);
        if (type.isAssignableFrom(String.class)) return value;
        throw new IllegalArgumentException("parameter type " + type.getName() + " cannot be given in a calls file");
    }
}

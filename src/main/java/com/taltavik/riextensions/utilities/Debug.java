/*
 * Sends diagnostic text to standard output only while allowPrinting, set through allowPrint, is
 * true. Each print overload converts its value with String.valueOf and passes it to print(String),
 * which adds a fixed prefix. printException and printLoadingTag send their output through that
 * same path.
 */
package com.taltavik.riextensions.utilities;

public class Debug {
    //<editor-fold desc="debug config">

    public static boolean enabled;

    private static long loadingTagTime = 0;
    //</editor-fold>

    //<editor-fold desc="collisions">

    public static boolean allowPrinting = false;

    public static void allowPrint(boolean value)
    {
        allowPrinting = value;
    }

    public static void print(String text)
    {
        if(!allowPrinting)
            return;

        System.out.println("<<RI_EXTENSIONS>>  "+text);
    }
    public static void print(int i)
    {
        print(String.valueOf(i));
    }
    public static void print(float f)
    {
        print(String.valueOf(f));
    }
    public static void print(double d)
    {
        print(String.valueOf(d));
    }
    public static void print(Object obj)
    {
        print(String.valueOf(obj));
    }
    public static void print(String s, Object obj)
    {
        if(!allowPrinting)
            return;
        System.out.println("<<RI_EXTENSIONS>>  "+s);
    }

    public static void printException(String tag, Throwable exception) {
        if(!allowPrinting)
            return;
        print("=========================Exception==============================");
        print("TAG:\t" + tag);
        print("EXCEPTION:\t" + exception);
        print("STACK_TRACE:\t");
        // The stack trace goes to System.err through printStackTrace rather than through print, so
        // it lacks the prefix. It still appears only when printing is allowed, because of the
        // check above.
        exception.printStackTrace();
        print("====================================================================");
    }

    public static final Object INFO = "info";
    public static final Object SOUND = "sound";
    public static final Object GAME_POPUP = "game_popup";
    public static final Object WARNING = "warning";
    public static final Object ENGINE = "engine";



    public static boolean showCollisionsAndPath = false;

    //</editor-fold>

    //<editor-fold desc="print methods">
    public static void printLoadingTag(String tag) {
        print("[LOAD TIME]: " + (System.currentTimeMillis() - loadingTagTime) + ": " + tag);
        // The timestamp is reset even when printing is off, so each reported value is the gap
        // since the previous call. Because loadingTagTime starts at 0, the first call reports the
        // full current epoch milliseconds.
        loadingTagTime = System.currentTimeMillis();
    }
    //</editor-fold>
}

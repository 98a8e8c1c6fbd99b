/*
 * Holds a context set by init, and gives a throwable the call stack of the code that asks for it.
 */
package helper;

import android.content.Context;

import java.util.Arrays;

/**
 * Keeps the application context and fills in stack traces for throwables the app builds itself.
 */
public class ContextHelper {

    private static Context sContext = null;

    public static void init( Context context )
    {
        sContext = context;
    }

    /**
     * Sets the throwable's stack trace to the current call stack, starting at the caller of this
     * method.
     */
    public static void setStackTrace( Throwable throwable )
    {
        // Index 0 of this new stack is setStackTrace itself, so copying from index 1 drops that
        // frame.
        StackTraceElement[] stack = new Throwable().getStackTrace();
        throwable.setStackTrace( Arrays.copyOfRange( stack, 1, stack.length ) );
    }
}

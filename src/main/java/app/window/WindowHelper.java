/*
 * Shows the user centre's pages one at a time as a single window and keeps the rest on a stack.
 * showHomePage must run first, because it resets state and stores the WindowManager and the close
 * listener that show, goBack and closeAll then use. show pushes a page and swaps it in. goBack
 * pops the top page and swaps the one below back in, closing everything once the stack is empty.
 */
package app.window;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.valnonor.sdk.domain.HamePageMessage;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The user centre: its pages shown one at a time in a window over the game, as a stack.
 */
public class WindowHelper {
    /** The page on screen, null while the user centre is closed. */
    public static View windowView;
    /**
     * The top of the stack is the page on screen, and the home page sits at the bottom.
     */
    private static final Deque<View> pages = new ArrayDeque<>();
    private static WindowManager windowManager;
    private static HamePageMessage closeMessage;

    /** Opens the home page; closeMessage is told when the user centre closes. */
    public static void showHomePage(Context context, HamePageMessage message) {
        // Clears any user centre already open first, so repeated calls never leave two windows
        // attached.
        dismiss();
        closeMessage = message;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        show(new HomePage(context).getView());
    }

    /** Opens a page over the one shown. */
    public static void show(View page) {
        pages.push(page);
        attach(page);
    }

    /**
     * Removing the old view first keeps at most one page in the WindowManager. A covered page
     * stays on the stack and goBack adds it again. With TYPE_APPLICATION and no flags, the window
     * is full-screen, takes focus and needs the token of an activity context.
     */
    private static void attach(View page) {
        if (windowView != null) {
            windowManager.removeView(windowView);
        }
        windowManager.addView(page, new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION, 0, PixelFormat.TRANSLUCENT));
        windowView = page;
    }

    /** Back to the page before; from the home page, closes the user centre. Closed, does nothing. */
    public static void goBack() {
        // Example: with the stack [detail, home], the first call drops detail and adds home again;
        // the second drops home, finds the stack empty and closes.
        if (pages.poll() == null) {
            return;
        }
        if (pages.isEmpty()) {
            closeAll();
        } else {
            attach(pages.peek());
        }
    }

    public static void closeAll() {
        dismiss();
        closeMessage.sendMessage(true);
    }

    /** Removes the window without telling anyone. */
    public static void dismiss() {
        if (windowView != null) {
            windowManager.removeView(windowView);
        }
        windowView = null;
        pages.clear();
    }
}

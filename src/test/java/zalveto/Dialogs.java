package zalveto;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import org.jdesktop.application.Application;

import zalveto.ihm.PrintingPreviewDialog;

/**
 * Test support: a fresh USER_DIR, and the modal dialogs answered as a user would, so that no test
 * waits on one: a file chooser approves nextFile, any other dialog is read and closed. The print
 * preview is left to the test.
 */
public class Dialogs {

    /** Title and message of every dialog closed so far. */
    public static final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
    public static volatile File nextFile;
    private static Timer timer;

    /** To be called before any class of the program is loaded: they read USER_DIR once. */
    public static File userDir() throws IOException {
        File dir = Files.createTempDirectory("zalveto").toFile();
        System.setProperty("USER_DIR", dir.getPath());
        answer();
        return dir;
    }

    private static synchronized void answer() {
        if (timer != null) {
            return;
        }
        // An exception in a Swing timer's action would stop it for good.
        timer = new Timer(50, e -> {
            try {
                answerShowingDialogs();
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
        });
        timer.start();
    }

    /** Starts the program as its command does, and returns it once its window shows. */
    public static ZalveToApp start() throws Exception {
        ZalveToApp.main(new String[0]);
        while (true) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JFrame && w.isShowing()) {
                    return Application.getInstance(ZalveToApp.class);
                }
            }
            Thread.sleep(50);
        }
    }

    private static void answerShowingDialogs() {
        for (Window w : Window.getWindows()) {
            if (!(w instanceof JDialog) || !w.isShowing() || !((JDialog) w).isModal() || w instanceof PrintingPreviewDialog) {
                continue;
            }
            JFileChooser chooser = find((Container) w, JFileChooser.class);
            if (chooser != null) {
                chooser.setSelectedFile(nextFile);
                chooser.approveSelection();
            } else {
                JOptionPane pane = find((Container) w, JOptionPane.class);
                seen.add(((JDialog) w).getTitle() + ": " + (pane == null ? "" : pane.getMessage()));
                w.dispose();
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                return (T) child;
            }
            T found = child instanceof Container ? find((Container) child, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public static <T> T named(Container c, String name) {
        for (Component child : c.getComponents()) {
            if (name.equals(child.getName())) {
                return (T) child;
            }
            T found = child instanceof Container ? named((Container) child, name) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}

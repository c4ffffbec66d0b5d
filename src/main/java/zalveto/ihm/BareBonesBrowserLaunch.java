/*
 * Opens a URL or a file path in a browser, through Desktop.browse where supported, otherwise by
 * running the system's opener command.
 */
package zalveto.ihm;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;

/**
 * Opens a page, given by its URL or its file path, in the system's browser.
 */
public class BareBonesBrowserLaunch {

    public static void openURL(String url) throws Exception {
        // Text without "://" is taken as a file path and turned into a file: URI, relative paths
        // resolving against the working directory.
        URI uri = url.contains("://") ? new URI(url) : new File(url).toURI();
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(uri);
            return;
        }
        String os = System.getProperty("os.name");
        String[] command;
        if (os.startsWith("Mac")) {
            command = new String[]{"open", uri.toString()};
        } else if (os.startsWith("Windows")) {
            command = new String[]{"rundll32", "url.dll,FileProtocolHandler", uri.toString()};
        } else {
            // xdg-open follows $BROWSER.
            command = new String[]{"xdg-open", uri.toString()};
        }
        // exec starts the command without waiting for it, so only a failure to start it throws.
        Runtime.getRuntime().exec(command);
    }
}

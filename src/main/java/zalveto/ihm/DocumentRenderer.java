package zalveto.ihm;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.JEditorPane;

/**
 * Prints the HTML document of an editor pane, laid out to the page's width over as many pages as
 * it takes.
 */
public class DocumentRenderer implements Printable {

    private JEditorPane printPane;

    public void print(JEditorPane pane) throws PrinterException {
        // A pane of its own on the same document, so the preview keeps its layout.
        printPane = new JEditorPane();
        printPane.setContentType(pane.getContentType());
        printPane.setDocument(pane.getDocument());
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintable(this);
        if (job.printDialog()) {
            job.print();
        }
    }

    public int print(Graphics g, PageFormat pageFormat, int pageIndex) {
        // Laid out to the page's width, scaled down where the content needs more.
        double scale = Math.min(1, pageFormat.getImageableWidth() / printPane.getMinimumSize().width);
        int width = (int) (pageFormat.getImageableWidth() / scale);
        int pageHeight = (int) (pageFormat.getImageableHeight() / scale);
        printPane.setSize(width, Short.MAX_VALUE);
        int height = printPane.getPreferredSize().height;
        printPane.setSize(width, height);
        if (pageIndex * pageHeight >= height) {
            return NO_SUCH_PAGE;
        }
        Graphics2D g2 = (Graphics2D) g;
        g2.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
        g2.scale(scale, scale);
        g2.translate(0, -pageIndex * pageHeight);
        g2.clipRect(0, pageIndex * pageHeight, width, pageHeight);
        printPane.print(g2);
        return PAGE_EXISTS;
    }
}

/*
 * Shows a modal preview of a dive plan and lets the user print it or export it as HTML or CSV. The
 * constructor reads the segments, deco model and deco info from a DiveTableModel, then renders
 * them to HTML with data2html into a read-only editor pane. The buttons print that pane, write an
 * HTML or CSV file, or close the dialog, and every button closes the dialog once its action ends.
 * The border checkbox re-renders the preview. The image URL fields are shared state: an HTML
 * export overwrites them with file URLs, and later renders keep using those.
 */
package zalveto.ihm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import zalveto.decomodel.ZHL16B_GF;
import zalveto.dive.DecoInfo;
import zalveto.dive.DiveSegment;
import zalveto.dive.DiveTableModel;

@SuppressWarnings("serial")
public class PrintingPreviewDialog extends javax.swing.JDialog {

	/**
	 * Directory that receives exported icon copies and where both file choosers start, read from
	 * the USER_DIR system property.
	 */
	private static final String user_dir=System.getProperty("USER_DIR");
	/**
	 * Icon URLs start as classpath resources next to this class. data2html(true) replaces them
	 * with file URLs under user_dir, and they are never reset.
	 */
	private URL ascentURL=getClass().getResource("resources/ascent.png");
	private URL descentURL=getClass().getResource("resources/descent.png");
	private URL cteDepthURL=getClass().getResource("resources/arrow_right.png");
	private URL stopURL=getClass().getResource("resources/stop.png");
	private URL stopNswitchURL=getClass().getResource("resources/stop_gas_switch.png");
	private URL smileURL=getClass().getResource("resources/emoticon_smile.png");
	private static final ResourceBundle bundle =ResourceBundle.getBundle("zalveto/ihm/resources/PrintingPreviewDialog");

	private DiveSegment[] data;
	private DecoInfo info;
	private ZHL16B_GF model;
	private String title;
	/**
	 * Drives both the checkbox's initial state and the table's border attribute (1 or 0) in the
	 * generated HTML.
	 */
	private boolean showBorders=false;

    /** Creates new form PrintingPreviewDialog */
    public PrintingPreviewDialog(JFrame parent, DiveTableModel dtm, String title) {
        // The second argument makes the dialog modal, so setVisible(true) at the end blocks until
        // the dialog is disposed.
        super(parent, true);
        // Must run first, because it creates jEditorPane1, which the lines below fill.
        initComponents();
		data=dtm.getDiveSegmentData();
		model=dtm.getDecoModel();
		info=dtm.getDecoInfo();
		this.title=title;

		// The content type is set before the text so the string is parsed as HTML rather than
		// shown as source.
		jEditorPane1.setContentType("text/html");
		// The preview uses classpath icon URLs, not the exported file copies.
		jEditorPane1.setText( data2html(false) );

		java.awt.Dimension tailleEcran = java.awt.Toolkit.getDefaultToolkit().getScreenSize();

		// Target size is a third of the screen width and half its height, raised to the preferred
		// size and capped at the screen size. For a 1920x1080 screen and a 500x600 preferred size,
		// the result is 640x600.
		int sizeX=tailleEcran.width/3;
		int sizeY=tailleEcran.height/2;
		int PSizeX=this.getPreferredSize().width;
		int PSizeY=this.getPreferredSize().height;

		this.setSize(min(tailleEcran.width,max(sizeX,PSizeX)),min(tailleEcran.height,max(sizeY,PSizeY)));

        this.setLocationRelativeTo(parent);
		this.setVisible(true);
    }

	private int min(int a,int b){
		return a>b?b:a;
	}
	private int max(int a,int b){
		return a>b?a:b;
	}
	/**
	 * Formats a value for the table and CSV. Negatives give an empty string. Values within 0.001
	 * of an integer are rounded, but the int is widened back to double, so 12.0004 gives "12.0".
	 * Other values are rounded to one decimal, so 3.14 gives "3.1" and 2.46 gives "2.5".
	 */
	private String d2s(double v){
		if(v < 0.0) return "";
		if(Math.abs(v-Math.round(v))<0.001){
			v=Math.round(v);
			return Double.toString((int)v);
		}
		v=Math.round(v*10)/10d;// Arrondi à 0,1 près
		return Double.toString(v);
	}
	/**
	 * Builds the whole page as one string: a header, then a two-cell outer table with the segment
	 * table on the left and the model name plus deco info on the right. With localpicts true it
	 * adds a doctype and head and points icons at user_dir files, ready for export.
	 */
	private String data2html(boolean localpicts){

		// Alternates row shading: the first row gets #dddddd, the next #eeeeee, and so on.
		boolean flipflop=true;

		// Any URL exception is only printed, and the fields keep their previous values.
		if(localpicts) try{// point the images at the copies written to user_dir
			ascentURL=new URL("file://"+user_dir+"/ascent.png");
			descentURL=new URL("file://"+user_dir+"/descent.png");
			cteDepthURL=new URL("file://"+user_dir+"/arrow_right.png");
			stopURL=new URL("file://"+user_dir+"/stop.png");
			stopNswitchURL=new URL("file://"+user_dir+"/stop_gas_switch.png");
			smileURL=new URL("file://"+user_dir+"/emoticon_smile.png");
		}catch(Exception e){ e.printStackTrace(); }

		// Only the exported file gets a doctype, title and UTF-8 meta tag. The preview pane just
		// needs the opening html tag.
		String s= localpicts ? "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 3.2 Final//EN\">"+
					"<html><head><title>ZalveTo - Jean Dupont / Example Lab</title>"+
					"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></head>" : "<html>";

		String borders= showBorders? "1":"0";

		s+="<body><h1>OpenDivePlan</h1>"+
			bundle.getString("Generated_on")+" "+DateFormat.getDateInstance().format(new Date())+
			"<br><a href='http://zalveto.example'>http://zalveto.example</a>"+
			"<br><table border=0 cellspacing=10><tr><td><table border=" + borders + " cellspacing=0>"+
			"<caption align=bottom>"+
			bundle.getString("Do_not_use_for_real_diving")+
			"</caption>"+
			"<tr bgcolor='#cccccc'><td colspan=6 align=center><b>"+title+"</b></td></tr>"+
			"<tr bgcolor='#cccccc'><td>&nbsp;</td><td ALIGN=center>"+bundle.getString("Depth")+
			"</td><td ALIGN=center>"+bundle.getString("Runtime")+
			"</td><td ALIGN=center>"+bundle.getString("Time")+
			"</td><td ALIGN=center>"+bundle.getString("Mix")+
			"</td><td ALIGN=center>"+bundle.getString("Speed")+
			"</td><td ALIGN=center>"+bundle.getString("Circuit")+
			"</td></tr>";


		// Stops at the first segment whose canBeUsed() is false, so later segments are never shown
		// even if usable.
		for(int row=0;row<data.length && data[row].canBeUsed();row++) {

			String color=flipflop?"#dddddd":"#eeeeee";
			flipflop=!flipflop;
			s+="<tr bgcolor='"+color+"'>";

			// The segment type picks the icon in the first column. A type not listed adds no cell,
			// which shifts that row's remaining cells one column left.
			switch(data[row].type){
			case 3:
				s+="<td ALIGN=center><img border=0 src='" + ascentURL + "'></td>";
				break;
			// Type 1 shows the ascent icon only when the previous row is deeper. Otherwise,
			// including the first row, it shows the descent icon.
			case 1:
				if(row>0 && data[row-1].depth>data[row].depth)
					s+="<td ALIGN=center><img border=0 src='" + ascentURL + "'></td>";
				else
					s+="<td ALIGN=center><img border=0 src='" + descentURL + "'></td>";
				break;
			case 4:
				// The gas-switch icon appears when the mix name differs from the previous row's.
				if(row>0 && !data[row-1].mix.getName().equals(data[row].mix.getName()))
					s+="<td ALIGN=center><img border=0 src='" + stopNswitchURL + "'></td>";
				else
					s+="<td ALIGN=center><img border=0 src='" + stopURL + "'></td>";
				break;
			case 2:
				s+="<td ALIGN=center><img border=0 src='" + cteDepthURL + "'></td>";
				break;
			case 5:
				s += "<td ALIGN=center><img border=0 src='" + smileURL + "'></td>";
				break;
			}

			s+="<td ALIGN=center><b>"+d2s(data[row].depth)+
				"</b></td><td ALIGN=center><b>"+d2s(data[row].runtime)+
				"</b></td><td ALIGN=center><b>"+d2s(data[row].time)+
				"</b></td><td ALIGN=center><b>"+data[row].mix.getName() +
				"</b></td>";

			// A rate of zero or below gives a non-breaking space so the cell keeps its height,
			// rather than d2s's empty or "0.0" output.
			String aux = data[row].rate>0.0 ? d2s(data[row].rate) : "&nbsp;";

			s+= "<td ALIGN=center><b>"+ aux +"</b></td>"+
				"<td ALIGN=center><b>"+data[row].circuit+"</b></td>"+
				"</tr>";
		}
		s+="</table></td><td valign=top>";
		// Model name and deco parameter summary head the right-hand cell, followed by the HTML
		// that DecoInfo supplies.
		s+="<center><h3>"+model.getName()+" "+model.decoInfos()+"</h3></center>";
		s+=info.getHTML();
		s+="</td></tr></table></body></html>";
		return s;
	}
	/**
	 * Builds semicolon-separated lines ending in CRLF, with runtime first, unlike the HTML table.
	 * Rows stop at the first unusable segment, as in data2html. Rate goes through d2s directly, so
	 * a negative rate gives an empty field and zero gives "0.0".
	 */
	private String data2csv(){
		final String CRLF="\r\n";
		String aux = "Runtime; Depth; Time; Mix; Speed; Circuit" + CRLF;
		for(int row=0;row<data.length && data[row].canBeUsed();row++) {
			aux += d2s(data[row].runtime)+"; "+
				d2s(data[row].depth)+"; "+
				d2s(data[row].time)+"; "+
				data[row].mix.getName() +"; "+
				d2s(data[row].rate)+"; "+
				data[row].circuit+ CRLF;
		}
		return aux;
	}

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        jButton1 = new javax.swing.JButton();
        jButton2 = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        jEditorPane1 = new javax.swing.JEditorPane();
        jButton3 = new javax.swing.JButton();
        jButton4 = new javax.swing.JButton();
        jCheckBox1 = new javax.swing.JCheckBox();

		// Closing with the window button disposes the dialog, the same as jButton1.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // Button and dialog texts come from the application framework's resource map for this
        // class. The HTML body labels come from the separate ResourceBundle.
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(zalveto.ZalveToApp.class).getContext().getResourceMap(PrintingPreviewDialog.class);
        setTitle(resourceMap.getString("Form.title")); // NOI18N
        setName("Form"); // NOI18N

        jButton1.setText(resourceMap.getString("jButton1.text")); // NOI18N
        jButton1.setName("jButton1"); // NOI18N
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            @Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        jButton2.setText(resourceMap.getString("jButton2.text")); // NOI18N
        jButton2.setName("jButton2"); // NOI18N
        jButton2.addActionListener(new java.awt.event.ActionListener() {
            @Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });

        jScrollPane1.setName("jScrollPane1"); // NOI18N

        jEditorPane1.setEditable(false);
        jEditorPane1.setName("jEditorPane1"); // NOI18N
        jScrollPane1.setViewportView(jEditorPane1);

        jButton3.setText(resourceMap.getString("jButton3.text")); // NOI18N
        jButton3.setName("jButton3"); // NOI18N
        jButton3.addActionListener(new java.awt.event.ActionListener() {
            @Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton3ActionPerformed(evt);
            }
        });

        jButton4.setText(resourceMap.getString("jButton4.text")); // NOI18N
        jButton4.setName("jButton4"); // NOI18N
        jButton4.addActionListener(new java.awt.event.ActionListener() {
            @Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton4ActionPerformed(evt);
            }
        });

        // The checkbox starts in step with showBorders, so the first preview and the box agree.
        jCheckBox1.setSelected(showBorders);
        jCheckBox1.setText(resourceMap.getString("jCheckBox1.text")); // NOI18N
        jCheckBox1.setName("jCheckBox1"); // NOI18N
        jCheckBox1.addActionListener(new java.awt.event.ActionListener() {
            @Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCheckBox1ActionPerformed(evt);
            }
        });

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                    .add(org.jdesktop.layout.GroupLayout.LEADING, jScrollPane1)
                    .add(org.jdesktop.layout.GroupLayout.LEADING, layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                        .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                            .add(jButton2)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButton3)
                            .add(6, 6, 6)
                            .add(jButton4)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                            .add(jButton1))
                        .add(jCheckBox1)))
                .addContainerGap())
        );

        // Gives the four buttons one common width.
        layout.linkSize(new java.awt.Component[] {jButton1, jButton2, jButton3, jButton4}, org.jdesktop.layout.GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .add(jScrollPane1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 247, Short.MAX_VALUE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jCheckBox1)
                .add(18, 18, 18)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jButton1)
                    .add(jButton3)
                    .add(jButton2)
                    .add(jButton4))
                .addContainerGap())
        );

        // The constructor reads the packed preferred size after this returns.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Closes without any output.
     */
    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
            dispose();
    }//GEN-LAST:event_jButton1ActionPerformed

    /**
     * Prints the editor pane's current content, so the border setting shown in the preview is what
     * gets printed. A failure is reported in a dialog, and the dialog closes either way.
     */
    private void jButton2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton2ActionPerformed
		try{
			DocumentRenderer dr=new DocumentRenderer();
			dr.print(this.jEditorPane1);
		}catch(Exception ex){
			JOptionPane.showMessageDialog(this,"Printing error!\nNested exception is:\n"+ex.toString()+"\n","Error",JOptionPane.ERROR_MESSAGE);
		}
		dispose();
    }//GEN-LAST:event_jButton2ActionPerformed

    /**
     * Saves the CSV text to a chosen file. Cancelling the chooser still closes the dialog.
     */
    private void jButton4ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton4ActionPerformed
        JFileChooser fc=new JFileChooser(user_dir);
		fc.setFileFilter(new javax.swing.filechooser.FileFilter(){
            @Override
			public boolean accept(java.io.File pathname){
                    return pathname.getName().toLowerCase().endsWith(".csv");
            }
            @Override
			public String getDescription(){
                    return "CSV files";
            }
		});
		int returnVal=fc.showSaveDialog(this);
		if(returnVal==JFileChooser.APPROVE_OPTION){
			try{
                // The extension is added only when missing, case-insensitively: "plan" becomes
                // "plan.csv", while "Plan.CSV" is kept as is.
                String fpath=fc.getSelectedFile().getCanonicalPath();
                if(!fpath.toLowerCase().endsWith(".csv"))
                    fpath+=".csv";
				FileWriter fw=new FileWriter(fpath);
				fw.write(data2csv());
				fw.close();
			}catch(Exception e){
				JOptionPane.showMessageDialog(this,"Unable to export as CSV:\n"+e.toString()+"\n","Error",JOptionPane.ERROR_MESSAGE);
			}
		}
        dispose();
    }//GEN-LAST:event_jButton4ActionPerformed

	/**
	 * Copies a stream to a file in 1024-byte chunks and closes the input stream it is given. If
	 * reading or writing throws, neither stream is closed by this method.
	 */
	private void fcopy(InputStream is,String dest) throws Exception {
		FileOutputStream fos=new FileOutputStream(dest);
		byte[] iobuff=new byte[1024];
		int bytes;
		while ((bytes=is.read(iobuff))!=-1)
			fos.write(iobuff, 0, bytes);
		is.close();
		fos.close();
	}

    /**
     * Writes the export-ready HTML to the chosen file, then copies the six icons into user_dir and
     * opens the file with BareBonesBrowserLaunch.
     */
    private void jButton3ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton3ActionPerformed
        JFileChooser fc=new JFileChooser(user_dir);
		fc.setFileFilter(new javax.swing.filechooser.FileFilter(){
            @Override
			public boolean accept(java.io.File pathname){
                    return pathname.getName().toLowerCase().endsWith(".html");
            }
            @Override
			public String getDescription(){
                    return "HTML files";
            }
		});
		int returnVal=fc.showSaveDialog(this);
		if(returnVal==JFileChooser.APPROVE_OPTION){
			try{
                String fpath=fc.getSelectedFile().getCanonicalPath();
                if(!fpath.toLowerCase().endsWith(".html"))
                    fpath+=".html";
				FileWriter fw=new FileWriter(fpath);
				// Called before the icons are copied. It switches the icon fields to file URLs in
				// user_dir, not in the chosen file's folder, so the saved page refers to the
				// copies made below.
				fw.write(data2html(true));
				fw.close();
				fcopy(getClass().getResourceAsStream("resources/ascent.png"),user_dir+File.separator+"ascent.png");
				fcopy(getClass().getResourceAsStream("resources/descent.png"),user_dir+File.separator+"descent.png");
				fcopy(getClass().getResourceAsStream("resources/stop.png"),user_dir+File.separator+"stop.png");
				fcopy(getClass().getResourceAsStream("resources/arrow_right.png"),user_dir+File.separator+"arrow_right.png");
				fcopy(getClass().getResourceAsStream("resources/stop_gas_switch.png"),user_dir+File.separator+"stop_gas_switch.png");
				fcopy(getClass().getResourceAsStream("resources/emoticon_smile.png"),user_dir+File.separator+"emoticon_smile.png");
				// Reached only if the write and all six copies succeed. Any earlier exception
				// skips the browser launch and shows an error.
				BareBonesBrowserLaunch.openURL(fpath);
			}catch(Exception e){
				e.printStackTrace();
				JOptionPane.showMessageDialog(this,"Unable to export as HTML:\n"+e.toString()+"\n","Error",JOptionPane.ERROR_MESSAGE);
			}
		}
        dispose();
    }//GEN-LAST:event_jButton3ActionPerformed

    private void jCheckBox1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jCheckBox1ActionPerformed
		// The flag is read back into data2html, which rebuilds the entire preview.
		showBorders=jCheckBox1.isSelected();
		jEditorPane1.setText( data2html(false) );
    }//GEN-LAST:event_jCheckBox1ActionPerformed


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jButton1;
    private javax.swing.JButton jButton2;
    private javax.swing.JButton jButton3;
    private javax.swing.JButton jButton4;
    private javax.swing.JCheckBox jCheckBox1;
    private javax.swing.JEditorPane jEditorPane1;
    private javax.swing.JScrollPane jScrollPane1;
    // End of variables declaration//GEN-END:variables

}

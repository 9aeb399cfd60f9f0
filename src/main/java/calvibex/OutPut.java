/*
 * Displays a fixed-size log window whose text area other code fills through setText and addText.
 * Its buttons hide the window, save the text to a chosen log file, clear the text, or clear it and
 * start a new discovery round through Globals. Saving asks Utilities for a file, writes the
 * trimmed text followed by CR LF, and reports problems through one MessageBox reused for every
 * message.
 */
package calvibex;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class OutPut extends JFrame {
    /**
     * Set on each save. It is null when no file was chosen, and then nothing is written.
     */
    private File LogFile = null;
    private Utilities utils = new Utilities();
    private MessageBox MyMsg = new MessageBox();
    /**
     * Bytes 10 and 13 are line feed and carriage return, written after the text as CR then LF.
     */
    private byte LF =10;
    private byte CR = 13;



    private void startSave()
    {
        // The description is set before setFile so that it applies to this file request.
        utils.setDescription("log file *.log");
        LogFile = utils.setFile("log");

        if (LogFile != null) {
            saveLog();
        }
    }

    private void saveLog() {
        String data;
        data = this.jTextArea1.getText();
        // Trimming makes a text area holding only blank lines count as empty, so it shows "No data
        // to save" instead of writing a file.
        data = data.trim();

        if (data.length() > 0) {
            FileOutputStream out = null;
            try {
                // FileOutputStream truncates an existing file, so each save replaces the earlier
                // log instead of appending to it.
                out = new FileOutputStream(LogFile);
                DataOutputStream s = new DataOutputStream(out);
                    // getBytes uses the platform default charset, so how non-ASCII text is written
                    // depends on the machine.
                    s.write(data.getBytes());
                    s.write(CR);
                    s.write(LF);
                    s.flush();

                // Closing s also closes out. The close in finally covers the case where an
                // exception skipped this line.
                s.close();
            } catch (Exception e) {
                System.out.println("output error" + e.getMessage());
                MyMsg.setBoxMsg("Error saving log file: " + e.getMessage());
                MyMsg.show();
            } finally {
                try {
                    if (out != null) out.close();
                } catch (Exception e) {
                }
            }
        } else {
            // MyMsg's type is never changed here, so both messages appear as information dialogs
            // showing only the text and an OK button.
            MyMsg.setBoxTitle("error");
            MyMsg.setBoxMsg("No data to save");
            MyMsg.setBoxOptionType(5);
            MyMsg.show();
        }
    }


    public OutPut() {

        try {
            // The look and feel must be set before initComponents creates the components. If it
            // cannot be loaded, the exceptions are ignored and the current one stays.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (UnsupportedLookAndFeelException ex) {
        } catch (ClassNotFoundException ex) {
        } catch (InstantiationException ex) {
        } catch (IllegalAccessException ex) {
        }

        // This setting affects only the Metal look and feel.
        UIManager.put("swing.boldMetal", Boolean.FALSE);

        initComponents();
        // Read after initComponents, since jButton1 exists only from then on; it gives the frame
        // the buttons' background color.
        getContentPane().setBackground(jButton1.getBackground());

    }

    public void setText(String text) {
        jTextArea1.setText(text);
    }

    public String getText() {
        return jTextArea1.getText();
    }

    public void addText(String text) {
        // Each call adds the text and a CR LF pair, while setText adds no line ending.
        jTextArea1.setText(jTextArea1.getText() + text + "\r\n");
    }

    private void initComponents() {

        jScrollPane1 = new JScrollPane();
        jTextArea1 = new JTextArea();
        jButton1 = new JButton();
        jButton2 = new JButton();
        jButton3 = new JButton();
        jButton4 = new JButton();

        // The newline is part of the title string as given.
        setTitle("ACTIVITY\n");
        setResizable(false);

        // These set only the text area's preferred size; the scroll pane around it is held at 450
        // by 400 by the layout.
        jTextArea1.setColumns(20);
        jTextArea1.setRows(5);
        jScrollPane1.setViewportView(jTextArea1);

        jButton1.setFont(new java.awt.Font("Lucida Grande", 0, 10));
        jButton1.setText("hide");
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        jButton2.setFont(new java.awt.Font("Lucida Grande", 0, 10));
        jButton2.setText("Refresh");
        jButton2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });

        jButton3.setFont(new java.awt.Font("Lucida Grande", 0, 10));
        jButton3.setText("save");
        jButton3.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton3ActionPerformed(evt);
            }
        });

        jButton4.setText("clear");
        jButton4.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton4ActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // One row holds the scroll pane and the next holds the buttons in the order hide, save,
        // clear, Refresh, with fixed gaps, each row starting 10 pixels from the left.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addGap(10, 10, 10)
                                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 450, GroupLayout.PREFERRED_SIZE))
                        .addGroup(layout.createSequentialGroup()
                                .addGap(10, 10, 10)
                                .addComponent(jButton1, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE)
                                .addGap(20, 20, 20)
                                .addComponent(jButton3, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
                                .addGap(130, 130, 130)
                                .addComponent(jButton4)
                                .addGap(20, 20, 20)
                                .addComponent(jButton2, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE))
        );
        // There are 30 pixels above the 400-pixel pane and 20 below it, then the four buttons
        // share one row.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addGap(30, 30, 30)
                                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 400, GroupLayout.PREFERRED_SIZE)
                                .addGap(20, 20, 20)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(jButton1)
                                        .addComponent(jButton3)
                                        .addComponent(jButton4)
                                        .addComponent(jButton2))
                        )
        );

        // pack sizes the non-resizable frame to this layout once.
        pack();
    }

    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {
        this.setVisible(false);
    }

    /**
     * Refresh clears the text and resets the found flag and the current IP and MAC before the
     * discovery packet goes to Globals.discoveryIP, then shows the window held in Globals.output.
     */
    private void jButton2ActionPerformed(java.awt.event.ActionEvent evt) {
        jTextArea1.setText("");                     //  clear out the text area
        Globals.moduleFound = false;
        Globals.currentIP = "";
        Globals.currentMAC = "";
        Globals.DoDiscovery.sendCode("disD Discovery packet for the acme IR_Anywhere system", Globals.discoveryIP);
        Globals.output.setVisible(true);
    }

    private void jButton3ActionPerformed(java.awt.event.ActionEvent evt) {
        startSave(); }

    private void jButton4ActionPerformed(java.awt.event.ActionEvent evt) {
        jTextArea1.setText(""); }


    private JButton jButton1;
    private JButton jButton2;
    private JButton jButton3;
    private JButton jButton4;
    private JScrollPane jScrollPane1;
    private JTextArea jTextArea1;

}

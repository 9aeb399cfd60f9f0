/*
 * Shows one Swing dialog for each call to show, chosen by the box type, and reports the button
 * pressed through getBoxButtonPressed and through a property change event named by
 * getPropertyName. Callers set the message, title, icon, modality and buttons with the setters
 * first, and each show reads those fields as they stand. Every branch records its result through
 * setButtonPressed. PropertyChangeSupport skips events whose old and new values are equal, so two
 * "OK" presses in a row fire only once unless setBoxResetButton sets the value back to "NONE"
 * between them, which itself fires nothing.
 */
package calvibex;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class MessageBox extends java.awt.Canvas implements java.io.Serializable {


    /**
     * Codes 1 to 7 each select a branch in show; setBoxAlertType also accepts 8 and 9, which show
     * no dialog.
     */
    public static final int typeIsWarning = 1;
    public static final int typeIsIcon = 2;
    public static final int typeIsPersistant = 3;
    public static final int typeIsMyButtons = 4;
    public static final int typeIsInformation = 5;
    public static final int typeIsError = 6;
    public static final int typeIsTitle = 7;

    public MessageBox() {
        setName("Kira Message");
        propertySupport = new PropertyChangeSupport(this);
        setVisible(false);
    }


    public MessageBox(String msg) {
        BoxMsg = msg;
        setName("Kira Message");
        propertySupport = new PropertyChangeSupport(this);
        setVisible(false);
    }

    public MessageBox(String msg, int Type) {
        BoxType = Type;
        BoxMsg = msg;
        setName("Kira Message");
        propertySupport = new PropertyChangeSupport(this);
        setVisible(false);
    }


    @Override
    public void show() {

        // Dialogs run on the calling thread, and the message-dialog branches, like modal
        // persistent boxes, return only after the user closes the dialog.
        switch (BoxType) {
            case typeIsWarning:
                TypeIsWarning(BoxMsg);
                // This OK/Cancel value is set after the warning has closed, so it does not affect
                // it; the persistent branch later replaces it with yes/no/cancel.
                OptionBoxType = JOptionPane.OK_CANCEL_OPTION;
                break;        //  show warning
            case typeIsIcon:
                TypeIsIcon(BoxMsg, BoxTitle, BoxIcon);
                break;        //  show icon messages
            case typeIsPersistant:

                // Any option type other than default, yes/no or yes/no/cancel falls back to
                // yes/no/cancel, so the labels set next match the buttons JOptionPane draws.
                if ((OptionBoxType != JOptionPane.DEFAULT_OPTION) && (OptionBoxType != JOptionPane.YES_NO_OPTION) &&
                        (OptionBoxType != JOptionPane.YES_NO_CANCEL_OPTION)) {
                    OptionBoxType = JOptionPane.YES_NO_CANCEL_OPTION;
                }
                // setBoxOptionType also replaces ButtonOptions with the labels for that type, for
                // example {"Yes", "No"} for YES_NO_OPTION, so labels given to setBoxButtonOptions
                // do not survive this branch.
                setBoxOptionType(OptionBoxType);

                // An unknown message type falls back to QUESTION_MESSAGE.
                if ((OptionMsgType != JOptionPane.ERROR_MESSAGE) && (OptionMsgType != JOptionPane.INFORMATION_MESSAGE) &&
                        (OptionMsgType != JOptionPane.WARNING_MESSAGE) && (OptionMsgType != JOptionPane.PLAIN_MESSAGE) &&
                        (OptionMsgType != JOptionPane.QUESTION_MESSAGE)) {
                    OptionMsgType = JOptionPane.QUESTION_MESSAGE;
                }
                setBoxOptionMsgType(OptionMsgType);
                TypeIsPersistant(BoxMsg, OptionMsgType, OptionBoxType);
                break;        //  show Persistant messages
            case typeIsMyButtons:
                TypeIsMyButton(BoxMsg, BoxTitle, ButtonOptions);
                break;        //  show My Button messages
            case typeIsInformation:
                TypeIsInformation(BoxMsg);
                break;        // show Information messages
            case typeIsError:
                TypeIsError(BoxMsg);
                break;        // show Error messages
            case typeIsTitle:
                TypeIsTitle(BoxMsg, BoxTitle);
                break;        // show Title messages
            case 8:
            case 9:
                break;
            // Codes outside 1 to 9 can only come from the constructor, since setBoxAlertType
            // rejects them.
            default:
                TypeIsInformation(" Application error no such message box type");
                break;
        }
    }


    /**
     * Used by the my-buttons type, where each entry must be a String because the chosen one is
     * cast back, and the array needs at least one entry since the first is the default.
     */
    public void setBoxButtonOptions(Object[] ButOpts)      //  name of button is name in object
    {
        ButtonOptions = ButOpts;
    }

    public String getBoxButtonPressed() {
        return ButtonPressed;
    }

    /**
     * Only 1 to 9 are stored; any other value leaves the type unchanged.
     */
    public void setBoxAlertType(int Type) {

        if ((Type < 10) & (Type > 0)) {
            BoxType = Type;
        }
    }


    /**
     * Affects only later events; listeners that compare the event's property name with the old
     * name stop matching.
     */
    public void setPropertyName(String pName) {
        PROP_SAMPLE_PROPERTY = pName;

    }

    public String getPropertyName() {

        return PROP_SAMPLE_PROPERTY;
    }

    public void setBoxTitle(String Title) {
        BoxTitle = Title;
    }

    public void setBoxMsg(String msg) {
        BoxMsg = msg;
    }

    public void setBoxModal(boolean Mdl) {
        BoxModal = Mdl;
    }

    public void setBoxResetButton() {
        ButtonPressed = "NONE";
    }

    public void setBoxIcon(Icon icon) {
        BoxIcon = icon;
    }

    /**
     * Any other value changes neither the option type nor the labels. Label order follows the
     * index JOptionPane returns, with 0 for the first button.
     */
    public void setBoxOptionType(int opttype) {

        if ((opttype == JOptionPane.DEFAULT_OPTION) || (opttype == JOptionPane.YES_NO_OPTION) ||
                (opttype == JOptionPane.YES_NO_CANCEL_OPTION)) {
            OptionBoxType = opttype;
        }

        if (opttype == JOptionPane.DEFAULT_OPTION) {

            Object[] ButOpt = {"OK"};
            ButtonOptions = ButOpt;
        }
        if (opttype == JOptionPane.YES_NO_OPTION) {
            Object[] ButOpt = {"Yes", "No"};
            ButtonOptions = ButOpt;
        }

        if (opttype == JOptionPane.YES_NO_CANCEL_OPTION) {
            Object[] ButOpt = {"Yes", "No", "Cancel"};
            ButtonOptions = ButOpt;
        }

    }


    /**
     * Invalid message types are ignored, and the previous one is kept.
     */
    private void setBoxOptionMsgType(int msgType) {
        if ((msgType == JOptionPane.ERROR_MESSAGE) || (msgType == JOptionPane.INFORMATION_MESSAGE) ||
                (msgType == JOptionPane.WARNING_MESSAGE) || (msgType == JOptionPane.PLAIN_MESSAGE) ||
                (msgType == JOptionPane.QUESTION_MESSAGE)) {
            OptionMsgType = msgType;

        }
    }

    /**
     * PropertyChangeSupport fires only when the new value differs from the old one.
     */
    private void setButtonPressed(String value) {
        String oldValue = ButtonPressed;
        ButtonPressed = value;
        propertySupport.firePropertyChange(PROP_SAMPLE_PROPERTY, oldValue, ButtonPressed);
    }


    // Listeners
    public void addPropertyChangeListener(PropertyChangeListener MBlistener) {
        propertySupport.addPropertyChangeListener(MBlistener);
    }

    public void removePropertyChangeListener(PropertyChangeListener MBlistener) {
        propertySupport.removePropertyChangeListener(MBlistener);
    }


    private void TypeIsInformation(String msg) {
        JOptionPane.showMessageDialog(frame, msg);
        setButtonPressed("OK");
    }

    private void TypeIsWarning(String msg) {

        JOptionPane.showMessageDialog(frame, msg, "Warning",
                JOptionPane.WARNING_MESSAGE);
        setButtonPressed("OK");
    }

    private void TypeIsError(String msg) {
        JOptionPane.showMessageDialog(frame, msg, "Error",
                JOptionPane.ERROR_MESSAGE);
        setButtonPressed("OK");
    }

    private void TypeIsTitle(String msg, String title) {
        JOptionPane.showMessageDialog(frame, msg, title,
                JOptionPane.PLAIN_MESSAGE);
        setButtonPressed("OK");
    }

    private void TypeIsIcon(String msg, String title, Icon icn) {
        JOptionPane.showMessageDialog(frame, msg, title,
                JOptionPane.INFORMATION_MESSAGE, icn);
        setButtonPressed("OK");
    }

    /**
     * showOptionDialog returns the index of the clicked entry in options, for example 1 for the
     * second label, or -1 when the box is closed.
     */
    private void TypeIsMyButton(String msg, String title, Object[] options) {
        int n = JOptionPane.showOptionDialog(frame, msg, title,
                JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
        // closing the box presses no button
        setButtonPressed(n < 0 ? "NONE" : (String) (options[n]));
    }


    /**
     * Building the pane and the dialog by hand lets the close box be disabled and lets modality
     * follow BoxModal.
     */
    private void TypeIsPersistant(String message, int OptMessage, int OptType) {

        if (message == null) //  quick way to handle nulls
        {
            message = "John Sample";
        }

        final JOptionPane optionPane = new JOptionPane(message,
                OptMessage, OptType);

        // With BoxModal false, setVisible at the end returns at once, and the press is reported
        // later from the listener.
        final JDialog dialog = new JDialog(frame,
                BoxTitle,
                BoxModal);

        dialog.setContentPane(optionPane);

        // the dialog can only be closed through one of its buttons
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent we) {
            }
        });

        optionPane.addPropertyChangeListener(
                new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent e) {
                        String prop = e.getPropertyName();

                        // The visibility check ignores value changes made after the dialog is
                        // hidden. The pane gives the pressed button as an Integer index into
                        // ButtonOptions, for example NO_OPTION 1 maps to "No".
                        if (dialog.isVisible()
                                && (e.getSource() == optionPane)
                                && (prop.equals(JOptionPane.VALUE_PROPERTY) ||
                                prop.equals(JOptionPane.INPUT_VALUE_PROPERTY))) {

                            int inx = (Integer) e.getNewValue();

                            // Escape sets the closed option, -1, which presses no button
                            setButtonPressed(inx < 0 ? "NONE" : (String) ButtonOptions[inx]);
                            // Hiding the dialog ends a modal setVisible call; the dialog is
                            // hidden, not disposed.
                            dialog.setVisible(false);
                        }
                    }
                });

        dialog.pack();

        dialog.setLocationRelativeTo(frame);
        dialog.setVisible(true);


    }

    private String BoxMsg = "John Sample";
    private String BoxTitle = "Acme Message Box";
    private int BoxType = typeIsInformation;
    private boolean BoxModal = true;
    /**
     * Loaded from a path relative to the working directory and used only by the icon type.
     */
    private Icon BoxIcon = new ImageIcon("k1.gif");
    private int OptionMsgType = JOptionPane.QUESTION_MESSAGE;
    private int OptionBoxType = JOptionPane.YES_NO_CANCEL_OPTION;
    private PropertyChangeSupport propertySupport;
    private String ButtonPressed = "NONE";
    /**
     * The default labels match the default YES_NO_CANCEL_OPTION.
     */
    private Object[] ButtonOptions = {"Yes", "No", "Cancel"};

    /**
     * Never assigned here, so dialogs get a null owner and setLocationRelativeTo(null) centers the
     * persistent one on the screen.
     */
    private JFrame frame;
    private String PROP_SAMPLE_PROPERTY = "MSGButtonPressed";

}

/*
 * Swing panel that works as a terminal to the modem: text typed in the upper area is sent on Enter
 * or by the Send button, and replies appear in the lower, read-only area. send matches a few local
 * words by case-insensitive prefix (clear, open, init, delay, reset, all, me, sms) and passes any
 * other text to the modem as an AT command. It then waits afterSendDelay ms and appends whatever
 * the modem returns. The modem is opened in the constructor and the same instance is reused for
 * every send.
 */
package com.raldevio.firmware;

import com.raldevio.firmware.modem.Modem;
import com.raldevio.modem.FSerial;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

/**
 * GUI interface to the Modem. Allows typing commands that are directly sent to
 * the modem and responses shown.
 */
public class ModemGUI extends JPanel {
    final Logger log = Logger.getLogger(ModemGUI.class.getName());
    private Modem modem = new Modem();
    private final JTextArea input = new JTextArea("init");
    private final JTextArea output = new JTextArea();
    private final JButton btn = new JButton("Send");
    /**
     * Milliseconds to wait between sending and reading the reply; the delay command sets it, and 0
     * adds no wait.
     */
    private int afterSendDelay = 0;

    public ModemGUI() {
        super(new BorderLayout());
        modem.open();
        setPreferredSize(new Dimension(500, 400));
        JSplitPane sp = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        sp.setResizeWeight(0.6);
        sp.setLeftComponent(new JScrollPane(input));
        sp.setRightComponent(new JScrollPane(output));
        add(sp, BorderLayout.CENTER);
        add(btn, BorderLayout.SOUTH);
        input.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    send();
                    // Consumed so the text area does not also insert a line break into the command
                    // text.
                    e.consume();
                }
            }
        });
        output.setEditable(false);
        output.setAutoscrolls(true);
        input.setAutoscrolls(true);
        btn.addActionListener((event) -> send());
    }

    private void send() {
        String text = input.getText();
        // The prefix checks run in order, so text starting with one of these words is not sent
        // raw; "initx" counts as init, while "info" falls through to the modem.
        if (text.toLowerCase().startsWith("clear"))
            output.setText("");
        else if (text.toLowerCase().startsWith("open")) {
            long start = System.currentTimeMillis();
            output.append("Open\r");
            modem.open();
            String res = "Serial port reopened in "
                    + (System.currentTimeMillis() - start) + " ms";
            toOutput(res);
        } else if (text.toLowerCase().startsWith("init")) {
            modem.initModem();
        } else if (text.toLowerCase().startsWith("delay ")) {
            // Everything after the first space must be an integer, or the delay stays as it is.
            String ds = text.substring(text.indexOf(" ") + 1);
            try {
                // For "delay 250", ds is "250", so later sends wait 250 ms before reading; trim
                // allows padding around the number.
                afterSendDelay = Integer.parseInt(ds.trim());
                toOutput("New delay " + ds);
            } catch (NumberFormatException e) {
                toOutput("Invalid delay " + ds);
            }
        } else if (text.toLowerCase().startsWith("reset")) {
            toOutput("Reset");
            modem.reset();
        } else if (text.toLowerCase().startsWith("all")) {
            modem.getUnreadMessagesFromSIMCard();
        } else if (text.toLowerCase().startsWith("me")) {
            modem.sendMsg("+3545550100", "Hi Alex. I am Voltcharge");
        } else if (text.toLowerCase().startsWith("sms ")) {
            // For "sms 123 hello there", the phone is "123" and the text is "hello there"; with no
            // second space, the phone runs to the end and the text is empty.
            int pStart = text.indexOf(" ");
            int pStop = text.indexOf(" ", pStart + 1);
            if (pStop < 0) // a phone number and no text
                pStop = text.length();
            String phone = text.substring(pStart + 1, pStop).trim();
            String txt = text.substring(Math.min(pStop + 1, text.length())).trim();
            log.info("SMS:" + phone + " " + txt);
            modem.sendMsg(phone, txt);
        } else {
            log.info("CMD:" + text);
            modem.atCommand(text);
        }
        // Runs after every branch, clear and delay included, so any modem output is read and shown
        // each time.
        FSerial.delay(afterSendDelay);
        String res = modem.readAll();
        toOutput(res);
    }

    /**
     * Print commands to output (removing prefix).
     * 
     * @param res result
     */
    private void toOutput(String res) {
        output.append(FSerial.pruneResult(res) + "\r\n");
    }

    /**
     * The modem is opened during construction, before the window appears; closing the frame exits
     * the JVM.
     */
    public static void main(String[] args) {
        ModemGUI tm = new ModemGUI();
        JFrame f = new JFrame("Test Modem");
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        f.add(tm);
        f.pack();
        f.setLocation(100, 100);
        f.setVisible(true);
    }
}

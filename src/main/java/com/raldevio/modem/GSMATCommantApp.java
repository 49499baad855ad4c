/*
 * Provides a Swing panel that sends scripts of modem commands over a serial port and shows the
 * replies, all port work going through SerialAPI. The port list comes from SerialAPI.findPorts,
 * connect opens the chosen port, and only then are the send, read and receive buttons enabled.
 * Scripts are text files in one folder: a single click previews one, a double click appends it to
 * the input area, and save writes the input back. send walks the input line by line, and every
 * reply is shown through appendOutputTextBox.
 */
package com.raldevio.modem;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class GSMATCommantApp extends JPanel  {	
	int boudRate = SerialAPI.DEF_BAUD_RATE;
		JComboBox<String> portNames;
		JTextArea input = new JTextArea();
		JTextArea output = new JTextArea();
		JTextArea preview = new JTextArea();
		JList<String> list = new JList<String>();
		JButton connect = new JButton("Connect");
		JButton clear = new JButton("Clear input");
		JButton clearOut = new JButton("Clear Out");
		JButton send = new JButton("Send");
		JButton read = new JButton("Read");
		JButton save = new JButton("Save");
		JToggleButton receive = new JToggleButton("Receive");
		JButton delete = new JButton("Delete selected Script");
		/**
		 * Minutes and seconds are not zero-padded, so 09:05:03 is shown as 09:5:3.
		 */
		SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy HH:m:s");
		/**
		 * While false, connect only reports its result; when true it reads pending output and runs
		 * the modem init, which enables the buttons at its end.
		 */
		boolean intGSMOnConnect = false;
		boolean deleteAllSMSOnInit = false;
		
		/**
		 * Every script is listed, read, written and deleted in this folder, which mkdirs in the
		 * constructor creates when missing.
		 */
		File folder = new File("/Users/exampleuser/GSMTester/SerialIO/EVSECommands");
		
		public GSMATCommantApp() {
			super(new BorderLayout());
			this.setPreferredSize(new Dimension(1600, 900));
			folder.mkdirs();
			JPanel portPanel = new JPanel(new BorderLayout());
			portPanel.add(new JLabel("   Port:"), BorderLayout.WEST);
			// The combo box is filled once here; nothing refreshes it later.
			String[] allPorts = SerialAPI.findPorts("14").toArray(new String[0]);
			portNames = new JComboBox<String>(allPorts);
			portPanel.add(portNames, BorderLayout.CENTER);
			portNames.setBorder(
				BorderFactory.createEmptyBorder(2, 2, 2, 3));
						
			portPanel.add(connect, BorderLayout.EAST);
			this.add(portPanel, BorderLayout.NORTH);
			
			JSplitPane splitter = new JSplitPane();
			splitter.setDividerLocation(500);
			
			splitter.setLeftComponent(new JScrollPane(input));
			splitter.setRightComponent(new JScrollPane(output));
			
			JPanel listPrevPanel = new JPanel(new BorderLayout());
			JScrollPane sp = new JScrollPane(list);
			sp.setPreferredSize(new Dimension(200, 400));
			listPrevPanel.add(sp, BorderLayout.NORTH);
			listPrevPanel.add(new JScrollPane(preview), BorderLayout.CENTER);
			
			JSplitPane listSplitter = new JSplitPane();
			listSplitter.setDividerLocation(250);
			
			listSplitter.setLeftComponent(listPrevPanel);
			listSplitter.setRightComponent(splitter);
			
			this.add(listSplitter, BorderLayout.CENTER);


			JPanel bp = new JPanel(new FlowLayout());
			// Until a connect succeeds, only save, clear, clear out and delete work.
			enableButtons(false);
			bp.add(receive);
			bp.add(save);
			bp.add(send);
			bp.add(read);
			bp.add(clear);
			
			bp.add(clearOut);
			bp.add(delete);
			this.add(bp, BorderLayout.SOUTH);
			reloadList(null);
			receive.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Turning receive off also re-enables the buttons; turning it on leaves them
					// as they are.
					enableReceiveMode(receive.isSelected());
					if (receive.isSelected()) {
						appendOutputTextBox("Turning ON SMS handler");
					} else {
						appendOutputTextBox("Turning off SMS handler");
					}
				}
			});
			send.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					 send();
				}
			});
			
			clear.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e){
					input.setText("");
				}
			});
			
			clearOut.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e){
					output.setText("");
				}
			});
			
			read.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e){
					readApped();
				}
			});
			save.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e){
					String text = input.getText();
					if (text ==null) {
						return;
					}
					boolean nameInFile = false;
					String fileName = null;

					// The name runs from the end of the 9 characters of "Filename:" to the next
					// newline, so "- Filename: init.txt\nAT" gives "init.txt". A match at position
					// 0, a last line with no newline, or a name under 2 characters falls back to
					// the dialog.
					int namePos = text.indexOf("Filename:");
					if (namePos > 0) {
						int endPos = text.indexOf("\n", namePos);
						if (endPos > 0 ) {
							fileName =  text.substring(namePos+9, endPos);
							fileName = fileName.trim();
							if (fileName.length() > 1) {
								nameInFile = true;
							}
						}
					} 
										
					if (nameInFile == false) {
						// "Script Name:" is the prefilled value in the dialog; Cancel returns null
						// and ends the save.
						fileName = JOptionPane.showInputDialog("Save", "Script Name:");
					}
					
					if (fileName==null) {
						return;
					}

					File f = new File(folder, fileName);
					if (f.exists()) {
						f.delete();
					}
					try {
						try (PrintWriter fw = new PrintWriter(f)) {
							
							// The header is written only for a name from the dialog, so its
							// "Filename:" sits at index 2 and a later save finds the name in the
							// text.
							if (nameInFile == false) {
								fw.println("- Filename:"+fileName);
							}
							
							fw.println(text);
						} 

					} catch (FileNotFoundException e1) {
						// A file that cannot be created only prints the trace; the list is still
						// reloaded.
						e1.printStackTrace();
					}
					
					reloadList(fileName);
				}
			});
			
			delete.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e){
					String line = list.getSelectedValue();
					if (line != null) {
						System.out.println("Delete "+list.getSelectedValue());
						File f = new File(folder, line);
						f.delete();
						// The list reselects the row above the deleted one.
						reloadList(null);
					}
				}
			});
			connect.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					connect();
				}
			});
			

			
			list.addListSelectionListener(new ListSelectionListener(){
	            public void valueChanged(ListSelectionEvent e){
	            	// Intermediate events while the selection is still changing are skipped, so
	            	// the file is loaded once.
	            	if (e.getValueIsAdjusting()) {
	                    return;
	            	}
	            	String fName = list.getSelectedValue();
	            	preview.setText(loadScript(fName));
	            }
	        });
			
			list.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					if (e.getClickCount() != 2) {
						return;
					}
					String fName = list.getSelectedValue();
					// Appending rather than replacing lets several scripts be combined before
					// sending.
					input.append(loadScript(fName));
				}
			});
			
			
		}
		
		void connect(){
			enableButtons(false);
			// With no port found this is "null", which connect reports it can't open
			String portName = String.valueOf(portNames.getSelectedItem());
			// The returned text is shown in both branches, but success is decided only by
			// portIsOpen.
			String result = SerialAPI.connect(boudRate, portName);
			if (SerialAPI.portIsOpen()) {
				if (intGSMOnConnect) {
					waitSek(0.5);
					read();
					waitSek(0.3);
					initGPSModem(portName);
				} else {
					appendOutputTextBox("Port "+portName+" connected at "+boudRate+" Result:"+result);
					enableButtons(true); //allow next action
				}
			} else {
			  enableButtons(false);
			  appendOutputTextBox("Could not open port: "+result);
			}
		}
		
		void initGPSModem() {
			// With no port found this is "null", and the modem does not answer
			String portName = String.valueOf(portNames.getSelectedItem());
			initGPSModem(portName);
		}
		
		void initGPSModem(String portName) {
				String res = "";
				int trials = 0;
				// trials is checked before each call, so getAT runs at most 5 times; a reply
				// shorter than 2 characters counts as no answer.
				while (res.length()<2) {
					if (trials++>=5) {
						break;
					}
					res = SerialAPI.getAT();
				}
				
				if (res.length()<2) {
					appendOutputTextBox("Modem did not respond to AT");
				} else {
					waitSek(1f);
					String signal = SerialAPI.getSignalStrength();
					// The "<n>" marker becomes a line break in appendOutputTextBox.
					appendOutputTextBox("GPS GPRS Connected to port: "+portName+ " Result: "+res + "<n>Signal strength (0 to 31): "+signal);
			
					appendOutputTextBox(SerialAPI.initSMS());
					if (deleteAllSMSOnInit) {
							appendOutputTextBox(SerialAPI.deleteAllMessage());
					}
					
					waitSek(0.2);
				}	
				// Buttons are enabled even when the modem never answered, so the user can still
				// send by hand.
				enableButtons(true); //allow next action
		}
		
		void enableButtons(boolean en){
			receive.setEnabled(en);
			send.setEnabled(en);
			read.setEnabled(en);
		}
		
		
		/**
		 * Each line gets "\n" back, so a file without a final newline gains one; on a read error
		 * the lines read so far are returned.
		 */
		String loadScript(String fName) {
			if (fName == null || fName.trim().length() < 1) {
				return "";
			}
			StringBuffer result = new StringBuffer();
			File f = new File(folder, fName);
			try {
				try (BufferedReader bf = new BufferedReader(new FileReader(f))) {
					String l = new String();
					while((l=bf .readLine())!= null) {
						 result.append(l).append("\n");
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			return result.toString();
		}
		
		void reloadList(String fileToSelect) {
			//add all files in list and if on is the same as file en then set selection
			int inx = list.getSelectedIndex();
			DefaultListModel<String> m = new DefaultListModel<String>();
			// Dot files are skipped, so i counts shown rows only.
			String[] files = folder.list();
			int forceSelIx = -1;
			int i = 0;
			if (files != null && files.length>0) {
				for (String s: files) {
					if (s.startsWith(".")) {
						continue;//no dot files shown in list 
					}
					m.addElement(s);
					if (forceSelIx < 0 && fileToSelect != null && fileToSelect.length()>1) {
						// contains can only match once the file itself was added, so forceSelIx
						// gets that file's row.
						if (m.contains(fileToSelect)) {
							forceSelIx = i;
						}
					}
					i++;
				}
			}
			list.setModel(m);
			if (forceSelIx>=0) {
				list.setSelectionInterval(forceSelIx, forceSelIx);
			} else	if (inx >= 1) {
				list.setSelectionInterval(inx-1, inx-1);
			} else if (inx == 0 && list.getVisibleRowCount()>=0) {
				list.setSelectionInterval(0, 0); 
			}
		}
			
		
		void appendOutputTextBox(String s) {
			Date d = new Date();
			output.append("-----------Result from modem "+sdf.format(d)+" -----------\n");
			//split on <n> into lines; lines longer than 200 chars are also split on \n 
			s = s.replace("\r", "");
			if (s.length()<200) {
				s = s.replace("\n", " | ");
			}
			String[] lines = s.split("<n>");
			for (String l: lines) {
				// Only parts over 200 characters still contain newlines, since shorter text had
				// them replaced above, so these are split into lines.
				if (l.length()>200) {
					String[] sl = l.split("\n");
					for (String l2: sl) {
						output.append(l2+"\n");
					}
				} else {
					output.append(l+"\n");
				}
			}
		}
		
		private void enableReceiveMode(boolean selected) {
			if (selected) {
				SerialAPI.listenToReceivedSMS();
			} else {
				SerialAPI.stopListenToReceveidSMS();
				enableButtons(true); //allow next action
			}
		}

		void send(){
		try {
			String txt = getInputText();
			String[] lines = txt.split("\n");
			for (String l: lines) {
				l = l.trim();
				// Lines under 2 characters or starting with "-" or "/" are comments; the checks
				// below run in order, so a line such as "waiting" is taken as a wait directive.
				if (l.length() < 2 || l.startsWith("-") || l.startsWith("/")) {
					continue;
				}
				String cmd;
				if (l.toLowerCase().startsWith("wait")) {
					SerialAPI.wait(l);
					continue;
				}
				if (l.toLowerCase().startsWith("fsd")) {//set read write delay
					String result = SerialAPI.setReadWriteDelay(l);
					appendOutputTextBox(result);
					continue;
				}
				
				if (l.toLowerCase().startsWith("init g")) {
					initGPSModem();
					continue;
				}
				
				if (l.toLowerCase().equals("read")) {
					String result = SerialAPI.read();
					appendOutputTextBox(result);
					continue;
				}
				cmd = SerialAPI.toCommand(l);
				// The ending is tested on the raw line: a line that ends in an explicit line-end
				// marker is sent as is, others get a trailing line break from println.
				if (l.toLowerCase().endsWith("<cr>") 
						|| l.toLowerCase().endsWith("<lc>") 
						|| l.toLowerCase().endsWith("<lf>") 
						) {
					SerialAPI.print(cmd);
				} else {
					SerialAPI.println(cmd);  //send line plus \n at the end
				}
			}
			
		} finally {
			// The half-second pause runs even when a line throws, giving the modem time before the
			// next action.
			waitSek(0.5);
		}
	}
	
	/**
	 * A float argument such as 1f picks this overload; a double literal such as 0.5 picks the
	 * next.
	 */
	void waitSek(float sec) {
		SerialAPI.wait(sec);
	}
	
	void waitSek(double sec) {
		SerialAPI.wait(sec);
	}
	
	String read() {
		String result = SerialAPI.read();
		return result;
	}
	
	void readApped() {
		String result = SerialAPI.read();
		appendOutputTextBox(result);
	}
	
	String getSelectedText() {
		return input.getSelectedText();
	}
	
	String getInputText() {
		// A selection of at least 2 characters wins, so highlighting one line sends only that
		// line; otherwise the whole input is used.
		String t = input.getSelectedText();
		if (t==null || t.length() < 2) {
			t = input.getText();
		}
		if(t == null) {
			t = "";
		}
		t = t.trim();
		return t;
	}
	
	public static void main(String[] args) {
		 GSMATCommantApp stg = new GSMATCommantApp();
		 // The hook closes the port on any normal exit, including the frame's EXIT_ON_CLOSE.
		 Runtime.getRuntime().addShutdownHook(new Thread() {
		        public void run () {
		        	if (SerialAPI.portIsOpen()) {
		        		SerialAPI.closePort();
		        	}
		        }
		    });
		  

		  //Create the top-level container and add contents to it. 
		  JFrame f = new JFrame();
		  f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		  f.add(stg);
		  f.pack();
		  f.setVisible(true);
	}

}

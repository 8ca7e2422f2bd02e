/*
 * Runs one serial-port session on its own thread: it starts the log writer, opens the port,
 * records an open notice, then registers a data-available listener and parks in a wait while bytes
 * arrive through callbacks. Each byte is formatted and appended to a shared buffer, and a DC4 or
 * carriage return completes a message that is logged with a timestamp unless it contains '@' or
 * repeats the previous one. Screen output goes through the SWT display's async queue. interrupt
 * closes the port, logs a close notice and wakes the parked thread.
 */
package com.zenraren.logger;

import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.eclipse.swt.widgets.Display;

public class ConnectionThread extends Thread {
	private SerialCommunicator comm = null;
	private int comPortIndex;
	private StringBuffer logBuffer = null;
	private LoggerApp app;
	private String lastMessage = "";
	private String name = null;
	private LoggerThread logger;
	
	/**
	 * Set by queueAck, or after every completed message when autoAck is on; cleared only by a
	 * successful sendAck write, so a failed write leaves it pending for the next message.
	 */
	private boolean ack = false;
	private boolean autoAck = false;
	
	public ConnectionThread(LoggerApp app, SerialCommunicator comm, 
			int comPortIndex, String name, LoggerThread logger)
	{
		super(name);
		this.name = name;
		this.app = app;
		this.comm = comm;
		this.comPortIndex = comPortIndex;
		this.logger = logger;
		
		logBuffer = new StringBuffer(512);
	}
	
	public void interrupt()
	{
		// Closes the port first, then flushes any partial message together with the close notice,
		// untimestamped; super.interrupt ends evtLoop's wait so run returns.
		comm.close();
		String msg = new StringBuffer("\n#  Closed  ").append(
				name).append(" at ").append(Calendar.getInstance().getTime())
					.append("\n").toString();
		logBuffer.append(msg);
		flushBuffer(false);
		updateScreenMessage(msg, LoggerApp.STYLE_INFO);
		super.interrupt();
	}
	
	public void run()
	{
		logger.start();
		
		try{
			comm.open(comPortIndex);
			String msg = new StringBuffer("\n# Opened ").append(
					name).append(" at ").append(Calendar.getInstance().getTime())
						.append("\n").toString();
			updateScreenMessage(msg, LoggerApp.STYLE_INFO);
			logBuffer.append(msg);
			flushBuffer(false);
			
			// The byte is written at open only when nothing is already waiting on the input
			// stream.
			if(comm.is.available()<=0)
			{
				sendAck();
			}
			
			comm.addDataAvailableListener(new SerialPortEventListener(){

				public void serialEvent(SerialPortEvent evt) 
				{
					if(evt.getEventType() == SerialPortEvent.DATA_AVAILABLE) {
						newDataAvailable_Evt();
					}
				}
			});

			comm.DataAvailInterruptEnable(true);
			this.evtLoop();
		} catch(Exception e)
		{
			System.out.println("Error in logger thread.");
			e.printStackTrace(System.out);
		}
	}
	
	/**
	 * Keeps the run thread alive until interrupt(); the swallowed InterruptedException lets run
	 * finish normally.
	 */
	private synchronized void evtLoop()
	{
		try{
			wait();
		} catch(InterruptedException e){};
	}
	
	protected void newDataAvailable_Evt()
	{
		char recv = 0;
		try {
			// If the read fails, recv stays 0 and is still formatted and handled below.
			recv = (char) comm.is.readByte();
		} catch (IOException e) {
			System.out.println("Error reading from com port");
			e.printStackTrace(System.out);
		}
		
		AsciiFormat afmt = new AsciiFormat(0);
		String newChar = afmt.parseChar(recv);
		if(recv==0x14 || recv==0x0D)//DC4 or carriage return ends a message
		{	
			logBuffer.append(newChar);
			logBuffer.append("\n");
			
			String newMessage = logBuffer.toString();
			// For example, receiving "A\r" twice logs only the first; messages containing '@' are
			// dropped and leave lastMessage unchanged.
			if(newMessage.indexOf('@')!=-1)
				logBuffer.setLength(0);
			else if (newMessage.equals(lastMessage))
				logBuffer.setLength(0);
			else
			{
				lastMessage = logBuffer.toString();
				flushBuffer(true);
			}
			
			if(autoAck)
				ack = true;
			
			if(ack)
				sendAck();
			
			updateScreenMessage(new StringBuffer(newChar).append(
					System.getProperty("line.separator")).toString());
		}
		else
		{
			logBuffer.append(newChar);
			updateScreenMessage(newChar);
		}
	}
	
	private void flushBuffer(boolean addCurrentTime)
	{
		try{
			// The buffer's "\n" separators become the platform line separator; the timestamp
			// follows "yyyy/MM/dd  HH:mm" and a tab.
			String bufferString = 
				MyString.replaceAll(
						logBuffer.toString(), 
						"\n", 
						System.getProperty("line.separator"));
			
			if(addCurrentTime){
				String curTime = (new SimpleDateFormat("yyyy/MM/dd  HH:mm")).format(
					Calendar.getInstance().getTime());
				bufferString = new StringBuffer(curTime).append("\t").append(
					bufferString).toString();
			}
			
			synchronized(logger){
				logger.getLogStream().writeBytes(bufferString);
			}
		} catch (Exception e){
			System.out.println("Error flushing buffer to log.");
			e.printStackTrace(System.out);
		}
		// Cleared even when the write throws, so a failed message is not retried.
		logBuffer.setLength(0);
	}
	
	public void updateScreenMessage(final String message)
	{
		Display.getDefault().asyncExec(new Runnable(){
			public void run() {
				app.printScreenMessage(message);
			}
		});
	}

	public void updateScreenMessage(final String message, final int st)
	{
		Display.getDefault().asyncExec(new Runnable(){
			public void run() {
				app.printScreenMessage(message, st);
			}
		});
	}
	
	private void sendAck()
	{
		try{
			comm.write((byte)0x06);
			ack = false;
		}catch(IOException e)
		{
			System.out.println("Error sending ack.");
			e.printStackTrace(System.out);
		}
	}
	
	/**
	 * Only marks the flag; the byte goes out after the next completed message.
	 */
	public void queueAck()
	{
		ack = true;
	}

	public void setAutoAck(boolean autoAck)
	{
		this.autoAck = autoAck;
	}
}

/*
 * Wraps one serial port from the gnu.io communications API. The constructor lists each serial port
 * identifier, and open(index) opens one at 1200 baud with 8 data bits, 1 stop bit and no parity
 * and takes its streams. The read and write methods then drive a byte-by-byte protocol in which
 * each byte is acknowledged with the value 6. Port names are labelled with their kind through
 * REGISTRY. The index passed to open and getPortType is the position in the constructor's list,
 * the same order that getPortNames returns.
 */
package com.zenraren.logger;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.TooManyListenersException;
import java.util.Vector;

public class SerialCommunicator 
{
    // pre-JDK1.5 style. no generics.
    private Vector Ports;
    /**
     * Multiplied by 1000 in open(), so the port open is given 5000 ms.
     */
    public final static int TIMEOUTSECONDS = 5;
    public final static int BAUD = 1200;
    protected DataInputStream is;
    protected DataOutputStream os;
    /**
     * Bytes collected by readAcked() as Byte objects; created by open() and set to null by
     * close().
     */
    private Vector buffer;

    private SerialPort Port; // It would be much more general to
				// make this a CommPort

    public void addDataAvailableListener(SerialPortEventListener e)
    {
        // Requires open() first, since Port is assigned only there; a refused extra listener is
        // only printed.
        try
        {
            Port.addEventListener(e);
        }
        catch(TooManyListenersException tmlex)
        {
            tmlex.printStackTrace(System.out);
        }
    }

    /**
     * Keeps only PORT_SERIAL identifiers, so other port types never get an index.
     */
    public SerialCommunicator()
    {
	Enumeration pList = CommPortIdentifier.getPortIdentifiers();
        Ports = new Vector();

        while (pList.hasMoreElements()) 
        {
	    CommPortIdentifier cpi = 
                (CommPortIdentifier) pList.nextElement();

	    if(cpi.getPortType() == CommPortIdentifier.PORT_SERIAL)
            {
                System.out.println("Port added " + cpi.getName());
		Ports.add(cpi);
            }
        }
    }

    public int getNumPorts()
    {
        return Ports.size();
    }

    /**
     * Each entry is "<name>: <type>", with the type tested in the order Serial, Exprecium, USB
     * Decrypta, Unknown. For USB ports the serial number from REGISTRY goes in braces, e.g. "COM3:
     * USB Decrypta {<serial>}". Each call queries the registry again for every port.
     */
    public String[] getPortNames()
    {
        String[] names = new String[Ports.size()];

        for (int i = 0; i < Ports.size(); i++)
        {
            CommPortIdentifier cpi = (CommPortIdentifier) Ports.get(i);

            names[i] = new String(cpi.getName());

            System.out.println(names[i]);
            String type;
            
            if (REGISTRY.isPhysicalComPort(names[i]))
                type = new String("Serial");
            else
            if (REGISTRY.isOxfordComPort(names[i]))
                type = new String("Exprecium");
            else
            if (REGISTRY.isUsbComPort(names[i]))
            {
                String serialNum = REGISTRY.getUsbSerialNum(names[i]);
                
                type = new String("USB Decrypta {" + serialNum + "}");
            }
            else
                type = new String("Unknown");
            names[i] = names[i].concat(": ").concat(type);
        }
        return names;
    }

    /**
     * Same classification as getPortNames, but without the serial number; Ports.get throws for an
     * index outside 0..getNumPorts()-1.
     */
    public String getPortType(int index)
    {
        CommPortIdentifier cpi = (CommPortIdentifier) Ports.get(index);
        String name = new String(cpi.getName());
        String type;

        if (REGISTRY.isPhysicalComPort(name))
            type = new String("Serial");
        else
        if (REGISTRY.isOxfordComPort(name))
            type = new String("Exprecium");
        else
        if (REGISTRY.isUsbComPort(name))
            type = new String("USB Decrypta");
        else
            type = new String("Unknown");
        return type;
    }
    
    public void print()
    {
        for (int i=0; i < Ports.size(); i++)
        {
            CommPortIdentifier cpi = (CommPortIdentifier) Ports.get(i);

            System.out.println("Port " + cpi.getName());
        }
    }

    public String toString()
    {
        int i;
        String s = new String();

        for (i=0; i<Ports.size(); i++)
        {
            CommPortIdentifier cpi = (CommPortIdentifier) Ports.get(i);

            s = s.concat(cpi.getName()+" ");
        }
        
        return s;
    }

    /**
     * Opens with owner name "RCCOMM". If setting the parameters fails, only the message is printed
     * and neither stream is assigned. If getting a stream throws IOException, is is set to null
     * and the port stays open.
     */
    public void open(int index) throws IOException, NoSuchPortException, PortInUseException
    {
	CommPortIdentifier cpi = 
            (CommPortIdentifier) Ports.get(index);
        System.out.println("Trying to open " + cpi.getName() + "...");
	Port = (SerialPort) cpi.open("RCCOMM", 
				     TIMEOUTSECONDS * 1000); 
	buffer = new Vector();
	
	try
	{
	    Port.setSerialPortParams(BAUD, SerialPort.DATABITS_8,
				     SerialPort.STOPBITS_1,
				     SerialPort.PARITY_NONE);

	    is = new DataInputStream(Port.getInputStream());
	    os = new DataOutputStream(Port.getOutputStream());

	}
        catch (IOException e)
	{
	    System.out.println("Can't open input stream: write-only");
	    is = null;
	}
        catch (UnsupportedCommOperationException ex)
        {
            System.out.println(ex.toString());
        }

    }
    protected void newDataAvailable_Evt()
    {
    }
    
    /**
     * Setting buffer to null makes getResponse() return null after close.
     */
    public void close()
    {
	buffer = null;
	try {
            if (Port != null)
                Port.close();
            if (is != null)
               is.close();
            if (os != null)
               os.close();
	} catch (IOException ioex) {
	    System.out.println("IO error while closing");
	}
    }

    /**
     * Drains only the bytes already available, without blocking on an empty port: each one is
     * appended to buffer and answered with a 6 so the sender may send the next. With three bytes
     * waiting, buffer grows by three and three 6 bytes are written.
     */
    public void readAcked()
    {
	try
	{
	    byte recv;
	    while (is.available() > 0)
	    {
		recv = read();
		buffer.add(new Byte(recv));
		os.writeByte(6);
		/* ACK the character so input device can 
		   continue sending */
	    }
	} catch (EOFException eofex)
	{
	    System.out.println("EOF reading");
	} catch (IOException ioex)
	{
	    System.out.println("IO error while reading: "+
			       ioex.toString());
	}
    }

    /**
     * On end of stream the EOFException is swallowed and -1 is returned; other IOExceptions go to
     * the caller.
     */
    public byte read() throws IOException
    {
	byte recv = -1;
	
	try
	{
	    recv = is.readByte();
	} catch (EOFException ex)
	{
	    System.out.println("EOF reading");
	}
	return recv;
    }

    public String readString()
    {
        return null;
    }

    public Vector getResponse()
    {
	return buffer;
    }

    /**
     * Never waits: it returns false when no byte is available, and a byte that is there is
     * consumed even when it is not the expected one.
     */
    public boolean readExpect(byte expected) throws IOException
    {
	if (is.available() > 0)
	{
	    if (read() == expected)
	    {
		return true;
	    }
	}
	return false;
    }


    /**
     * Sends each Byte and spins on readExpect until a 6 comes back, so any other byte received in
     * between is consumed and dropped. Elements that are not Byte cause a ClassCastException.
     */
    public void writeAcked(Vector bytes)
    {
	try
	{
	    Iterator confIterator = bytes.iterator();
	    while (confIterator.hasNext())
	    {
		Byte tmp = (Byte)confIterator.next();
		write(tmp.byteValue());
		// wait for the ACK before sending the next byte
		while (!readExpect((byte) 6))
		{
		    
		}
	    }
	} catch (IOException ioex)
	{
	    System.out.println("IO error while writing: "+
			       ioex.toString());
	}
    }

    public void write(byte[] data) throws IOException
    {
        for(int i = 0; i < data.length; i++)
            write(data[i]);
    }

    public void write(byte b) throws IOException
    {
	os.writeByte(b);
    }

    /**
     * Turns data-available events on or off for the listener added through
     * addDataAvailableListener; requires open().
     */
    public void DataAvailInterruptEnable(boolean enable)
    {
        Port.notifyOnDataAvailable(enable);
    }
}

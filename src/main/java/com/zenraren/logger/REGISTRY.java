/*
 * Looks up Windows registry entries to classify a COM port by name and to fetch the serial number
 * of a USB device. The three is...ComPort checks scan the values under
 * HARDWARE\DEVICEMAP\SERIALCOMM, whose data are COM port names, and test whether the name of the
 * matching value begins with a given device prefix. The USB check and getUsbSerialNum also search
 * the subkeys of a driver Parameters key by their PortName value. Registry errors are printed and
 * turned into false or an empty string.
 */
package com.zenraren.logger;

import ca.beq.util.win32.registry.RegistryException;
import ca.beq.util.win32.registry.RegistryKey;
import ca.beq.util.win32.registry.RegistryValue;
import ca.beq.util.win32.registry.RootKey;

import java.util.Iterator;

public class REGISTRY
{
    // Serial communication device list
    private static RegistryKey scomm = 
      new RegistryKey(
        RootKey.HKEY_LOCAL_MACHINE,
        "HARDWARE\\DEVICEMAP\\SERIALCOMM");
    
    // Special USB registry entries for supported devices
    private static RegistryKey mcdidev =
      new RegistryKey(
        RootKey.HKEY_LOCAL_MACHINE,
        "SYSTEM\\CurrentControlSet\\Services\\mcdi\\decrypta2\\Parameters");

    /**
     * Returns the Serial_N value of the first Parameters subkey whose PortName equals comportname,
     * or "" when none matches. The loop breaks on the first match, so with duplicate PortName
     * entries the earliest subkey in iteration order wins.
     */
    public static String getUsbSerialNum(String comportname)
    {
        String sernum = "";

        try
        {
            if (mcdidev.hasSubkeys())
            {
                Iterator i = mcdidev.subkeys();

                RegistryKey device;
                
                while (i.hasNext())
                {
                    device = (RegistryKey)i.next();

                    if (device.getValue("PortName").getData().equals(comportname))
                    {
                        sernum = (String)(device.getValue("Serial_N").getData());
                        break;
                    }
                }
            }
        }
        catch (RegistryException re)
        {
            System.out.println(re.getMessage() + ": Decrypta2 Serial number");
        }
        return sernum;
    }

    /**
     * True only when some SERIALCOMM value has data equal to comportname and a name starting with
     * "\Device\Serial"; indexOf(...) == 0 is the prefix test. The comparison is exact, so "com1"
     * does not match "COM1".
     */
    public static boolean isPhysicalComPort(String comportname)
    {
        boolean result = false;

        try
        {
            if (scomm.hasValues())
            {
                Iterator i = scomm.values();

                RegistryValue value;
                Object data;

                while (i.hasNext())
                {
                    value = (RegistryValue)i.next();

                    // Values with null data are skipped before toString is called on them.
                    if ( (data = value.getData()) != null
                        && data.toString().equals(comportname) )
                    {
                        if (value.getName().indexOf("\\Device\\Serial") == 0)
                        {
                            result = true;
                            break;
                        }
                    }
                }
            }
        }
        catch (RegistryException re)
        {
            System.out.println(re.getMessage());
        }
        return result;
    }
    
    //
    // To be called if first interrogation of registry attempt fails
    // to deduce that this is a USB device.
    // This call exists because Win98 does not insert the same
    // PortName value into the serial devices registry ...
    // ... the old registry location should be tried here
    //
    private static boolean isUsbComPort_win98(String portName)
    {
        try
        {
            if (mcdidev.hasSubkeys())
            {
                Iterator i = mcdidev.subkeys();

                RegistryKey device;
                
                while (i.hasNext())
                {
                    device = (RegistryKey)i.next();

                    if (device.getValue("PortName").getData().equals(portName))
                    {
                        return true;
                    }
                }
            }
        }
        catch (RegistryException re)
        {
            System.out.println(re.getMessage()
                + ": checking for Decrypta2 type - trying Win98");
        }
        return false;
    }
    
    /**
     * Tries the SERIALCOMM prefix "\Device\VCP" first. Only when that finds nothing does it fall
     * back to isUsbComPort_win98, which looks for comportname among the PortName values of the
     * Parameters subkeys.
     */
    public static boolean isUsbComPort(String comportname)
    {
        boolean result = false;

        try
        {
            if (scomm.hasValues())
            {
                Iterator i = scomm.values();

                RegistryValue value;
                Object data;

                while (i.hasNext())
                {
                    value = (RegistryValue)i.next();

                    if ( (data = value.getData()) != null
                        && data.toString().equals(comportname) )
                    {
                        if (value.getName().indexOf("\\Device\\VCP") == 0)
                        {
                            result = true;
                            break;
                        }
                    }
                }
            }
        }
        catch (RegistryException re)
        {
            System.out.println(re.getMessage());
        }
        
        if (result == false)
        {
            result = isUsbComPort_win98(comportname);
        }
        
        return result;
    }

    /**
     * Same scan as isPhysicalComPort, with the prefix "\Device\Oxser".
     */
    public static boolean isOxfordComPort(String comportname)
    {
        boolean result = false;

        try
        {
            if (scomm.hasValues())
            {
                Iterator i = scomm.values();

                RegistryValue value;
                Object data;

                while (i.hasNext())
                {
                    value = (RegistryValue)i.next();

                    if ( (data = value.getData()) != null
                        && data.toString().equals(comportname) )
                    {
                        if (value.getName().indexOf("\\Device\\Oxser") == 0)
                        {
                            result = true;
                            break;
                        }
                    }
                }
            }
        }
        catch (RegistryException re)
        {
            System.out.println(re.getMessage());
        }
        return result;
    }
}

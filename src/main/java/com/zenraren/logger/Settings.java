/*
 * Holds the program's key/value settings in a java.util.Properties loaded from logger.ini in the
 * working directory. open() must succeed before getProperty or setProperty is used, since props is
 * created only there. Every setProperty rewrites the whole file with props.store.
 */
package com.zenraren.logger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class Settings
{
    private DataInputStream is = null;
    private DataOutputStream os = null;
    private Properties props = null;

    /**
     * Creates logger.ini, or empties an existing one.
     */
    public void create()
    {
        try 
        {  
            os = new DataOutputStream(new FileOutputStream("logger.ini"));
            os.close();
        } catch (FileNotFoundException e) 
        {  
            System.out.println("Error creating logger.ini");
            e.printStackTrace(System.out);
        } catch (IOException e) 
        { 
            System.out.println("IO Error creating logger.ini");
            e.printStackTrace(System.out);
        }
    }
    
    //
    // Open and read data into memory
    //
    public boolean open()
    {
        // Returns true only after props has been loaded. The input stream is then closed, but is
        // keeps its reference, which getLogLocation uses as its opened test; is stays null when
        // the file is missing.
        boolean result = false;
        
        try
        {
            is = new DataInputStream(new FileInputStream("logger.ini"));

            props = new Properties();
            
            props.load(is);

            result = true;
            
            close();

        } catch (FileNotFoundException e) 
        {  
            System.out.println("Error opening logger.ini");
            e.printStackTrace(System.out);
        } catch (IOException e) 
        { 
            System.out.println("Error opening logger.ini");
            e.printStackTrace(System.out);
            close();
        }
        return result;
    }
    
    public void close()
    {
        try
        {
            if (is != null) is.close();
        } catch (IOException e) 
        { 
            e.printStackTrace(System.out);
        }
    }

    public boolean confFileExists()
    {
        return false;
    }
    
    public void setLogLocation(String location)
    {
    
    }
    
    /**
     * Returns null when logger.ini was never found, otherwise the LogLocation entry, or null if
     * that entry is absent.
     */
    public String getLogLocation()
    {
        if (is == null)
            return null;

        return props.getProperty("LogLocation");
    }

    /**
     * The value goes into memory first, so getProperty sees it even if the disk write fails; that
     * failure is only printed.
     */
    public void setProperty(String property, String value)
    {
        props.setProperty(property, value);

        // sync properties to disk
        try 
        {  
            os = new DataOutputStream(new FileOutputStream("logger.ini"));

            props.store(os, null);
                
            os.close();
        }  
        catch (IOException e) 
        { 
            e.printStackTrace(System.out);
        }
    }

    // returns null if property not found
    public String getProperty(String property)
    {
        return props.getProperty(property);
    }
}

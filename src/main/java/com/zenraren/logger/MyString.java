/*
 * Static string helpers built on indexOf and substring: split cuts a string at each
 * non-overlapping occurrence of a delimiter, and replaceAll substitutes literal text.
 */
package com.zenraren.logger;

//
// Little class to handle string operations I've been missing on Java's string class
//
public class MyString 
{
    /**
     * A first pass counts delimiters plus one to size the array, and a second pass cuts the
     * pieces; empty pieces are kept. delim must be non-empty, or index never advances in the
     * counting loop. Example from main: "112--234--42324--2-3-3--789--" split on "--" gives six
     * parts, the last one "".
     */
    public static String[] split(String toSplit, String delim)
    {
        int index = 0;
        int count = 0;
        String strings[];
        int delimlen;
        int start;
        int end;
        
        delimlen = delim.length();
        while (index != -1) 
        {
            index = toSplit.indexOf(delim, index);
            if (index != -1)
                index += delimlen;
        
            count++;
        }
        
        strings = new String[count];
        
        start = end = 0;
        
        for (int i = 0; i < count - 1; i++)
        {
            end = toSplit.indexOf(delim, start);
            
            strings[i] = new String(toSplit.substring(start, end));
            
            start = end + delimlen;
        }

        strings[count - 1] = new String(toSplit.substring(start));
        
        return strings;
    }
    
    /**
     * Literal replacement with no regular expressions; it returns an unchanged copy when oldStr is
     * absent. main turns "\nHelloWorld\n" into "XHelloWorldX".
     */
    public static String replaceAll( String string, String oldStr, String newStr)
    {
        int oldStrLen = oldStr.length();
        int start, end;
        
        start = end = 0;
        
        if (string.indexOf(oldStr) == -1)
            return new String(string);
            
        String newString = new String();
        
        while ( (end = string.indexOf(oldStr, start)) != -1 )
        {
            // get the string before the end
            // append it and the new string to the rest of the string
            newString += string.substring(start, end);
            newString += newStr;
            
            // continue from after the end
            start = end + oldStrLen;
        }

        // tack on the rest of the string
        newString += string.substring(start);
        
        return newString;
    }

    public static void main(String[] args)
    {
        String[] parts = MyString.split("112--234--42324--2-3-3--789--", "--");
        
        if (parts == null)
            return;

        for (int i = 0; i < parts.length; i++)
        {
            System.out.println(parts[i]);
        }
        
        String oldStr = "\nHelloWorld\n";
        
        String replaced = MyString.replaceAll(oldStr, "\n", "X");
        
        System.out.println(oldStr+"\n" + ">>" + replaced + ">>");
        
    }
}

/*
 * Stand-in for the Windows registry library ca.beq.util.win32.registry,
 * which no registry serves: thrown for a key or value that is not there.
 */
package ca.beq.util.win32.registry;

public class RegistryException extends RuntimeException
{
    public RegistryException(String message)
    {
        super(message);
    }
}

/*
 * Keeps one append-mode log file per port open and rolls it over to a fresh, time-named file at
 * each hourly, daily, weekly or monthly boundary read from Settings. The constructor reads the
 * port's interval settings, makes the port's directory, and reopens the file of the current period
 * if one is on disk, otherwise it creates a new one. run() then arms a java.util.Timer whose task
 * opens the next file and re-arms itself. Callers fetch the current stream with getLogStream(),
 * which blocks on this object's monitor until openLogStream() has signalled, and interrupt()
 * cancels the timer and closes the stream.
 */
package com.zenraren.logger;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/** 
 * This class implements
 *   1) the provision/creation of repository for logs when they arrive
 *   2) the provision of streams for use in logging data
 */
public class LoggerThread extends Thread 
{
    /**
     * Current log stream, replaced under this object's lock by openLogStream() and handed out by
     * getLogStream().
     */
    private DataOutputStream os = null;
    /**
     * Set only once os is open; getLogStream() waits while it is false.
     */
    private boolean osReady = false;
    
    /**
     * Unsanitised port name, used as the prefix of the settings keys, e.g. "COM1_LogInterval".
     */
    private String portName = null;
    private Settings settings = null;
    private String intervalString;
    private String intervalStart;
    /**
     * Parsed start point of each interval; only its min, hour and date fields are read when
     * boundaries are computed.
     */
    private Interval interval;
    
    private Timer timer = null;
    private String logDir = null;

    public final static int INTERVAL_HOURLY   = 0;
    public final static int INTERVAL_DAILY    = 1;
    public final static int INTERVAL_WEEKLY   = 2;
    public final static int INTERVAL_MONTHLY  = 3;

    /**
     * Stays hourly when the stored interval text matches none of the four names.
     */
    private int intervalType = INTERVAL_HOURLY;
    
    /**
     * Constructor
     * 
     * @param settings the settings to use in specifying where to save the logs
     * @param logLocation root directory under which the port's log dir is created
     * @param portName string representing the COM name, used in log dir naming
     */
    public LoggerThread(Settings settings, String logLocation, String portName) 
    {
        super("Logger Thread");

        // Stored before the character replacement below, so settings keys use the raw name while
        // only the directory name gets '_' substitutes.
        this.portName = portName;
        this.settings = settings;

        //
        // Make log dir based on the log location and port name
        // Replace any disallowed chars - convert to '_'
        //
        portName = portName.replace(':','_');
        portName = portName.replace(' ','_');
        portName = portName.replace('/','_');

        interval = null;
        //
        // Get the interval for logging
        //        
        initIntervalString();
        // Both settings reads must come before openOldLogFile(), since the period boundaries
        // depend on intervalType and interval.
        initIntervalStart();

        this.logDir = createLogDir(logLocation, portName);

        // logDir must be set first, because the old-file lookup builds its path from it.
        openOldLogFile();

        // set up the timer; run as a daemon
        timer = new Timer();
        // setDaemon is legal here because the thread has not been started yet; it may not be
        // called after start().
        setDaemon(true);
    }
    
    protected void finalize() throws Throwable
    {
        super.finalize();
        System.out.println("-- Logger thread is dead");
    }
    
    /**
     * Cancels future rollovers first, then closes the current stream, and only then sets the
     * thread's interrupt flag.
     */
    public void interrupt()
    {
        System.out.println("Cancelling timer tasks");
        timer.cancel();

        // close our log stream
        closeLogStream();
        
        super.interrupt();
    }
    
    /**
     * Only arms the first timer task and returns; later rollovers run on the Timer's own thread,
     * not on this one.
     */
    public void run()
    {
        System.out.println("Starting logger thread");
        scheduleNextTask();
    }

    private TimerTask    timerTask;
    /**
     * A fresh TimerTask is built each time because a java.util.Timer rejects a task that has
     * already been scheduled.
     */
    private void scheduleNextTask()
    {
        // reinstantiate
        timerTask =
        new TimerTask() 
        {
            public void run()
            {
                doTask();
            }
        };
        // schedule next task according to logging interval
        Date nextTime = nextScheduledTime().getTime();
        System.out.println("Registering task to be exec'd at " + nextTime);
        timer.schedule(timerTask, nextTime);
    }

    /**
     * Runs on the Timer thread at a boundary, so the new file is normally named after the boundary
     * minute itself. The next task is computed only after that boundary has passed, so it lands
     * one interval later.
     */
    protected void doTask()
    {
        System.out.println("Starting scheduled task");

        openNewLogFile();  
        
        scheduleNextTask();
    }

    /**
     * Returns the most recent boundary at or before now: it sets the interval fields on a copy of
     * the current time and steps back one interval when that lands in the future. Seconds and
     * milliseconds keep their current values. Example, hourly with min 15: at 10:07 the candidate
     * 10:15 is after now, so the result is 09:15; at 10:40 it stays 10:15.
     */
    private Calendar prevScheduledTime()
    {
        Calendar scheduled = Calendar.getInstance();
        Calendar now = (Calendar)scheduled.clone();

        switch(intervalType)
        {
            case INTERVAL_HOURLY:
                scheduled.set(Calendar.MINUTE, interval.min);
                if (now.before(scheduled))
                    scheduled.add(Calendar.MINUTE, -60);
                break;

            case INTERVAL_DAILY:
                scheduled.set(Calendar.MINUTE, interval.min);
                scheduled.set(Calendar.HOUR_OF_DAY, interval.hour);
                if (now.before(scheduled))
                    scheduled.add(Calendar.DATE, -1);
                break;

            case INTERVAL_WEEKLY:
                scheduled.set(Calendar.MINUTE, interval.min);
                scheduled.set(Calendar.HOUR_OF_DAY, interval.hour);
                // DAY_OF_WEEK is built as (date + 1) % 7 + SUNDAY, so date 0 gives MONDAY, date 5
                // gives SATURDAY and date 6 wraps to SUNDAY.
                scheduled.set(Calendar.DAY_OF_WEEK, 
                              (interval.date + 1) % 7 + Calendar.SUNDAY);
                if (now.before(scheduled))
                    scheduled.add(Calendar.DATE, -7);
                break;

            case INTERVAL_MONTHLY:
                scheduled.set(Calendar.MINUTE, interval.min);
                scheduled.set(Calendar.HOUR_OF_DAY, interval.hour);
                scheduled.set(Calendar.DAY_OF_MONTH, interval.date);
                if (now.before(scheduled))
                    scheduled.add(Calendar.MONTH, -1);
                break;

            default:
                break;
        }

        return scheduled;
    }

    /**
     * Mirror of prevScheduledTime: returns the first boundary strictly after now, stepping forward
     * one interval when the candidate is at or before now. The equality test matters because the
     * candidate shares now's seconds and milliseconds, so it equals now whenever now already sits
     * on the boundary minute. Hourly with min 15 at 10:15:42 gives 11:15:42 instead of firing at
     * once.
     */
    private Calendar nextScheduledTime()
    {
        Calendar scheduled = Calendar.getInstance();
        Calendar now = (Calendar)scheduled.clone();

        switch(intervalType)
        {
            case INTERVAL_HOURLY:
                scheduled.set(Calendar.MINUTE, interval.min);
                if (now.after(scheduled) || now.equals(scheduled))
                    scheduled.add(Calendar.MINUTE, 60);
                break;

            case INTERVAL_DAILY:
                scheduled.set(Calendar.MINUTE, interval.min);
                scheduled.set(Calendar.HOUR_OF_DAY, interval.hour);
                if (now.after(scheduled) || now.equals(scheduled))
                    scheduled.add(Calendar.DATE, 1);
                break;

            case INTERVAL_WEEKLY:
                scheduled.set(Calendar.MINUTE, interval.min);
                scheduled.set(Calendar.HOUR_OF_DAY, interval.hour);
                scheduled.set(Calendar.DAY_OF_WEEK, 
                              (interval.date + 1) % 7 + Calendar.SUNDAY);
                if (now.after(scheduled) || now.equals(scheduled))
                    scheduled.add(Calendar.DATE, 7);
                break;

            case INTERVAL_MONTHLY:
                scheduled.set(Calendar.MINUTE, interval.min);
                scheduled.set(Calendar.HOUR_OF_DAY, interval.hour);
                scheduled.set(Calendar.DAY_OF_MONTH, interval.date);
                if (now.after(scheduled) || now.equals(scheduled))
                    scheduled.add(Calendar.MONTH, 1);
                break;

            default:
                break;
        }

        return scheduled;
    }

    //
    // Create a directory if it doesn't exist for the given port
    // (Will be used to store the logs later)
    //
    private String createLogDir(String logRootLoc, String portName)
    {
        // Uses File.mkdir, so only the last path element is created and logRootLoc must already
        // exist. A failed mkdir is only reported, and the path is returned either way.
        String logDir = logRootLoc + File.separator + portName;
        
        if (!(new File(logDir)).mkdir())
        {
            System.out.println("++ Error creating directory for logs "
            + "(Probably exists already): " + logDir );
        }     
        
        return logDir;
    }
        
    /**
     * Reopens, for appending, the file that would have been created at the start of the current
     * period, so a restart inside a period keeps writing to the same file; the name uses the same
     * "yyyy-MM-dd__HH-mm" pattern as openNewLogFile. If that file is absent or cannot be opened, a
     * new file named after the current minute is started instead.
     */
    private void openOldLogFile()
    {
        // set up log name
        if (logDir == null)
            return;
            
        Date datePrev = prevScheduledTime().getTime();
        String newLogNamePrev = new SimpleDateFormat("yyyy-MM-dd__HH-mm").format(datePrev);

        String fullLogPathPrev = logDir + File.separator + newLogNamePrev + ".log";
       
        System.out.println("++ Trying to open the previous log file");
        
        File logFile = new File(fullLogPathPrev);

        if (logFile.exists())
        {
            try
            {
                System.out.println("++ Opening the previous log file: " + fullLogPathPrev);

                openLogStream(logFile);
                return;
            }
            catch (IOException ioex)
            {
                // fall through and open a new log file
            }
        }
        
        openNewLogFile();
    }

    /**
     * Names the file after the current minute; createNewFile leaves an existing file untouched and
     * the stream appends, so two calls in the same minute share one file. If createNewFile throws,
     * the old stream stays open. If the stream open fails, the old one is already closed and
     * osReady stays false, so getLogStream() callers block.
     */
    private void openNewLogFile()
    {
        // set up log name
        try
        { 
            Date dateNow = Calendar.getInstance().getTime();
            String newLogNameNow = new SimpleDateFormat("yyyy-MM-dd__HH-mm").format(dateNow);
            
            String fullLogPathNow = logDir + File.separator + newLogNameNow + ".log";
           
            File logFile = new File(fullLogPathNow);

            System.out.println("++ Opening the new log file: " + fullLogPathNow);

            logFile.createNewFile();
            
            openLogStream(logFile);
        } 
        catch (IOException e)
        { 
            System.out.println("!! Error creating new log file:");
            e.printStackTrace(System.out);
        }
    }

    /**
     * Holds the lock for the whole swap, so getLogStream() never returns a stream mid-replacement.
     * Opening with append true keeps earlier content when a file is reopened, and notifyAll wakes
     * every thread blocked in getLogStream().
     */
    private synchronized void openLogStream(File file) throws IOException
    {
        osReady = false;
        closeLogStream();
        
        System.out.println("++ Opening log stream.");
        os = new DataOutputStream(new FileOutputStream(file, true));
        
        osReady = true;
        notifyAll();
    }
    
    /**
     * Sets os to null after a successful close, so a later call, e.g. from interrupt(), does
     * nothing; an IOException is only printed.
     */
    private synchronized void closeLogStream()
    {
        try
        {
            if (os != null)
            {
                System.out.println("++ Closing previous log stream.");
                os.close();
                os = null;
            }
        } catch (IOException e)
        {
            System.out.println("!! " + e.getMessage());
        }
    }
    
    /**
     * Reads "<portName>_LogInterval" and, when it is absent, writes "Hourly" back so the file
     * shows the default. Matching against the four names is exact and case-sensitive.
     */
    private void initIntervalString()
    {
        String intervalStringKey = portName + "_LogInterval";

        intervalString = settings.getProperty(intervalStringKey);
        
        if (intervalString == null)
        {
            intervalString = "Hourly";
            settings.setProperty(intervalStringKey, intervalString);
        }

        if (intervalString.equals("Hourly"))
            intervalType = INTERVAL_HOURLY;
        else 
        if (intervalString.equals("Daily"))
            intervalType = INTERVAL_DAILY;
        else 
        if (intervalString.equals("Weekly"))
            intervalType = INTERVAL_WEEKLY;
        else 
        if (intervalString.equals("Monthly"))
            intervalType = INTERVAL_MONTHLY;
    }

    /**
     * Reads "<portName>_LogIntervalStart", storing the default text when absent, and needs exactly
     * five integers for Interval. Any other count, or a non-numeric field, falls back to
     * Interval(0,0,1,12,0). Because '-' is the separator, a field cannot carry a minus sign.
     */
    private void initIntervalStart()
    {
        // interval setting: five '-' separated numeric fields
        String intervalStartKey = portName + "_LogIntervalStart";

        intervalStart = settings.getProperty(intervalStartKey);
        
        if (intervalStart == null)
        {
            intervalStart = "0000-00-01-12-00";
            settings.setProperty(intervalStartKey, intervalStart);
        }
        
        String[] parts = MyString.split(intervalStart, "-");
        
        try
        {
            if (parts.length != 5)
            {
                throw new NumberFormatException("(Too many parameters)");
            }
            
            interval = new Interval(
                Integer.parseInt(parts[0]),
                Integer.parseInt(parts[1]),
                Integer.parseInt(parts[2]),
                Integer.parseInt(parts[3]),
                Integer.parseInt(parts[4]));
        }
        catch (NumberFormatException e)
        {
            System.out.println(e.getMessage() +
                "\nBad interval setting for " + intervalStartKey + ". Using default.");
            interval = new Interval(0,0,1,12,0);
        }
    }

    public String getIntervalString()
    {
        return intervalString;
    }

    public String getIntervalStart()
    {
        return intervalStart;
    }

    /**
     * Blocks until openLogStream() has signalled readiness, then returns the current stream; a
     * kept reference is closed at the next rollover.
     */
    public synchronized DataOutputStream getLogStream() throws InterruptedException
    {
        if (!osReady)
        {
            System.out.println("++ Stream not ready: waiting...");
            wait();
        }
        
        return os;
    }

    /**
     * Takes effect at the next boundary computation; the task already on the timer keeps its time.
     */
    public void setInterval(Interval newInterval)
    {
        interval = newInterval;
    }

    public void setIntervalType(int type)
    {
        intervalType = type;
    }

}

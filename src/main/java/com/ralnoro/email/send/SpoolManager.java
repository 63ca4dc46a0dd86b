package com.ralnoro.email.send;

import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.email.server.SupervisorThread;

import java.io.File;
import java.util.Vector;

/**
 * Process-wide queue of spooled message files. SpoolThreads block in getMessage and take files in
 * the order addMessage queued them.
 */
public class SpoolManager {
    private static SpoolManager m_manager = null;
    private Vector m_spool_list = new Vector();
    private boolean m_read_locked = false;
    private Vector m_spool_threads = new Vector();
    private boolean m_locked = false;


    /**
     *  Used to instanciate the spool manager. This method creates an instance
     * of the manager and calls the init function to populate the list of all
     * messages in the spool folder.
     *
     * @return    The new spool manager
     */
    public static SpoolManager bootSpoolManager(){
        // m_manager must be assigned before init runs, because init queues files through the
        // static field.
        m_manager = new SpoolManager();
        init();
        return m_manager;
    }


    /**
     *  Gets the spoolManager attribute of the SpoolManager class
     *
     *@return    The spoolManager value
     */
    public static SpoolManager getSpoolManager(){
        return m_manager;
    }


    /**
     *  Adds a message to the internal queue and starts SpoolThreads as needed
     *
     *@param  spooledMessage  The message to add.
     */
    public void addMessage( File spooledMessage ){
        // Waits while another call is starting the spool threads.
        while( m_locked ){
            synchronized( this ){
                try{
                    wait();
                }catch( Exception e ){
                }
            }
        }

        // Spool threads are started lazily, on the first message. When "sem.spooler.consuming" is
        // anything but "true", none are started and files only accumulate in the list.
        if( m_spool_threads.size() == 0 ){
            // We need to determine if this manager is guiding the spooler reference
            // consumtion in this VM...
            String v = System.getProperties().getProperty( "sem.spooler.consuming", "true" );
            boolean consuming = false;
            if( v.equalsIgnoreCase( "true" ) ){
                consuming = true;
            }
            if( consuming ){
                m_locked = true;
                try{
                    // Defaults to 10 threads. A non-numeric value or a failing SpoolThread
                    // constructor is caught; threads started so far keep running, and if none were
                    // added the next call tries again.
                    int max = Integer.parseInt( System.getProperties().getProperty( "sem.spooler.threads.max", "10" ) );
                    for( int i = 0; i < max; i++ ){
                        // Log the fact that we are starting up a spool thread
                        // NLS Note: This is a simple NLS string conversion
                        //            of a basic log message...
                        String msg = SendUtils.formatMessage( "SpoolThreadThreadStarted.txt", Integer.toString( i + 1 ) );
                        SupervisorThread.getServerLog().addNote( msg );
                        SpoolThread t = new SpoolThread( this, SupervisorThread.getConfig() );
                        m_spool_threads.add( t );
                        t.start();
                    }
                }catch( Exception e ){
                    e.printStackTrace();
                }
            }
            // Cleared even after a failed startup, so callers waiting above always resume.
            m_locked = false;
            synchronized( this ){
                notifyAll();
            }
        }

        // The notifyAll below wakes threads blocked in getMessage on an empty list.
        m_spool_list.add( spooledMessage );

        synchronized( this ){
            notifyAll();
        }
    }


    /**
     *  Gets the message attribute of the SpoolManager object
     *
     *@return    The message value
     */
    public synchronized File getMessage(){
        // Blocks until a file is queued. Returns null only if the wait throws, for example on
        // interrupt.
        try{
            while( m_spool_list.size() == 0 ){
                wait();
            }

            while( m_read_locked ){
                wait();
            }
            m_read_locked = true;
            File f = ( File )m_spool_list.get( 0 );
            m_spool_list.remove( 0 );
            m_spool_list.trimToSize();
            m_read_locked = false;
            notifyAll();
            return f;
        }catch( Exception e ){
            return null;
        }
    }


    /**
     *  Returns the number of messages ready for delivery.
     *
     *@return    The number of spooled messages
     */
    public int available(){
        return m_spool_list.size();
    }


    /**
     *  Initialize the spool manager by listing all files in the spool directory
     *  and then filling the list with these values
     */
    public static void init(){
        // Queues every file already in the spool directory, so files left from an earlier run are
        // delivered after a restart. A null listing, as for a missing directory, queues nothing.
        File spoolDir = BulkEmailUtils.getSpoolDir();
        File[] list = spoolDir.listFiles();
        if( list != null ){
            for( int i = 0; i < list.length; i++ ){
                m_manager.addMessage( list[ i ] );
            }
        }
    }
}

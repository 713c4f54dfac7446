/*
 * Starts the chat server process from the command line, running its whole startup once inside Run.
 * It sends standard output and errors to a log file, reads the XML settings file and connects to
 * the database. It then checks the schema, or converts it when --dbconvert is given, and loads
 * runtime parameters before building and starting an embedded Jetty server with a servlet context
 * and a web-start context. A step that cannot continue prints to the error stream and returns,
 * which ends main. Settings are shared through static fields of IntChatServerDefaults and
 * SERVER_DIR_ABSOLUTE_PATH, which must be set before makePathAbsolute resolves relative paths.
 */
package velsavo.intchat.server;

import velsavo.intchat.server.db.IntChatDatabaseConnectionPool;
import velsavo.intchat.server.db.IntChatDatabaseOperations;
import velsavo.intchat.server.db.IntChatDatabaseStructure;
import velsavo.intchat.server.db.IntChatSequence;
import velsavo.intchat.server.security.IntChatUserRealm;
import velsavo.intchat.server.servlet.AdminTasks;
import velsavo.intchat.server.servlet.ApplicationData;
import velsavo.intchat.server.servlet.ClientJNLP;
import velsavo.intchat.server.servlet.DeleteConfirmation;
import velsavo.intchat.server.servlet.DeleteObject;
import velsavo.intchat.server.servlet.DirectoryView;
import velsavo.intchat.server.servlet.FileDetails;
import velsavo.intchat.server.servlet.GroupEdit1;
import velsavo.intchat.server.servlet.GroupEdit2;
import velsavo.intchat.server.servlet.GroupsUsersView;
import velsavo.intchat.server.servlet.History;
import velsavo.intchat.server.servlet.JournalEdit;
import velsavo.intchat.server.servlet.JournalView;
import velsavo.intchat.server.servlet.LDAPEdit1;
import velsavo.intchat.server.servlet.LDAPEdit2;
import velsavo.intchat.server.servlet.LDAPImport1;
import velsavo.intchat.server.servlet.LDAPImport2;
import velsavo.intchat.server.servlet.LDAPImport31;
import velsavo.intchat.server.servlet.LDAPImport32;
import velsavo.intchat.server.servlet.LDAPView;
import velsavo.intchat.server.servlet.Login;
import velsavo.intchat.server.servlet.Logout;
import velsavo.intchat.server.servlet.MessageTypeEdit1;
import velsavo.intchat.server.servlet.MessageTypeEdit2;
import velsavo.intchat.server.servlet.MessageTypesView;
import velsavo.intchat.server.servlet.NTLMLogin;
import velsavo.intchat.server.servlet.NewMessage;
import velsavo.intchat.server.servlet.OfflineMessages;
import velsavo.intchat.server.servlet.ParameterEdit;
import velsavo.intchat.server.servlet.ParameterListEdit;
import velsavo.intchat.server.servlet.ParameterListView;
import velsavo.intchat.server.servlet.ParameterView;
import velsavo.intchat.server.servlet.RecipientListEdit1;
import velsavo.intchat.server.servlet.RecipientListEdit2;
import velsavo.intchat.server.servlet.RecipientLists;
import velsavo.intchat.server.servlet.RecipientListsView;
import velsavo.intchat.server.servlet.SystemData;
import velsavo.intchat.server.servlet.SystemSettingsEdit1;
import velsavo.intchat.server.servlet.SystemSettingsEdit2;
import velsavo.intchat.server.servlet.UserAdmin1;
import velsavo.intchat.server.servlet.UserAdmin2;
import velsavo.intchat.server.servlet.UserChangeCredentials1;
import velsavo.intchat.server.servlet.UserChangeCredentials2;
import velsavo.intchat.server.servlet.UserEdit1;
import velsavo.intchat.server.servlet.UserEdit2;
import velsavo.intchat.server.servlet.UserPhoto;
import velsavo.intchat.server.servlet.UserView;
import velsavo.intchat.server.session.IntChatSessionManager;
import velsavo.intchat.shared.IntChatConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.util.Calendar;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.mortbay.jetty.Connector;
import org.mortbay.jetty.Handler;
import org.mortbay.jetty.NCSARequestLog;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.handler.ContextHandlerCollection;
import org.mortbay.jetty.handler.DefaultHandler;
import org.mortbay.jetty.handler.HandlerCollection;
import org.mortbay.jetty.handler.RequestLogHandler;
import org.mortbay.jetty.nio.SelectChannelConnector;
import org.mortbay.jetty.security.SslSelectChannelConnector;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.DefaultServlet;
import org.mortbay.jetty.servlet.ServletHolder;
import org.mortbay.jetty.servlet.SessionHandler;
import org.mortbay.thread.QueuedThreadPool;

/**
 * Holds startup constants and the Run sequence; main makes an instance because the shutdown hook
 * is an inner class of it.
 */
public class IntChatServer
{
    public static final int MAJOR_VERSION = 5; 
    public static final int MINOR_VERSION = 7; 
    public static final int BUILD = 303;
    private static final String BuildDate = "2012-04-14";

    /**
     * Resolved against the server base directory when building the default log path and the access
     * log path.
     */
    private static final String LOGDIR = "logs";
    /**
     * Read once when the class loads, so the log name carries the start time of this process and
     * not the time of any later call.
     */
    private static final Calendar NOW = Calendar.getInstance();    
    /**
     * Each field under 10 gets a leading zero; Calendar.MONTH counts from 0, so the test is >8
     * before adding 1: a MONTH of 8 gives "09" and 9 gives "10". A time of 7:05:30 gives "_070530"
     * before ".log".
     */
    private static final String LOGFILE = "IntChatServer-" + NOW.get(Calendar.YEAR) + "-" + (NOW.get(Calendar.MONTH)>8 ? "" : "0") + (NOW.get(Calendar.MONTH)+1) + "-" + (NOW.get(Calendar.DAY_OF_MONTH)>9 ? "" : "0") + NOW.get(Calendar.DAY_OF_MONTH) + "_" + (NOW.get(Calendar.HOUR_OF_DAY)>9 ? "" : "0") + NOW.get(Calendar.HOUR_OF_DAY) + (NOW.get(Calendar.MINUTE)>9 ? "" : "0") + NOW.get(Calendar.MINUTE) + (NOW.get(Calendar.SECOND)>9 ? "" : "0") + NOW.get(Calendar.SECOND) + ".log";
    private static final String CONFDIR = "conf";
    /**
     * The default settings file name, found under the conf directory beside the server base
     * directory.
     */
    private static final String SERVERXML = "Server.xml";
    public static final String FILE_SEPARATOR = System.getProperty("file.separator");    
    /**
     * Null until Run sets it, so makePathAbsolute must not be given a relative path before that
     * point or the result would start with "null".
     */
    public static String SERVER_DIR_ABSOLUTE_PATH;
    
    /**
     * Compared against each argument lowercased, so --DBConvert or --DBCONVERT also selects
     * conversion mode.
     */
    private static final String DBCONVERT_CMD = "--dbconvert";

    public static void main( String[] args )
    {
        new IntChatServer().Run( args );
    }
    
    private void Run( String[] args )
    {
        // The hook prints to whatever System.out is when the JVM stops, which in normal mode is
        // the log file set up below.
        Runtime.getRuntime().addShutdownHook( new ShutdownThread() );
    
        // Sets the default locale for every later formatting and case conversion that does not
        // name a locale itself.
        Locale.setDefault( Locale.US ); 
                
        boolean dbConvert = false;
        // The flag may appear at any position among the arguments; the loop stops at the first
        // match.
        for( int i = 0; i < args.length; i++ )
            if( DBCONVERT_CMD.equals( args[ i ].toLowerCase() ) )
            {
                dbConvert = true;
                break;
            }
                
        try
        {
            // The base directory is the parent of the location the class was loaded from, such as
            // the folder that holds the jar; the default log, settings and key store paths are
            // built from it.
            File baseDir = new File( IntChatServer.class.getProtectionDomain().getCodeSource().getLocation().toURI() ).getParentFile();
            SERVER_DIR_ABSOLUTE_PATH = baseDir.getAbsolutePath();        
        
            // An intchatserver.logfile system property overrides the default; a missing or blank
            // value falls back to logs/IntChatServer-<start time>.log under the base directory.
            String logFile = System.getProperty( "intchatserver.logfile" );
            logFile = makePathAbsolute( logFile, SERVER_DIR_ABSOLUTE_PATH + FILE_SEPARATOR + LOGDIR + FILE_SEPARATOR + LOGFILE );
            // The log directory is created first so that opening the file streams below does not
            // fail on a fresh install.
            File dir = new File( logFile ).getParentFile();
            if( !dir.exists() )
                dir.mkdirs();
            
            if( !dbConvert )
            {
                // Both streams open the same file in append mode with autoflush, so output and
                // errors mix in one file in the order they are printed.
                System.setOut( new PrintStream( new FileOutputStream( logFile, true ), true ) );
                System.setErr( new PrintStream( new FileOutputStream( logFile, true ), true ) );
            }
            else // don't need to log when dbConvert cmdline parameter used
            {
                // In conversion mode output stays on the console, where the confirmation prompt
                // below must be seen, and no log file is written.
                System.setOut( new PrintStream( System.out, true ) );
                System.setErr( new PrintStream( System.err, true ) );
            }

            String confFile = System.getProperty( "intchatserver.conffile" );
            confFile = makePathAbsolute( confFile , SERVER_DIR_ABSOLUTE_PATH + FILE_SEPARATOR + CONFDIR + FILE_SEPARATOR + SERVERXML );
            IntChatServerSettings icss = new IntChatServerSettings( confFile );

            System.out.println();
            System.out.println( "Internal Chat Server v." + MAJOR_VERSION + "." + MINOR_VERSION + "." + BUILD + "; build date: " + BuildDate );
            System.out.println( "Copyright (C) 2002 - 2012 John Sample" );
            System.out.println();
            
            System.out.println( IntChatConstants.getCurrentTimeString() + "starting main Internal Chat thread" );

            // Start database
            IntChatServerDefaults.DB_JDBC_DRIVER = icss.getStringValue( "JDBCDriver" );
            // Loading the driver class here makes a wrong JDBCDriver setting fail at once; the
            // exception reaches the outer catch and startup ends.
            Class.forName( IntChatServerDefaults.DB_JDBC_DRIVER );
            // The database type comes from a substring of the driver class name in lower case,
            // tested for "postgresql" first; it becomes the URL scheme and selects the SQL
            // dialect. A name matching neither ends startup.
            String dbType, driverString = IntChatServerDefaults.DB_JDBC_DRIVER.toLowerCase( Locale.ENGLISH );
            int sqlDialect;
            if( driverString.contains( "postgresql" ) )
            {
                dbType = "postgresql";
                sqlDialect = IntChatDatabaseOperations.DIALECT_POSTGRESQL; // postgresql dialect
            }
            else if( driverString.contains( "mysql" ) )
            {
                dbType = "mysql";
                sqlDialect = IntChatDatabaseOperations.DIALECT_MYSQL; // mysql dialect
            }
            else
            {
                System.err.println( IntChatConstants.getCurrentTimeString() + "can't get database type from JDBCDriver. Only mysql and postgresql are supported by now." );
                return;
            }
            // The dialect is set before any database call below, including the structure check.
            IntChatDatabaseOperations.setDialect( sqlDialect );
            // Used as the size of each of the two pools built below, so the server can open twice
            // this many connections.
            IntChatServerDefaults.DB_WORKERS_COUNT = icss.getIntValue( "DBWorkers" );            
            IntChatServerDefaults.DB_HOST = icss.getStringValue( "DBHost" );
            IntChatServerDefaults.DB_PORT = icss.getIntValue( "DBPort" );
            IntChatServerDefaults.DB_NAME = icss.getStringValue( "DBName" );
            IntChatServerDefaults.DB_USER = icss.getStringValue( "DBUser" );
            IntChatServerDefaults.DB_PASSWORD = icss.getStringValue( "DBPassword" );
            try
            {
                // The inner call resolves the built-in default against the base directory, or
                // yields "" when it is blank; the outer call uses the configured value when it is
                // not blank and that resolved default otherwise. The catch resolves the default
                // the same way.
                IntChatServerDefaults.DB_PROPERTIES = makePathAbsolute( icss.getStringValue( "DBProperties" ), makePathAbsolute( IntChatServerDefaults.DB_PROPERTIES, "" ) );
            }
            catch( IllegalArgumentException iae )
            {
                // catch an exception here if parameter is not set in Server.xml
                System.out.println( IntChatConstants.getCurrentTimeString() + "WARNING! DBProperties parameter is not set in Server.xml. Defaults will be used." );
                IntChatServerDefaults.DB_PROPERTIES = makePathAbsolute( IntChatServerDefaults.DB_PROPERTIES, "" );
            }
            String DBUrl = "jdbc:" + dbType + "://" + IntChatServerDefaults.DB_HOST + ":" + IntChatServerDefaults.DB_PORT + "/" + IntChatServerDefaults.DB_NAME;
            Properties info = new Properties();
            info.setProperty( "user", IntChatServerDefaults.DB_USER );
            info.setProperty( "password", IntChatServerDefaults.DB_PASSWORD );
            // The XML file is loaded after user and password are set, so matching keys in it
            // replace them; any failure is only logged and the connection goes ahead with user and
            // password alone.
            try // trying to load driver properties from xml-properties file
            {
                info.loadFromXML( new FileInputStream( IntChatServerDefaults.DB_PROPERTIES ) );
            }
            catch( Exception e )
            {
                System.err.println( IntChatConstants.getCurrentTimeString() + "error loading database driver properties. No specific settings will be used." );
                e.printStackTrace( System.err );
            }
            // Both pools share the URL, properties and size; the schema check, parameter load,
            // sequences and login realms use dbcs, while dbcsHeavy goes only to the session
            // manager.
            IntChatDatabaseConnectionPool dbcs = new IntChatDatabaseConnectionPool( DBUrl, info, IntChatServerDefaults.DB_WORKERS_COUNT );
            IntChatDatabaseConnectionPool dbcsHeavy = new IntChatDatabaseConnectionPool( DBUrl, info, IntChatServerDefaults.DB_WORKERS_COUNT );

            Connection conn = null;
            boolean dbStructureChecked = false;
            try
            {
                // One connection serves the check and then either the conversion or the parameter
                // load, and the finally block returns it to dbcs.
                conn = dbcs.getBlockingConnection();
                
                // check database structure
                boolean dbStructureOk = IntChatDatabaseStructure.check( conn );
                // Four cases: bad structure without the flag prints advice and stops; bad
                // structure with the flag asks, converts and stops; good structure with the flag
                // prints an error and stops; good structure without the flag loads parameters and
                // goes on to start the server.
                if( !dbStructureOk )
                {
                    if( !dbConvert )
                    {
                        System.err.println( IntChatConstants.getCurrentTimeString() + "check for database structure failed.\n" +
                                        "You should use the database structure corresponding to your server.\n" +
                                        "Backup database and start server with " + DBCONVERT_CMD + " command line parameter." );
                        return;
                    }
                    else
                    {
                        // here we surely have dbStructureOk == false and dbConvert == true
                        // so we can convert database structure
                        System.out.println();
                        System.out.println( "---------- Internal Chat Server Database Convertor ----------" );
                        System.out.println( "BEFORE YOU PROCEED MAKE SURE THAT YOU HAVE ACTUAL DATABASE BACKUP!!!" );
                        System.out.println( "BEFORE YOU PROCEED MAKE SURE THAT DATABASE IS NOT ACCESSED BY ANYONE ELSE!!!" );
                        while( true )
                        {
                            System.out.print( "Are you sure you want to continue?[y/n]: " );
                            // This reads one byte per pass. The first y or n decides, and the end of
                            // input answers n. After a wrong character, the line terminator also
                            // counts as a wrong character and repeats the message.
                            int c1 = System.in.read();
                            if( c1 == 'y' || c1 == 'Y' )
                            {
                                System.out.println();
                                break;
                            }
                            else if( c1 == 'n' || c1== 'N' || c1 == -1 )
                            {
                                System.out.println( "-------------------------- Exiting --------------------------" );
                                return;
                            }
                            else
                            {
                                System.out.println( "\nWrong char. Try again." );
                            }
                        }
                        try
                        {
                            // A failed conversion is only logged; either way the return below ends
                            // the process, so the server never starts in conversion mode.
                            IntChatDatabaseStructure.convert( icss, conn );
                        }
                        catch( Exception E )
                        {
                            System.err.println( IntChatConstants.getCurrentTimeString() + "error converting database." );
                            E.printStackTrace( System.err );
                        }
                        return;
                    }
                }
                else // here we surely have dbStructureOk == true and we can load parameters if no --dbconvert
                {
                    if( dbConvert )
                    {
                        System.err.println( IntChatConstants.getCurrentTimeString() + "no need to convert database. You should not use " + DBCONVERT_CMD + " command line parameter." );
                        return;
                    }
                    else
                    {
                        // Set before RuntimeParameters.load so that an exception from the load is
                        // reported as a parameter error and startup continues with defaults, while
                        // one from the check ends Run.
                        dbStructureChecked = true;
                        RuntimeParameters.load( conn );
                    }
                }
            }
            catch( Exception E )
            {
                System.err.println( IntChatConstants.getCurrentTimeString() + ( dbStructureChecked ? "error loading server runtime parameters, defaults will be used" : "error checking database structure" ) );
                E.printStackTrace( System.err );
                // Without a checked structure neither the server nor the conversion may go on.
                if( !dbStructureChecked )
                    return;
            }
            finally
            {
                try
                {
                    // The finally also runs on each return inside the try, so the connection goes
                    // back to the pool on every path; errors while releasing are ignored.
                    if( conn != null )
                        dbcs.releaseConnection( conn );
                }
                catch( Exception _E ) { }
            }

            // One sequence object per table is shared by all servlets that need it: the messages
            // one by File and NewMessage, the users one by LDAPImport31 and UserAdmin2.
            IntChatSequence ic_messages_id_seq = new IntChatSequence( dbcs, "ic_messages" );
            IntChatSequence ic_users_id_seq = new IntChatSequence( dbcs, "ic_users" );

            // Start Server
            Server server = new Server();            
            // Keeps the Jetty version out of response headers.
            server.setSendServerVersion( false );

            // Get port & Other settings
            IntChatServerDefaults.SERVER_PORT  = icss.getIntValue( "Port" );
            IntChatServerDefaults.SERVER_USE_SSL  = icss.getBooleanValue( "UseSSL" );
            
            System.out.println( IntChatConstants.getCurrentTimeString() + "creating connectors" );
            
            // set SelectChannelConnector or its SSL variant
            Connector connector;
            // UseSSL chooses between a plain and an SSL connector; both use the same port and idle
            // time set below.
            if( !IntChatServerDefaults.SERVER_USE_SSL )
                connector = new SelectChannelConnector();
            else
            {
                connector = new SslSelectChannelConnector();
                SslSelectChannelConnector sslconn = (SslSelectChannelConnector)connector;
                String keyStore = icss.getStringValue( "KeyStore" );
                // A relative key store path is resolved against the base directory; an absolute
                // path is used as given.
                if( !new File( keyStore ).isAbsolute() )
                    keyStore = SERVER_DIR_ABSOLUTE_PATH + FILE_SEPARATOR + keyStore;
                sslconn.setKeystore( keyStore );
                // The key store password comes from InputKeyStorePassword, while the key password
                // and trust store password both come from OutputKeyStorePassword.
                sslconn.setPassword( icss.getStringValue( "InputKeyStorePassword" ) );
                sslconn.setKeyPassword( icss.getStringValue( "OutputKeyStorePassword" ) );
                sslconn.setTrustPassword( icss.getStringValue( "OutputKeyStorePassword" ) );
            }
            connector.setPort( IntChatServerDefaults.SERVER_PORT );
            // The runtime parameter is in minutes and is converted to milliseconds: 30 gives
            // 1,800,000. It is read after RuntimeParameters.load, so defaults apply if the load
            // failed, and values above 35,791 exceed the int range.
            connector.setMaxIdleTime( RuntimeParameters.getIntValue( RuntimeParameters.ParameterNames.CONNECTION_MAX_IDLE_TIME ) * 60 * 1000 );
            // The server listens through this single connector; SystemSettingsEdit2 also gets a
            // reference to it.
            server.setConnectors( new Connector[] { connector } );

            // Create my SessionManager
            IntChatSessionManager icsm = new IntChatSessionManager( dbcs, dbcsHeavy );

            // Register servlets & other handlers for webapps & contexts
            System.out.println( IntChatConstants.getCurrentTimeString() + "creating session and log handlers and contexts" );
    
            // Handlers are called in array order: the contexts first, then DefaultHandler for
            // requests no context handled, and the request log last when access logging is on.
            HandlerCollection handlers = new HandlerCollection();

            ContextHandlerCollection contexts = new ContextHandlerCollection();
            
            // setting request access logging
            try{ IntChatServerDefaults.ACCESS_LOG = icss.getBooleanValue( "AccessLog" ); }
            catch( Exception _E ){ /* do nothing */ }
            // A missing or unreadable AccessLog setting leaves the default value of ACCESS_LOG in
            // place, because the exception above is swallowed.
            if( IntChatServerDefaults.ACCESS_LOG )
            {
                RequestLogHandler requestLogHandler = new RequestLogHandler();
                handlers.setHandlers( new Handler[]
                { 
                    contexts, 
                    new DefaultHandler(), 
                    requestLogHandler 
                });
                // Jetty replaces yyyy_mm_dd in the file name with the date in the format set
                // below, so each day gets its own access log under logs.
                NCSARequestLog requestLog = new NCSARequestLog( SERVER_DIR_ABSOLUTE_PATH + FILE_SEPARATOR + LOGDIR + FILE_SEPARATOR + "access-yyyy_mm_dd.log" );
                int accessLogRetainDays = -1;
                // Stays -1 when the setting is missing or unreadable; any value that is not
                // positive falls back to the default retention below.
                try{ accessLogRetainDays = icss.getIntValue( "AccessLogRetainDays" ); }
                catch( Exception _E ){}
                requestLog.setFilenameDateFormat( "yyyy-MM-dd" );
                requestLog.setRetainDays( accessLogRetainDays > 0 ? accessLogRetainDays : IntChatServerDefaults.ACCESS_LOG_RETAIN_DAYS );
                requestLog.setAppend( true );
                requestLog.setExtended( false );
                // Access log times use the JVM default time zone.
                requestLog.setLogTimeZone( TimeZone.getDefault().getID() );
                requestLogHandler.setRequestLog( requestLog );
            }            
            else
            {
                handlers.setHandlers( new Handler[]
                { 
                    contexts, 
                    new DefaultHandler()
                });
            }
            server.setHandler( handlers );
        
            // setting servlet context    
            SessionHandler sh = new SessionHandler( icsm );
            
            // Only this root context gets a SessionHandler, backed by the custom session manager,
            // so every servlet under "/" shares its sessions.
            Context root = new Context( contexts, sh, null, null, null );
            root.setContextPath( "/" );
            
            // Each servlet is mapped to "/" plus its simple class name, so renaming a servlet
            // class changes its URL; AdminTasks answers at /AdminTasks.
            root.addServlet( new ServletHolder( new AdminTasks( icsm ) ), "/" + AdminTasks.class.getSimpleName() );
            root.addServlet( new ServletHolder( new ApplicationData( icsm ) ), "/" + ApplicationData.class.getSimpleName() );
            root.addServlet( new ServletHolder( new DeleteConfirmation( icsm ) ), "/" + DeleteConfirmation.class.getSimpleName() );
            root.addServlet( new ServletHolder( new DeleteObject( icsm ) ), "/" + DeleteObject.class.getSimpleName() );
            root.addServlet( new ServletHolder( new DirectoryView( icsm ) ), "/" + DirectoryView.class.getSimpleName() );
            // Named in full because java.io.File is imported; it is served at /File and draws ids
            // from the messages sequence.
            root.addServlet( new ServletHolder( new velsavo.intchat.server.servlet.File( icsm, ic_messages_id_seq ) ), "/" + velsavo.intchat.server.servlet.File.class.getSimpleName() );
            root.addServlet( new ServletHolder( new FileDetails( icsm ) ), "/" + FileDetails.class.getSimpleName() );
            root.addServlet( new ServletHolder( new GroupEdit1( icsm ) ), "/" + GroupEdit1.class.getSimpleName() );
            root.addServlet( new ServletHolder( new GroupEdit2( icsm ) ), "/" + GroupEdit2.class.getSimpleName() );
            root.addServlet( new ServletHolder( new GroupsUsersView( icsm ) ), "/" + GroupsUsersView.class.getSimpleName() );
            root.addServlet( new ServletHolder( new History( icsm ) ), "/" + History.class.getSimpleName() );
            root.addServlet( new ServletHolder( new JournalEdit( icsm ) ), "/" + JournalEdit.class.getSimpleName() );
            root.addServlet( new ServletHolder( new JournalView( icsm ) ), "/" + JournalView.class.getSimpleName() );
            root.addServlet( new ServletHolder( new LDAPEdit1( icsm ) ), "/" + LDAPEdit1.class.getSimpleName() );
            root.addServlet( new ServletHolder( new LDAPEdit2( icsm ) ), "/" + LDAPEdit2.class.getSimpleName() );
            root.addServlet( new ServletHolder( new LDAPImport1( icsm ) ), "/" + LDAPImport1.class.getSimpleName() );
            root.addServlet( new ServletHolder( new LDAPImport2( icsm ) ), "/" + LDAPImport2.class.getSimpleName() );
            root.addServlet( new ServletHolder( new LDAPImport31( icsm, ic_users_id_seq ) ), "/" + LDAPImport31.class.getSimpleName() );
            root.addServlet( new ServletHolder( new LDAPImport32( icsm ) ), "/" + LDAPImport32.class.getSimpleName() );
            root.addServlet( new ServletHolder( new LDAPView( icsm ) ), "/" + LDAPView.class.getSimpleName() );
            // Login and NTLMLogin each get a separate realm instance, both reading users through
            // dbcs.
            root.addServlet( new ServletHolder( new Login( icsm, new IntChatUserRealm(dbcs) ) ), "/" + Login.class.getSimpleName() );
            root.addServlet( new ServletHolder( new Logout( icsm ) ), "/" + Logout.class.getSimpleName() );
            root.addServlet( new ServletHolder( new MessageTypeEdit1( icsm ) ), "/" + MessageTypeEdit1.class.getSimpleName() );
            root.addServlet( new ServletHolder( new MessageTypeEdit2( icsm ) ), "/" + MessageTypeEdit2.class.getSimpleName() );
            root.addServlet( new ServletHolder( new MessageTypesView( icsm ) ), "/" + MessageTypesView.class.getSimpleName() );
            root.addServlet( new ServletHolder( new NewMessage( icsm, ic_messages_id_seq ) ), "/" + NewMessage.class.getSimpleName() );
            root.addServlet( new ServletHolder( new NTLMLogin( icsm, new IntChatUserRealm(dbcs) ) ), "/" + NTLMLogin.class.getSimpleName() );
            root.addServlet( new ServletHolder( new OfflineMessages( icsm ) ), "/" + OfflineMessages.class.getSimpleName() );
            root.addServlet( new ServletHolder( new ParameterListEdit( icsm ) ), "/" + ParameterListEdit.class.getSimpleName() );
            root.addServlet( new ServletHolder( new ParameterListView( icsm ) ), "/" + ParameterListView.class.getSimpleName() );
            root.addServlet( new ServletHolder( new ParameterEdit( icsm ) ), "/" + ParameterEdit.class.getSimpleName() );
            root.addServlet( new ServletHolder( new ParameterView( icsm ) ), "/" + ParameterView.class.getSimpleName() );
            root.addServlet( new ServletHolder( new RecipientListEdit1( icsm ) ), "/" + RecipientListEdit1.class.getSimpleName() );
            root.addServlet( new ServletHolder( new RecipientListEdit2( icsm ) ), "/" + RecipientListEdit2.class.getSimpleName() );
            root.addServlet( new ServletHolder( new RecipientLists( icsm ) ), "/" + RecipientLists.class.getSimpleName() );
            root.addServlet( new ServletHolder( new RecipientListsView( icsm ) ), "/" + RecipientListsView.class.getSimpleName() );
            root.addServlet( new ServletHolder( new SystemData( icsm ) ), "/" + SystemData.class.getSimpleName() );
            root.addServlet( new ServletHolder( new SystemSettingsEdit1( icsm ) ), "/" + SystemSettingsEdit1.class.getSimpleName() );
            root.addServlet( new ServletHolder( new SystemSettingsEdit2( connector, icsm ) ), "/" + SystemSettingsEdit2.class.getSimpleName() );
            root.addServlet( new ServletHolder( new UserAdmin1( icsm ) ), "/" + UserAdmin1.class.getSimpleName() );
            root.addServlet( new ServletHolder( new UserAdmin2( icsm, ic_users_id_seq ) ), "/" + UserAdmin2.class.getSimpleName() );
            root.addServlet( new ServletHolder( new UserChangeCredentials1( icsm ) ), "/" + UserChangeCredentials1.class.getSimpleName() );
            root.addServlet( new ServletHolder( new UserChangeCredentials2( icsm ) ), "/" + UserChangeCredentials2.class.getSimpleName() );
            root.addServlet( new ServletHolder( new UserEdit1( icsm ) ), "/" + UserEdit1.class.getSimpleName() );
            root.addServlet( new ServletHolder( new UserEdit2( icsm ) ), "/" + UserEdit2.class.getSimpleName() );
            root.addServlet( new ServletHolder( new UserPhoto( icsm ) ), "/" + UserPhoto.class.getSimpleName() );
            root.addServlet( new ServletHolder( new UserView( icsm ) ), "/" + UserView.class.getSimpleName() );
                
	    // The root variable is reused for a second context at /webstart with no session handler;
	    // it serves the webstart folder under the base directory.
	    root = new Context( contexts, null, null, null, null );
            root.setContextPath( "/webstart" );
	    root.setResourceBase( SERVER_DIR_ABSOLUTE_PATH + FILE_SEPARATOR + "webstart" );
            root.addServlet( new ServletHolder( new ClientJNLP() ), "/IntChatClient.jnlp" );
            root.addServlet( new ServletHolder( new DefaultServlet() ), "/*" );

            System.out.println( IntChatConstants.getCurrentTimeString() + "creating Jetty thread pool" );

            // A value of zero or less keeps the default pool size from IntChatServerDefaults.
            int maxThreads = icss.getIntValue( "JettyThreadPoolSize" );
            if( maxThreads > 0 )
                IntChatServerDefaults.SERVER_THREAD_POOL_SIZE = maxThreads;
            QueuedThreadPool qtp = new QueuedThreadPool( IntChatServerDefaults.SERVER_THREAD_POOL_SIZE );
            // The main thread waits in join while the server runs; daemon threads let the process
            // end when the start fails.
            qtp.setDaemon( true );
            server.setThreadPool(qtp);
        
            // An int setting read without a fallback, so a missing value ends startup through the
            // outer catch.
            IntChatServerDefaults.GARBAGE_COLLECT_INTERVAL = icss.getIntValue( "GarbageCollectInterval" );
            // The interval is in seconds: 60 runs System.gc every 60,000 ms, first after one
            // interval. A zero or negative value disables it. The Timer thread is a daemon, so it
            // does not keep the process alive once the server has stopped or failed to start.
            if( IntChatServerDefaults.GARBAGE_COLLECT_INTERVAL > 0 )
            {
                System.out.println( IntChatConstants.getCurrentTimeString() + "starting explicit garbage collector" );
                new Timer( true ).schedule(
                    new TimerTask()
                    { 
                        public void run() 
                        { 
                            System.gc(); 
                        } 
                    }, 
                    IntChatServerDefaults.GARBAGE_COLLECT_INTERVAL*1000, 
                    IntChatServerDefaults.GARBAGE_COLLECT_INTERVAL*1000 
                );
            }

            System.out.println( IntChatConstants.getCurrentTimeString() + "starting server" );
                
            // main start
            server.start();
            server.join();
        }
        catch( Exception E )
        {
            // Catches failures from every step not handled above, such as a missing setting, a
            // driver class that cannot load or a port already in use; Run then returns and main
            // ends.
            System.err.println( IntChatConstants.getCurrentTimeString() + "general error while Internal Chat Server work" );
            E.printStackTrace( System.err );
        }
    }

    /**
     * Returns defaultPath unchanged for a null or blank path and prefixes a relative path with the
     * base directory: with base /srv/chat, "conf/a.xml" gives /srv/chat/conf/a.xml, while an
     * absolute path comes back as given.
     */
    private static String makePathAbsolute( String path, String defaultPath )
    {
        if( path == null || path.trim().length() <= 0 ) // when no path given
            return defaultPath;
        else if( !new File( path ).isAbsolute() ) // when path relative
            return SERVER_DIR_ABSOLUTE_PATH + FILE_SEPARATOR + path;
        else // when path absolute
            return path;
    }

    /**
     * Registered at the start of Run and run once by the JVM while it shuts down, on a normal exit
     * or a termination signal.
     */
    private class ShutdownThread extends Thread
    {
        public void run()
        {
            System.out.println( IntChatConstants.getCurrentTimeString() + "Internal Chat Server is stopped" );
        }
    }
}

/*
 * Android service that builds the device manager and its binder objects once, in onCreate, and
 * returns a different binder to each client according to the intent action. It also binds to
 * itself, which keeps it from being destroyed while that binding stands. That self-binding is
 * released either by an idle timer or, once devices are ready, at the first client unbind.
 * ServiceTimeoutTask and InternalServiceConnection coordinate with it through the static fields
 * internalBinder, stopping and timerGeneration. On destroy it waits briefly for busy status to
 * clear, shuts the parts down, and nulls the references so the next onCreate rebuilds them.
 */
package com.elvora.control;

import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.elvora.control.core.ControlStub;
import com.elvora.control.core.DeviceManager;
import com.elvora.control.core.IrControlStub;
import com.elvora.control.core.KeyLabelTable;
import com.elvora.control.core.QSApp;
import com.elvora.control.core.QuicksetService;
import com.elvora.control.core.SetupService;
import com.elvora.device.DeviceInfo;
import com.elvora.quicksetsdk.zte.R;
import com.elvora.util.ActionNames;
import com.elvora.util.AppLogger;

import java.util.Timer;

public class Service extends android.app.Service
{
	/**
	 * Filled from the package info in onCreate; these defaults remain if that lookup fails.
	 */
	public static String versionName = "";
	public static int versionCode = 1;
	
	/**
	 * Set in onCreate to the most recently created service; getInstance and getBlasterBinder read
	 * through it.
	 */
	private static Service instance = null;
	/**
	 * Non-null only while the self-binding is connected; unbindInternalService and the timeout
	 * task both check it before unbinding.
	 */
	static IBinder internalBinder = null;
    /**
     * Becomes true once release of the self-binding has begun. While it is false, the first
     * onUnbind cancels the timer and decides what to do; afterwards, unbinds only log. onCreate
     * and onDestroy reset it to false.
     */
    static boolean stopping = false;
    /**
     * Incremented every time an idle timer is scheduled, and each task carries the value it was
     * created with. Example: init schedules generation 1 and onUnbind later schedules 2. If task 1
     * still fires, 1 does not equal 2, so it does nothing.
     */
    static int timerGeneration = 0;
	
    /**
     * The first idle timer releases the self-binding 15000 ms after init; the retry timer in
     * onUnbind uses 1000 ms instead.
     */
    private static final int idleTimeoutMillis = 15000;
    
    public static Service getInstance()
	{
		return instance;
	}
    /**
     * Returns null before onCreate has run or after onDestroy has cleared blasterBinder.
     */
    public static IrControlStub getBlasterBinder()
    {
    	if (instance != null)
    		return instance.blasterBinder;
    	return null;
    }
    
    private IrControlStub blasterBinder = null;
    private ControlStub controlBinder = null;
	private QuicksetService quickSetBinder;
    private SetupService setupBinder = null;
    
	/**
	 * Guards the body of initServices so the binders are built once per service lifetime;
	 * onDestroy sets it back to false.
	 */
	private boolean initialized = false;

	/**
	 * Descriptors are set first, before any stub is constructed. Next come the device manager over
	 * the blaster and quickSetBinder, the background reload, and the setup and control binders.
	 * The idle timer and the self-binding are set up last. DeviceInfo and KeyLabelTable load on
	 * every call, outside the initialized guard.
	 */
	private void initServices()
	{
		DeviceInfo.init(this);
	    KeyLabelTable.load(this);
	    
	    try
	    {
		    if (!initialized)
		    {
		    	mainHandler = new Handler();
		    	logger.info("Service initServices...");
	            QuicksetService.DESCRIPTOR = new String(ActionNames.QS_ACTION);
	            SetupService.interfaceDescriptor = new String(ActionNames.SETUP_ACTION);
	            ControlStub.DESCRIPTOR = new String(ActionNames.CONTROL_ACTION);
	            IrControlStub.INTERFACE_DESCRIPTOR = new String(ActionNames.BLASTER_ACTION);
		    	
		    	// Both windows are parsed from string resources. A non-numeric value throws
		    	// NumberFormatException, which the outer catch logs, leaving nothing below built
		    	// and initialized false.
		    	int msAuthWindow = Integer.parseInt(this.getResources().getString(R.string.AuthWindow));
		    	int msErrorWindow = Integer.parseInt(this.getResources().getString(R.string.ErrorWindow));
		    	
		    	try
		    	{
		    		// Create data-structures
					quickSetBinder = QuicksetService.create(this, msAuthWindow, msErrorWindow, QSApp.getRegionEntries());
					blasterBinder = new IrControlStub(this);
			    	deviceManager = new DeviceManager(this, blasterBinder, quickSetBinder);
		    	}
		    	catch (Throwable t)
		    	{
		    		t.printStackTrace();
		    		logger.logException(t);
		    	}
	
		    	// The reload runs on its own thread, so onCreate returns before devices finish
		    	// loading; onBind for the control action polls for that load.
		    	new DeviceStartThread(this).start();
		    	if (blasterBinder != null)
		    		blasterBinder.setCodesetSource(deviceManager);
		    	if (quickSetBinder != null)
		    		quickSetBinder.setDeviceManager(deviceManager);
		    	// SetupService takes the error window before the auth window, the reverse of the
		    	// order passed to QuicksetService.create above.
		    	setupBinder = new SetupService(deviceManager, blasterBinder, msErrorWindow, msAuthWindow, QSApp.getRegionEntries());
			    	
		    	// Incremented before the task is created so the task carries the new generation.
		    	timerGeneration++;
		        controlBinder = new ControlStub(deviceManager, blasterBinder);
				idleTimer = new Timer();
		        idleTimer.schedule(new ServiceTimeoutTask(this, timerGeneration), idleTimeoutMillis);
		    	logger.error("Services init done");
	
		    	bindInternalService();
				// Reached only if every step above finished without throwing.
				initialized = true;
		    }
	    }
	    catch (Exception e)
	    {
	    	e.printStackTrace();
	    	logger.logException(e);
	    }
	    catch (Throwable t)
	    {
	    	t.printStackTrace();
	    	logger.logException(t);
	    }
	}
	/**
	 * Unbinds the self-binding if it is connected, then drops the timer reference without
	 * cancelling it. Called from onUnbind and from ServiceTimeoutTask on a timer thread.
	 */
	final void unbindInternalService()
	{
		try{
			if (internalBinder != null)
				unbindService(internalConnection);
			idleTimer = null;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			Log.e("Acme.SmartControl.Partner", ex.toString());
		}
	}
	/**
	 * Binds to this same service class with the control action, so onBind hands this connection
	 * the control binder. BIND_AUTO_CREATE keeps the service created for as long as the binding
	 * stands.
	 */
	private void bindInternalService()
	{
		try{
			Intent check = new Intent(new String(ActionNames.CONTROL_ACTION));
			check.setClassName(getPackageName(), getClass().getName());
			bindService(check, internalConnection, BIND_AUTO_CREATE);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			Log.e("Acme.SmartControl.Partner", ex.toString());
		}
	}

	/**
	 * Created in initServices, reloaded by DeviceStartThread, and set to null in onDestroy.
	 */
	DeviceManager deviceManager;
	/**
	 * Assigned in onCreate before initServices runs; most methods here log through it and so
	 * assume onCreate has run.
	 */
	AppLogger logger = null;
	
	private ServiceConnection internalConnection = new InternalServiceConnection(this);
	private Timer idleTimer = null;
	private Handler mainHandler = null;
	
	/**
	 * Posts to the main-thread Handler, so it can be called from any thread. Precondition:
	 * initServices has already created mainHandler.
	 */
	public void showToast(String txt)
	{
		mainHandler.post(new ShowToastTask(this, txt));
	}
	
	/**
	 * Selects the binder by intent action. The quickset and blaster binders are returned only when
	 * the extras exist and activateFromBundle accepts them; otherwise, or on an exception, the
	 * method logs and returns null. Control waits briefly for devices to load. Setup may apply
	 * serial settings from the extras first.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		Binder newBinder = null;
		String action = intent.getAction();

		if (action.equals(new String(ActionNames.QS_ACTION)))
		{
			try
			{
				Bundle intentExtras = intent.getExtras();
				if ((intentExtras != null) && quickSetBinder.activateFromBundle(intentExtras))
				{
					logger.debug("Service requested: Quickset");
					return quickSetBinder;
				}
			}
			catch (Exception e)
			{
				logger.debug("Service request failed: ", e);
			}
			logger.debug("Invalid access to QS service...");
		}
		else if(action.equals(new String(ActionNames.BLASTER_ACTION)))
		{
			try
			{
				Bundle intentExtras = intent.getExtras();
				// The blaster binder is gated by the same quickSetBinder activation as the branch
				// above, not by a check of its own.
				if ((intentExtras != null) && quickSetBinder.activateFromBundle(intentExtras))
				{
					logger.debug("Service requested: Blaster");
					return blasterBinder;
				}
			}
			catch (Exception e)
			{
				logger.debug("Service request failed: ", e);
			}
			logger.debug("Invalid access to Blaster service...");
		}
		else if(action.equalsIgnoreCase("IControl") || action.equals(new String(ActionNames.CONTROL_ACTION)))
		{
			logger.debug("Service requested: Control");
			newBinder = controlBinder;

			// Polls every 5 ms until loading finishes or more than 500 ms pass, which is roughly
			// 100 rounds at most. Either way it goes on to return the control binder, and the
			// message after the loop logs in both cases.
			if (!DeviceManager.isLoaded())
			{
				try
				{
					long t0 = System.currentTimeMillis();
					while (!DeviceManager.isLoaded())
					{
						Thread.sleep(5);
						
						if  ((System.currentTimeMillis()-t0) > 500)
						{
							logger.debug(" --- Timeout on waiting for devices initialization...");
							break;
						}
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
					logger.logException(e);
				}
				logger.debug("Request IControl service: devices are loaded...");
			}
		}
		else if(action.equalsIgnoreCase("ISetup") || action.equals(new String(ActionNames.SETUP_ACTION)))
		{
			logger.debug("Service requested: Setup");
			newBinder = setupBinder;
			
			try
			{
				Bundle intentExtras = intent.getExtras();
				if (intentExtras != null)
				{
					// Serial settings apply only when Port is non-empty and Baudrate is positive;
					// a missing Baudrate reads as 0 and skips them. The blaster is re-initialised
					// only if setSerialPort reports a change.
					String port = intentExtras.getString("Port");
					if (port != null && port.length() > 0)
					{
						logger.debug("--- setting serial info...");
						logger.developer("Setting serial port name: " + port);
						
						int baudRate = intentExtras.getInt("Baudrate");
						if (baudRate > 0)
						{
							logger.developer("Setting baud rate: " + baudRate);
							boolean serialUpdated = QSApp.setSerialPort(port, baudRate);
							if ((blasterBinder != null) && serialUpdated)
							{
								logger.developer("Update serial");
								blasterBinder.initBlaster(port);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				logger.debug("Failed to get serial port name: ", e);
			}
		}
		else
		{
			// Unrecognised actions leave newBinder null, and returning null gives the client no
			// connection.
			logger.debug("Service requested: " + action);
		}
		return newBinder;
	}

	/**
	 * Sets the singleton and clears stopping before init, so the timer and onUnbind start from a
	 * fresh state. The logger comes first because initServices logs through it. The version lookup
	 * runs even if init fails.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		stopping = false;

		try
		{

			// Reuses an existing logger if there is one; otherwise one is created from this
			// context and fetched again.
			logger = AppLogger.getInstance();
			if (logger == null)
			{
				AppLogger.obtainInstance(this);
				logger = AppLogger.getInstance();
			}

			logger.debug("QS Service created");
			initServices();
			
			logger.debug("QS Service init finished");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			PackageManager manager = getPackageManager();
			// Flags 0 asks only for basic package info, which already includes versionName and
			// versionCode.
			PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
			if (info != null)
			{
				versionName = info.versionName;
				versionCode = info.versionCode;
				logger.debug("QS Service version name: " + versionName);
				logger.debug("QS Service version code: " + versionCode);
				logger.debug("QS SDK AIRCON version: v1");
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Shuts down in order: up to 2 s of waiting for busy status, then setup, device manager,
	 * blaster and the app layer. It then cancels the timer, resets initialized and nulls every
	 * binder so a new onCreate starts over. If one shutdown call throws, the calls after it in
	 * that block are skipped.
	 */
	@Override
	public void onDestroy()
	{
		try
		{
			logger.debug("Service.onDestroy");
			
			// The calls in progress may finish before the binders shut down, but this runs on the
			// main thread, so the wait stays far below the host's time limit for onDestroy.
			long t0 = System.currentTimeMillis();
			long timeoutMillis = 2 * 1000;

			// Polls every 50 ms, so at most about 40 rounds pass before the 2000 ms limit ends the
			// wait.
			while (QSApp.isStatusBusy())
			{
				if((System.currentTimeMillis() - t0) >= timeoutMillis)
				{
					logger.error("Timed out on wating for status to be cleared!");
					break;
				}
				try
				{
					Thread.sleep(50);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					logger.error(e.toString());
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			logger.error(e.toString());
		}

		try
		{

			setupBinder.shutdown();
			deviceManager.shutdown();
			blasterBinder.release();

			logger.debug("Shut down QS...");
			QSApp.shutdown();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		// Reset so that a later instance's first onUnbind takes the full path again.
		stopping = false;
		if (idleTimer != null)
			idleTimer.cancel();
		idleTimer = null;
		
		initialized = false;
		
		blasterBinder = null;
		controlBinder = null;
		deviceManager = null;
		quickSetBinder = null;
		setupBinder = null;
		
		super.onDestroy();
	}

	/**
	 * Both memory callbacks only ask the setup binder to release memory. The trim level is logged
	 * but does not change what is freed.
	 */
	@Override
	public void onLowMemory()
	{
		try
		{
			logger.debug("Service.onLowMemory...");
			if(setupBinder != null)
				setupBinder.releaseMemory();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);
		
		Log.d("Acme.SmartControl.Partner", "QS Service onStartcommand");
		// START_STICKY asks the system to recreate the service if it is killed, delivering a null
		// intent to this method.
		return START_STICKY;
	}

	@Override
	public void onTrimMemory(int level)
	{
		try
		{
			logger.debug("Service.onTrimMemory: " + level);
			
			if(setupBinder != null)
				setupBinder.releaseMemory();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Only the first unbind while stopping is false does anything beyond logging. It cancels the
	 * current idle timer. If devices are ready, it sets stopping and releases the self-binding at
	 * once; otherwise it schedules a new 1000 ms timer with a fresh generation, and that timer
	 * releases the binding when it fires.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		if (intent != null)
		{
			if (intent.getAction().equals(new String(ActionNames.CONTROL_ACTION)))
				Log.d("Acme.SmartControl.Partner", "Service.onUnbind: IControl");
			else if (intent.getAction().equals(new String(ActionNames.SETUP_ACTION)))
				Log.d("Acme.SmartControl.Partner", "Service.onUnbind: ISetup");
			else
				Log.d("Acme.SmartControl.Partner", "Service.onUnbind");
		}
		if (stopping == false) // This is first service unbind
	    {
			try
			{
				logger.debug("Cancel timer...");
				// idleTimer may already be null, for example after unbindInternalService cleared
				// it. The resulting exception is caught, and the readiness check below still runs.
				idleTimer.cancel();
				idleTimer.purge();
				idleTimer = null;
			}
			catch (Exception ex) 
			{
				ex.printStackTrace();
			}
			
	        if (DeviceManager.isReady()) // Devices are initialized
	        {
	            stopping = true;
	            Log.d("Acme.SmartControl.Partner", "Service.onUnbind local service");
	            try{
	            	unbindInternalService();
	            }
	            catch(Exception ex)
	            {
	            	ex.printStackTrace();
	            	Log.e("Acme.SmartControl.Partner", ex.toString());
	            }
	        }
	        else // Devices are not initialized yet
	        {
	            try
	            {
	            	timerGeneration++;
	                Log.d("Acme.SmartControl.Partner", "Start new timer: " + timerGeneration);
	                idleTimer = new Timer();
	                idleTimer.schedule(new ServiceTimeoutTask(this, timerGeneration), 1000);
	            }
	            catch (Exception ex)
	            {
					ex.printStackTrace();
					Log.e("Acme.SmartControl.Partner", ex.toString());
	            }
	        }
	    }
		// Returns the default result, false, so onRebind is not requested for later binds.
		return super.onUnbind(intent);
	}
}

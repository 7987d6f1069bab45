package com.elrolor.turckrfid2;

import android.text.InputType;

import com.eclipsesource.v8.V8Object;
import com.elrolor.turckrfid2.activities.ElrolorRfidActivity;
import com.nordalio.api.Ugi;
import com.nordalio.api.UgiUiUtil;
import com.nordalio.api.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Settings {
	private static final String FILE_NAME = "settings2.json";
	private transient File file;
	private final transient List<Runnable> onSaveListeners = new ArrayList<Runnable>();
	
	private final static int VERSION = 2;
	private final static int INCOMPATIBLE_BEFORE_VERSION = 2; // settings from versions before this are ignored
	
	private int version = VERSION;
	
    public String jsFilePath = null;
    public boolean developerMode = false;
    
    public boolean hf = false; // true when hf active
    
    public String sendDataEmailAddress = null; // send data email

    // volume
    public double volume = 1;
	
    // where the tag data goes
    public static final String DESTINATION_DESTINATION = "destination"; // the destination: "http", "email", "clipboard", "none"
    public static final String DESTINATION_TAG_DATA_FORMAT = "tagDataFormat"; // "json" or "csv"
    public static final String DESTINATION_HTTP_URL = "httpUrl"; // http url
    public static final String DESTINATION_HTTP_WHEN_TO_SEND = "whenToSend"; // whenToSend: "batch" or "each"
    public static final String DESTINATION_EXTRA_PARAMETER = "extraParameter"; // extra parameter
    public static final String DESTINATION_EMAIL_ADDRESS = "emailAddress"; // send data email
    public static final String DESTINATION_EMAIL_SUBJECT = "emailSubject"; // email subject

    private Map<String,Object> destination; // the destination. keys are DESTINATION_*
    
    public boolean getDestinationExists() { return destination != null; }

    // get a string value from destination, or null
    public String getDestinationEntry(String key) {
    	return destination != null ? (String)destination.get(key) : null;
    }
    
    public void setDestinationKeysAndValues(Object... values) {
    	if (values.length == 0)
    		destination = null;
    	else {
	    	destination = new HashMap<String,Object>();
	    	
	    	for (int i = 0; i < values.length; i += 2) {
	    		String key = (String)values[i];
	    		Object value = values[i + 1];
	    		
	    		if (value != null)
	    			destination.put(key, value);
    		}
		}
    }
    
    // set or clear destination
    public void setDestination(Map<String, Object> newDestination) {
    	if (newDestination == null || newDestination.size() == 0) {
    		destination = null;
    	}
    	else {
    		destination = new HashMap<String,Object>();
    		
    		for (String key : newDestination.keySet()) {
    			Object value = newDestination.get(key);
    			
    			destination.put(key, value);
    		}
    	}
    }

    public int readWriteDomainIndex = 5; // for reading and writing
    public int readWriteStartByte = 0; // for reading and writing
    public boolean readWriteStartByteDisplayFormatDecimal = false; // for reading and writing: the format of the start byte
    public int readWriteNumBytes = 0; // for reading and writing
    public int readWritePassword = 0; // for reading and writing
    public int killPassword = 0; // for reading and writing
    public final int[] readWriteDisplayFormatPerDomain = new int[] { 1, 1, 8, 1, 1, 1 }; // for reading and writing, one per domain
    public int readWriteHfDisplayFormat = 1; // for reading and writing
    public String readWriteCharacterSet = "iso-8859-1"; // for reading and writing
    public boolean readWriteLeadingZeros = false; // for reading and writing
    
    public static class SavedConfiguration {
    	public int domainIndex;
    	public int startByte;
    	public int numBytes;
    	public int password;
    	public byte data[];
    }
    
    public final Map<String,SavedConfiguration> savedConfigurations = new HashMap<String, SavedConfiguration>();
    
    // email notes about scans to sendDataEmail
    public boolean sendDataEmailNotes = false;
    
    // scan offers the following:
	private final Map<String,Object> scanConfiguration = new HashMap<String,Object>();
	
    public String scanTitleText, scanTitleImage; // scan title text and image
    		
    public String scanConfigurationPassword; // the password required to change the configuration

    public Object getScanConfigurationEntry(String key) {
    	return scanConfiguration.get(key);
    }
    
    public int getScanConfigurationIntEntry(String key) {
    	Object ret = scanConfiguration.get(key);
    	
    	if (ret == null)
    		return 0;
    	
    	if (ret instanceof Double)
    		ret = (int)(double)(Double)ret;
    	
    	return ret instanceof Integer ? (Integer)ret : 0;
    }
    
    public void setScanConfigurationEntry(String key, Object value) {
    	scanConfiguration.put(key, value);
    }
    
    public void resetScanConfiguration() {
    	// defaults
		scanConfiguration.put("geigerMode", false);
		scanConfiguration.put("power", 1.0);
		
		scanConfiguration.put("readUserMemoryMin", 0);
		scanConfiguration.put("readUserMemoryMax", 0);

		scanConfiguration.put("readTidMemoryMin", 0);
		scanConfiguration.put("readTidMemoryMax", 0);
		
		scanConfiguration.put("location", false);
		
		scanConfiguration.put("maxRoundsPerSecond", 0);
		scanConfiguration.put("restartSeconds", 0);
		scanConfiguration.put("maxTagsToFind", 0);
		
		scanConfiguration.put("epcDisplay", "Epc");
		scanConfiguration.put("userDisplay", "Epc");
	}
    
    private Settings() {
    	resetScanConfiguration();

    	scanTitleText = null;
		scanTitleImage = null;
	}
    
	public static Settings createSingleton() {
		Settings ret = null;
		boolean needSave = false;
		File file = new File(ElrolorRfidApp.app().getFilesDir(), FILE_NAME);
		
		if (file.exists()) {
			ret = Util.jsonObjectFromFile(file, Settings.class);

			if (ret != null) {
				boolean[] migrated = { false };
				
				if (ret.migrate(migrated))
					ret = null;
				
				if (migrated[0])
					needSave = true;
			}
			else
				needSave = true;
		}
		
		if (ret == null) {
			ret = new Settings();
			needSave = true;
		}

		ret.file = file;
		
		if (needSave)
			ret.save();
		
		return ret;
	}
	
	// return true when the settings are incompatible
	private boolean migrate(boolean[] migrated) {
		if (version < INCOMPATIBLE_BEFORE_VERSION) {
			Ugi.log("Settings are incompatible, resetting");
			return true;
		}
		
		{ // no migrations yet
			migrated[0] = false;
		}

		return false;
	}
	
	public static void deleteFile() {
		new File(ElrolorRfidApp.app().getFilesDir(), FILE_NAME).delete();
	}
	
	public void save() {
		Util.jsonObjectToFile(this, file);
		
		for (Runnable r : onSaveListeners)
			r.run();
	}
	
	// runnable.run will be called at the end of save
	public Runnable addOnSaveListener(Runnable r) {
		onSaveListeners.add(r);
		return r;
	}
	
	public void removeOnSaveListener(Runnable r) {
		onSaveListeners.remove(r);
	}
	
	public void log() {
		Ugi.log("Settings: " + Util.jsonObjectToString(this, true));
	}
	
	//
	// password
	//
	
	// do the action but make the password appear first, if necessary
	public void doActionProtectedByScanConfigurationPassword(ElrolorRfidActivity activity, Runnable action) {
		if (scanConfigurationPassword != null) {
			final Settings settings = this;
			
			UgiUiUtil.showTextInput(activity, 
					activity.getString(R.string.ScanConfigurationPassword), 
					activity.getString(R.string.ScanConfigurationPasswordChallengePrompt), 
					"", 
					null, 
					InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT, 
					null, false, 
					(string, ok) -> {
							if (string.equals(settings.scanConfigurationPassword))
								action.run();
							else {
								UgiUiUtil.showOkCancel(activity, 
										activity.getString(R.string.ScanConfigurationPassword), 
										activity.getString(R.string.ScanConfigurationPasswordIncorrect), 
										activity.getString(R.string.Retry), 
										"", 
										() -> settings.doActionProtectedByScanConfigurationPassword(activity, action), 
										null);
							}
					}, 
					null, 
					(string) -> string.length() > 0); // validate
		}
		else
			action.run();
	}
	
    // global elrolor settings
    public static class _elrolor_settings extends Javascript.proxy {
		public boolean isHf() {
			return ElrolorRfidApp.settings().hf;
		}
		public void setHf(boolean hf) {
			ElrolorRfidApp.settings().hf = hf;
			ElrolorRfidApp.settings().save();
		}

		public V8Object getScanConfiguration() {
			return (V8Object)ElrolorRfidApp.javascript().v8ObjectFromObject(ElrolorRfidApp.settings().scanConfiguration, null);
		}
		
		public V8Object getDestination() {
			return (V8Object)ElrolorRfidApp.javascript().v8ObjectFromObject(ElrolorRfidApp.settings().destination, null);
		}
    }
}

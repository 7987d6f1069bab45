package com.nordalio.api;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Provides information about UHF and optionally HF firmware files. */
public class UgiFirmwareUpdateInfo
{
	/** See {@link #getName}. */
	private final String name;

	/** See {@link #getHfName}. */
	private final String hfName;

	/** See {@link #getProtocol}. */
	private final int protocol;

	/** See {@link #getNotes}. */
	private final String notes;

	/** See {@link #getCompatibilityValue}. */
	private Ugi.CompatibilityValues compatibilityValue;

	/** The serial numbers of the readers this firmware is targeted at, or null. */
	private final Collection<Integer> readerSerialNumbers;

	/** See {@link #getSoftwareVersionMajor}. */
	private final int softwareVersionMajor;

	/** See {@link #getSoftwareVersionMinor}. */
	private final int softwareVersionMinor;

	/** See {@link #getSoftwareVersionBuild}. */
	private final int softwareVersionBuild;

	/** See {@link #getSofwareVersionDate}. */
	private final Date sofwareVersionDate;

	/** See {@link #getHfVersionMajor}. */
	private final int hfVersionMajor;

	/** See {@link #getHfVersionMinor}. */
	private final int hfVersionMinor;

	/** See {@link #getHfVersionBuild}. */
	private final int hfVersionBuild;

	/** See {@link #getHfVersionDate}. */
	private final Date hfVersionDate;

	/** The Ugi instance that is checked for compatibility. */
	private final Ugi ugi;

	/** Returns the name of the firmware file. */
	public String getName()
		{ return name; }

	/** Returns the name of the HF firmware file, or null. */
	public String getHfName()
		{ return hfName; }

	/** Returns the firmware protocol. */
	public int getProtocol()
		{ return protocol; }

	/** Returns the text of the notes, possibly null. */
	public String getNotes()
		{ return notes; }

	/** Returns the compatibility of this firmware update with the connected reader. */
	public Ugi.CompatibilityValues getCompatibilityValue()
		{ return compatibilityValue; }

	/** Returns the major component of the version number of this firmware. */
	public int getSoftwareVersionMajor()
		{ return softwareVersionMajor; }

	/** Returns the minor component of the version number of this firmware. */
	public int getSoftwareVersionMinor()
		{ return softwareVersionMinor; }

	/** Returns the revision component of the version number of this firmware. */
	public int getSoftwareVersionBuild()
		{ return softwareVersionBuild; }

	/** Returns the build date of this firmware. */
	public Date getSofwareVersionDate()
		{ return sofwareVersionDate; }

	/** Returns the major component of the version number of this HF firmware, or zero if there is no HF firmware. */
	public int getHfVersionMajor()
		{ return hfVersionMajor; }

	/** Returns the minor component of the version number of this HF firmware. */
	public int getHfVersionMinor()
		{ return hfVersionMinor; }

	/** Returns the revision component of the version number of this HF firmware. */
	public int getHfVersionBuild()
		{ return hfVersionBuild; }

	/** Returns the build date of this HF firmware. */
	public Date getHfVersionDate()
		{ return hfVersionDate; }

	/** Returns true if the firmware is specific to a set of serial numbers. */
	public boolean hasReaderSerialNumbers()
		{ return readerSerialNumbers != null; }

	/** Loads information about UHF and optionally HF firmware. */
	public static UgiFirmwareUpdateInfo fromFiles(String uhfFilename, String hfFilename)
		{ return new UgiFirmwareUpdateInfo(Ugi.getSingleton(), uhfFilename, hfFilename, 0, null, null); }

	/** Constructor. */
	UgiFirmwareUpdateInfo(Ugi ugi, String uhfFilename, String hfFilename, int protocol, String notes, Collection<Integer> readerSerialNumbers)
	{
		this.ugi = ugi;
		this.name = uhfFilename;
		this.hfName = hfFilename;
		this.protocol = protocol;
		this.notes = notes;
		this.readerSerialNumbers = readerSerialNumbers;
		Object[] filenameCompatibleValues = Jni.FirmwareCheckCompatibility(uhfFilename, hfFilename);
		int filenameCompatibility = (int)filenameCompatibleValues[0];
		// An INVALID result leaves every version at zero and both dates null. A code outside TABLE
		// throws ArrayIndexOutOfBoundsException.
		if (Ugi.CompatibilityValues.TABLE[filenameCompatibility] == Ugi.CompatibilityValues.INVALID)
		{
			softwareVersionMajor = 0;
			softwareVersionMinor = 0;
			softwareVersionBuild = 0;
			sofwareVersionDate = null;
			hfVersionMajor = 0;
			hfVersionMinor = 0;
			hfVersionBuild = 0;
			hfVersionDate = null;
		}
		else
		{
			// Indices 2 to 5 hold the UHF version parts and date string. Indices 7 to 10 hold the
			// same for HF.
			this.softwareVersionMajor = (int)filenameCompatibleValues[2];
			this.softwareVersionMinor = (int)filenameCompatibleValues[3];
			this.softwareVersionBuild = (int)filenameCompatibleValues[4];
			// Dates are read as month-day-year with dashes, in the America/Denver time zone. The
			// same formatter is reused for the HF date.
			SimpleDateFormat dateFormatter = new SimpleDateFormat("MM-dd-yyyy", Locale.US);
			dateFormatter.setTimeZone(TimeZone.getTimeZone("America/Denver"));
			String date = (String)filenameCompatibleValues[5];
			Date versionDate;
			try
				{ versionDate = dateFormatter.parse(date); }
			catch (ParseException e)
			{
				Ugi.log("Can't parse firmware update date: " + date, e);
				// An unparsable date is logged and replaced by the current time. So on this path
				// the UHF date is never null.
				versionDate = new Date();
			}
			this.sofwareVersionDate = versionDate;
			// Without an HF file every HF version part stays zero. getHfVersionMajor documents
			// zero as meaning there is no HF firmware.
			if (hfFilename != null)
			{
				this.hfVersionMajor = (int)filenameCompatibleValues[7];
				this.hfVersionMinor = (int)filenameCompatibleValues[8];
				this.hfVersionBuild = (int)filenameCompatibleValues[9];
				String hfDate = (String)filenameCompatibleValues[10];
				Date hfVersionDate;
				try
					{ hfVersionDate = dateFormatter.parse(hfDate); }
				catch (ParseException e)
				{
					Ugi.log("Can't parse firmware update date: " + hfDate, e);
					hfVersionDate = new Date();
				}
				this.hfVersionDate = hfVersionDate;
			}
			else
			{
				this.hfVersionMajor = 0;
				this.hfVersionMinor = 0;
				this.hfVersionBuild = 0;
				this.hfVersionDate = null;
			}
		}
		// This runs last because the serial-number fallback reads the software version fields
		// assigned above.
		updateCompatibility();
	}

	/** Compares the device's serial number with the serial number of readers this firmware is targeted at (if any) and loads the compatibilityValue field with the right value. */
	void updateCompatibility()
	{
		boolean readerSerialNumberCompatible = true;
		if (readerSerialNumbers != null)
		{
			// With no serial-number list any reader passes. With a list, the reader's serial
			// number must appear in it.
			readerSerialNumberCompatible = readerSerialNumbers.contains(ugi.getReaderSerialNumber());

			// Otherwise accept firmware that lists serial number 1 if its version matches the required firmware version.
			if (!readerSerialNumberCompatible)
			{
				// The version fallback works like this: major 3, minor 1 and build 7 give "3.1.7",
				// which matches a required version of "3.1" (whole parts only, so "3.10.0" does
				// not). A null requiredFirmwareVersion disables this fallback.
				readerSerialNumberCompatible =
					(ugi.requiredFirmwareVersion == null) ? false :
					!readerSerialNumbers.contains(Integer.valueOf(1)) ? false :
					(softwareVersionMajor + "." + softwareVersionMinor + "." + softwareVersionBuild + ".").startsWith(ugi.requiredFirmwareVersion + ".");
			}
		}
		if (!readerSerialNumberCompatible)
			compatibilityValue = Ugi.CompatibilityValues.INCOMPATIBLE;
		else
		{
			// Once the serial number is accepted, the result comes from the same file check the
			// constructor made, so it can still be INVALID.
			int filenameCompatibility = (int)Jni.FirmwareCheckCompatibility(name, hfName)[0];
			compatibilityValue = Ugi.CompatibilityValues.TABLE[filenameCompatibility];
		}
	}

	@Override public String toString()
		{ return "UgiFirmwareUpdateInfo: " + name + ", " + protocol + ", " + notes; }
}

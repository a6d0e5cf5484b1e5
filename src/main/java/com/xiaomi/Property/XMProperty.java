package com.xiaomi.Property;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Key/value table kept in one file. The file is read when the table is made, if it is there, and
 * written again by save().
 */
public class XMProperty
{
	/**
	 * Fixed at construction: save() always writes back to the file the table was read from.
	 */
	private final String mPath;
	private final Properties mProps = new Properties();

	public XMProperty(String path)
	{
		mPath = path;

		// Any IOException is swallowed, not only a missing file.
		try (InputStream in = new FileInputStream(mPath))
		{
			mProps.load(in);
		}
		catch (IOException e)
		{
			// No file yet: the table starts empty.
		}
	}

	public void set(String key, String value)
	{
		mProps.setProperty(key, value);
	}

	public int getInt(String key, int def)
	{
		try
		{
			// A missing key gives null; parseInt throws NumberFormatException for it, so the
			// default is returned.
			return Integer.parseInt(mProps.getProperty(key));
		}
		catch (NumberFormatException e)
		{
			return def;
		}
	}

	public void setInt(String key, int value)
	{
		set(key, String.valueOf(value));
	}

	public float getFloat(String key, float def)
	{
		try
		{
			// parseFloat throws NullPointerException for null, so a missing key needs the second
			// catch.
			return Float.parseFloat(mProps.getProperty(key));
		}
		catch (NumberFormatException | NullPointerException e)
		{
			return def;
		}
	}

	public void setFloat(String key, float value)
	{
		set(key, String.valueOf(value));
	}

	public void cleanAll()
	{
		// Memory only; the file keeps its entries until save() writes over it.
		mProps.clear();
	}

	/** Writes the table to its file; false when the file can't be written. No folder is made. */
	public boolean save()
	{
		try (OutputStream out = new FileOutputStream(mPath))
		{
			mProps.store(out, null);
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}
}

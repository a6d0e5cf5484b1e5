package mitv.ganfan.mitvhotkeyserver;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Runs a command through a shell (su on the TV): the command is written to the shell's input,
 * the input is closed, and the call returns once the shell has ended. What the shell prints is
 * logged. A shell that can't be started, or a wait that is interrupted, throws an unchecked
 * exception.
 */
public class Util
{
	private static final String TAG = "Util";

	public static void run(String shell, String command)
	{
		try
		{
			// Errors are merged into the output so the one read loop drains both.
			Process proc = new ProcessBuilder(shell).redirectErrorStream(true).start();
			OutputStream os = proc.getOutputStream();
			os.write((command + "\n").getBytes());
			// Closing the input lets the shell reach end of input and exit, which ends the read
			// loop.
			os.close();

			BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			String line;
			while ((line = in.readLine()) != null)
			{
				Log.i(TAG, shell + ": " + line);
			}
			proc.waitFor();
		}
		catch (Exception e)
		{
			throw new RuntimeException(shell + " " + command + " failed", e);
		}
	}
}

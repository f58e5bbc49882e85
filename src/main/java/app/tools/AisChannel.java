package app.tools;

import app2.AppUtils;

import java.io.File;

/**
 * The exchange folders for other apps on the device: input and output are two folders in the
 * app's storage, made when the channel is created. reset empties both (training mode starts with
 * an empty channel).
 */
public class AisChannel
{
	final File input;
	final File output;

	public AisChannel(String inputName, String outputName)
	{
		File base = AppUtils.getInstance().getStorageDir();
		input = new File(base, inputName);
		output = new File(base, outputName);
		input.mkdirs();
		output.mkdirs();
	}

	public void reset()
	{
		for (File dir : new File[] { input, output })
		{
			File[] files = dir.listFiles();
			if (files != null)
				for (File f : files)
					f.delete();
		}
	}
}

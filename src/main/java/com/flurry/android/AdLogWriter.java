package com.flurry.android;

import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

final class AdLogWriter {
	
	private static final String TAG = AdLogWriter.class.getSimpleName();
	
	private AdLogWriter() {}

	/**
	 * Write the AdLogs to the given output.
	 * 
	 * @param adLogs
	 *            The AdLogs.
	 * @param dataOutput
	 *            The output to which the AdLogs are written.
	 * 
	 * @throws IOException
	 *             If the data cannot be written to the output.
	 */
	public static void writeAdLogs(List<AdLog> adLogs, DataOutput dataOutput) throws IOException {
		// Write the magic flag indicating that it's a stream of AdLogs.
		dataOutput.writeShort(46586);

		// Each AdLog is prefixed with 1 and the stream ends with 0, so a reader loops until it
		// reads 0.
		for (AdLog adLog : adLogs) {
			try {
				// Write the magic flag indicating that it's an AdLog instance.
				dataOutput.writeShort(1);
				adLog.write(dataOutput);
			} catch (IOException e) {
				AdLogger.logException("unable to write adLog with GUID: " + adLog.getGuid(), e);
				// Stops at the first failing log but still writes the 0 terminator, so the stream
				// stays readable up to that point.
				break;
			}
		}

		// Write the magic flag indicating no more AdLogs.
		dataOutput.writeShort(0);
	}

}

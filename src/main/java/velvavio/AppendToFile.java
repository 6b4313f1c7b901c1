/*
 * Appends the given text to a log file named after the consumed queue; I/O errors are printed
 * rather than rethrown.
 */
package velvavio;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AppendToFile {
	public void WritetoFile(String msg) throws Exception {
		try {
			final DateFormat df = new SimpleDateFormat("ddMMyyyy");
			Date dateobj = new Date();
			final String Timestamp = df.format(dateobj);

			File file = new File("/app01/haven/rabbitprojects/HAVENESBSERVICES/REQUEST/logs/",
					VelvaVio.QUEUE_NAME + ".log");

			if (!file.exists()) {
				file.createNewFile();
			}

			// The true flag opens the file in append mode, so earlier entries are kept. Closing
			// the buffered writer flushes it and closes the file.
			FileWriter fileWritter = new FileWriter(file, true);
			BufferedWriter bufferWritter = new BufferedWriter(fileWritter);

			bufferWritter.write(msg);

			bufferWritter.close();

			System.out.println("MSGWRITEDone");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

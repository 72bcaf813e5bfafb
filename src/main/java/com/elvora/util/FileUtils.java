/*
 * Static helpers that unpack gzip and zip data to files or memory, read and write whole files,
 * delete matching files in a folder, hex-dump bytes to the debug log and write to external
 * storage. Methods that take a target folder add a trailing separator before building paths. The
 * unpack methods log failures and report them through their return value (false or null) instead
 * of throwing, while readFileBytes, readStreamBytes and writeBytes let IOException propagate.
 * Logging calls AppLogger.getInstance() directly, so obtainInstance must have run first or these
 * calls fail with NullPointerException.
 */
package com.elvora.util;

import android.os.Environment;

import com.elvora.device.DeviceInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@SuppressWarnings("rawtypes")
public class FileUtils {

	/**
	 * Decompresses a gzip stream into targetFolder/fileName, overwriting any existing file.
	 * Returns true only when the stream was read to the end and closed without error. A null
	 * stream, or a null or empty folder, returns false without reading.
	 */
	public static boolean ungzipFile(InputStream in, String targetFolder, String fileName) {
		AppLogger.getInstance().developer("#### Ungzip Dscriptor File...");

		boolean success = false;

		if (in != null && targetFolder != null && targetFolder.length() > 0) {

			// lastIndexOf equals length-1 only when the folder already ends with the separator;
			// "/data/x" becomes "/data/x/".
			if (targetFolder.lastIndexOf(File.separator) != (targetFolder.length() - 1))
				targetFolder += File.separator;

			String dsFileName = null;
			GZIPInputStream zis = null;
			FileOutputStream fos = null;
			try {
				zis = new GZIPInputStream(in);

				byte[] buffer = new byte[4096];
				int total = 0;

				dsFileName = targetFolder + fileName;
				fos = new FileOutputStream(dsFileName);

				int len;
				while (true) {
					len = zis.read(buffer);

					// Any non-positive count ends the loop; -1 marks end of stream.
					if (len <= 0)
						break;

					fos.write(buffer, 0, len);
					total += len;
				}

				fos.close();

				// The caller's stream is closed here, or through zis in finally when a read or write fails.
				in.close();
				zis.close();

				success = true;

				AppLogger.getInstance().developer("Ungzip size = " + total);
			} catch (Exception e) {
				AppLogger.getInstance().error("unzip: " + e.toString());
			} finally {
				// Runs on success too; closing an already closed stream has no effect under the
				// Closeable contract.
				try {
					if (fos != null)
						fos.close();
					if (zis != null)
						zis.close();
				} catch (Exception e) {
					AppLogger.getInstance().error("unzip: " + e.toString());
				}
			}
		}

		AppLogger.getInstance().developer("#### Ungzip descriptor File DONE");

		return success;
	}

	/**
	 * Same loop as ungzipFile, but the output goes to memory. Returns null for null input or on
	 * any failure, including a bad gzip header, which the GZIPInputStream constructor detects. The
	 * 64 KiB buffer grows as needed.
	 */
	public static byte[] ungzipBytes(byte[] rawData) {
		byte[] unzipData = null;
		AppLogger.getInstance().developer("#### Ungzip Dscriptor File...");

		if (rawData != null) {
			ByteArrayInputStream bais = null;
			GZIPInputStream zis = null;
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream(1024 * 64);
				bais = new ByteArrayInputStream(rawData);
				zis = new GZIPInputStream(bais);

				byte[] buffer = new byte[4096];
				int total = 0;
				int len;
				while (true) {
					len = zis.read(buffer);

					if (len <= 0)
						break;

					baos.write(buffer, 0, len);
					total += len;
				}

				unzipData = baos.toByteArray();

				baos.close();

				AppLogger.getInstance().developer("Ungzip size = " + total);
			} catch (Exception e) {
				AppLogger.getInstance().error("unzip: " + e.toString());
			} finally {
				try {
					if (zis != null)
						zis.close();
					if (bais != null)
						bais.close();
				} catch (Exception e) {
					AppLogger.getInstance().error("unzip: " + e.toString());
				}
			}
		}

		AppLogger.getInstance().developer("#### Ungzip descriptor File DONE");

		return unzipData;
	}

	/**
	 * Extracts only entries whose names appear in zipFiles, writing each under the name at the
	 * same index in dbFileNames, so the two lists are parallel. Returns true when every name in
	 * dbFileNames has been written, or when at least two files were written; for example, three
	 * target names with two matches still returns true.
	 */
	public static boolean unzipDbFiles(InputStream in, String targetFolder
			, List zipFiles, List dbFileNames ) {
		AppLogger.getInstance().developer("#### Unzip DB Files...");

		boolean success = false;

		if (in != null && targetFolder != null && targetFolder.length() > 0) {

			if (targetFolder.lastIndexOf(File.separator) != (targetFolder.length() - 1))
				targetFolder += File.separator;

			String fileName = null;
			try {
				ZipInputStream zis = new ZipInputStream(in);
				ZipEntry zipEntry = null;

				byte[] buffer = new byte[16 * 1024];
				FileOutputStream fos = null;
				int len;
				int index;
				int count = 0;

				while ((zipEntry = zis.getNextEntry()) != null) {
					if (zipEntry.isDirectory()) {
						// A directory is created only when its canonical path stays inside
						// targetFolder.
						if (!isWithinFolder(targetFolder, targetFolder + zipEntry.getName())) {
							AppLogger.getInstance().warn("unzip: skipping entry " + zipEntry.getName());
							continue;
						}
						File dir = new File(targetFolder + zipEntry.getName());
						if (!dir.isDirectory()) {
							dir.mkdirs();
						}
					} else {
						// indexOf compares the raw entry name with equals, so the name must match
						// exactly, including any folder prefix inside the archive.
						index = zipFiles.indexOf(zipEntry.getName());

						if ( index >= 0 ) {
							fileName = targetFolder + (String) dbFileNames.get(index);
							fos = new FileOutputStream(fileName);

							try {
								len = zis.read(buffer);
								while (len != -1) {
									fos.write(buffer, 0, len);
									fos.flush();
									len = zis.read(buffer);
								}
								zis.closeEntry();
							} finally {
								fos.close();
							}

							count++;
							AppLogger.getInstance().developer("#### Unzip DB Files: " + fileName);

							// A repeated entry name counts again. Once the count reaches the
							// number of target names, the loop stops and the rest of the archive
							// is left unread.
							if (count == dbFileNames.size() ) {
								success = true;
								break;
							}
						}
					}
				}

				if (count >= 2)
					success = true;

				// Closing the ZipInputStream also closes the caller's stream.
				zis.close();
			} catch (Exception e) {
				AppLogger.getInstance().error("unzip: " + e.toString());
			}
		}

		AppLogger.getInstance().developer("#### Unzip DB Files DONE");

		return success;
	}


	/**
	 * Extracts every entry under its own name into targetFolder and returns the names of the file
	 * entries written; directory entries are not included. Returns null for invalid arguments. If
	 * an exception occurs, it returns the set filled up to that point.
	 */
	public static Set unzipToDirectory(InputStream in, String targetFolder) {

		Set unzipFiles = null;

		if (in != null && targetFolder != null && targetFolder.length() > 0) {

			if (targetFolder.lastIndexOf(File.separator) != (targetFolder.length() - 1))
				targetFolder += File.separator;

			String fileName = null;
			try {
				ZipInputStream zis = new ZipInputStream(in);
				ZipEntry zipEntry = null;

				byte[] buffer = new byte[4096];
				FileOutputStream fos = null;
				int len;

				unzipFiles = new HashSet();

				while ((zipEntry = zis.getNextEntry()) != null) {
					// Entries whose canonical path leaves the folder, for example "../x", are
					// logged and skipped.
					if (!isWithinFolder(targetFolder, targetFolder + zipEntry.getName())) {
						AppLogger.getInstance().warn("unzip: skipping entry " + zipEntry.getName());
						continue;
					}
					if (zipEntry.isDirectory()) {
						ensureDirectory(targetFolder + zipEntry.getName());
					} else {
						fileName = targetFolder + zipEntry.getName();
						
						// Parent folders are not created here, so a file entry with no earlier
						// directory entry for its folder throws FileNotFoundException, which ends
						// extraction.
						fos = new FileOutputStream(fileName);
				
						try {
							len = zis.read(buffer);
							while (len != -1) {
								fos.write(buffer, 0, len);
								fos.flush();
								len = zis.read(buffer);
							}
							zis.closeEntry();
						} finally {
							fos.close();
						}
						
						unzipFiles.add(zipEntry.getName());
					}
				}

				zis.close();
			} catch (Exception e) {
				AppLogger.getInstance().error("unzip: " + e.toString());
			}
		}

		return unzipFiles;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links; folder /a/b with path /a/b/../c gives /a/c,
	 * which is outside. Adding the separator stops /a/b from matching /a/bc.
	 */
	private static boolean isWithinFolder(String folder, String path) throws IOException {
		String base = new File(folder).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}

	private static void ensureDirectory(String path) {
		File f = new File(path);
		if (!f.isDirectory())
			f.mkdirs();
	}

	/**
	 * Deletes each entry directly in the folder whose name contains "dac", case-sensitive;
	 * subfolders are not searched. delete returns false instead of throwing, so the catch only
	 * sees runtime exceptions.
	 */
	public static void deleteDbFiles(String targetFolder) {

		AppLogger.getInstance().developer("#### Remove old DB files... ");

		if (targetFolder != null && targetFolder.length() > 0) {

			File dir = new File(targetFolder);
			if (dir.isDirectory()) {
				File[] files = dir.listFiles();
				for (File file : files) {
					if (file.getName().contains("dac")) {
						try {
							AppLogger.getInstance().developer("deleting : " + file.getName());
							file.delete();
						} catch (Exception e) {
							AppLogger.getInstance().error("Failed on deleting: " + file.getName()
									+ " - " + e.toString());
						}
					}
				}
			}
		}
	}

	/**
	 * readStreamBytes closes the file stream, including when reading fails.
	 */
	public static byte[] readFileBytes(File f) throws IOException {
		InputStream is = new FileInputStream(f);
		return readStreamBytes(is);
	}

	/**
	 * Reads until -1, then closes the given stream whether or not reading succeeded; a read
	 * exception propagates after both closes.
	 */
	public static byte[] readStreamBytes(InputStream in) throws IOException {

		ByteArrayOutputStream os = null;

		try {
			byte[] buffer = new byte[4096];
			os = new ByteArrayOutputStream();

			while (true) {
				int len = in.read(buffer);

				if (len == -1)
					break;

				os.write(buffer, 0, len);
			}
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					AppLogger.getInstance().error(e.toString());
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					AppLogger.getInstance().error(e.toString());
				}
			}
		}

		return os.toByteArray();
	}

	/**
	 * Logs the first len bytes as two-digit hex, ten per debug line, with the message prefixed to
	 * the first line only. len must not exceed the array length. For 12 bytes: message plus 10
	 * values on one line, then 2 values. When len is a multiple of ten, the last call logs an
	 * empty string.
	 */
	public static void logByteArray(String message, byte[] byteArray, int len) {
		AppLogger.getInstance()
				.debug("------- debugByteArray: " + message + " - " + len);

		if (byteArray == null)
			return;

		StringBuilder sb = new StringBuilder();

		sb.append(message);

		int bytesOnLine = 0;
		for (int x = 0; x < len; x++) {
			sb.append(String.format("%02x", 0xff & byteArray[x])).append(" ");

			if (++bytesOnLine >= 10) {
				AppLogger.getInstance().debug(sb.toString());
				sb = new StringBuilder();
				bytesOnLine = 0;
			}
		}

		AppLogger.getInstance().debug(sb.toString());
	}

	/**
	 * Creates or truncates fullFile; the stream is closed even when write throws, and the
	 * exception propagates.
	 */
	public static void writeBytes(String fullFile, byte[] dataBytes) throws IOException {
		FileOutputStream writer = new FileOutputStream(fullFile);
		try {
			writer.write(dataBytes);
		} finally {
			writer.close();
		}
	}

	/**
	 * Same layout for a List of Byte elements. Integer.toHexString drops leading zeros, so 0x0a
	 * prints as "a". A non-Byte element raises ClassCastException.
	 */
	public static void logByteList(String message, List byteArray) {
		AppLogger.getInstance().debug("------- debugByteArray: " + message);

		if (byteArray == null)
			return;

		StringBuilder sb = new StringBuilder();

		sb.append(message);

		int bytesOnLine = 0;
		for (int x = 0; x < byteArray.size(); x++) {
			sb.append(Integer.toHexString(0xff & ((Byte) byteArray.get(x)).byteValue())).append(" ");

			if (++bytesOnLine >= 10) {
				AppLogger.getInstance().debug(sb.toString());
				sb = new StringBuilder();
				bytesOnLine = 0;
			}
		}

		AppLogger.getInstance().debug(sb.toString());
	}

	// External Storage
    public static void writeBinToExternalStorage(String fileOut, byte[] fileBytes){
      String state;
      state = Environment.getExternalStorageState();
      try {
    	  // Writes only when storage reports MEDIA_MOUNTED; otherwise the method returns with no
    	  // output and no log.
    	  if (Environment.MEDIA_MOUNTED.equals(state)) {
		      try{
									      	  
		    	  // The file goes into a folder named by DeviceInfo.productCode at the storage
		    	  // root. mkdir creates only that one level; if it fails, opening the stream
		    	  // throws and the inner catch logs it.
		    	  File root = new File(Environment.getExternalStorageDirectory(), DeviceInfo.productCode );
		    	  
		    	  if (!root.exists()) {
		    		  root.mkdir();
		    	  }
	  	          File outFile = new File(root.getAbsolutePath(), fileOut);
	  	          OutputStream out;
	  	          // An existing file with the same name is overwritten.
	  	          out = new FileOutputStream(outFile);
	  	          try {
	  	        	  out.write(fileBytes);    
	  	          } finally {
	  	        	  out.close();
	  	          }
	  	          
	  	          AppLogger.getInstance().developer("Writing Bin to External storage folder: "+ outFile.getAbsolutePath());
	  	          
	  	      } catch (Exception e) {
	  	    	  e.printStackTrace();
	  	    	  AppLogger.getInstance().logException(e);
	  	      }
    	  }
      } catch (Exception e) {
    	  e.printStackTrace();
    	  AppLogger.getInstance().logException(e);
      }

    }
}

/*
 * Keeps one Bluetooth RFCOMM link to a remote device and, depending on the mode read when the link
 * opens, either exchanges asset-data replies or receives Cloudlink records, stores them as CSV
 * files in the Cloudlink folder of external storage and posts them to an HTTP upload service. A
 * small state machine (0 none, 1 listening, 2 connecting, 3 connected) is guarded by the instance
 * lock. start(), connect(), connected() and stop() each cancel the workers that no longer fit
 * before starting the next one, and every state change is reported to the Handler. AcceptThread or
 * ConnectThread ends in connected(), which hands the socket to ReadWriteThread; a failed connect
 * or a lost link calls start() so the controller listens again. Uploads run synchronously on the
 * reading thread after each record, and bulkUploadFiles() then retries leftover CSV files through
 * two AsyncTask classes.
 */
package net.pelvilix.egotools;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatController {
	/**
	 * Only the handler is kept; every state change, received serial number, upload result and
	 * toast reaches the UI as a Message on it.
	 */
	public ChatController(Context context, Handler handler) {
		this.handler = handler;
	}

	/**
	 * Log tag shared by every Log call here, including the ones in the inner threads and tasks.
	 */
	public static final String LOG = "net.pelvilix.egotools";
	private static final String APP_NAME = "EgoToolsApp";
	private static final UUID MY_UUID =
			UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static String egoAssetPassword = "ASSET_PASSWORD";
	private static String egoExclamation = "!";
	private static String egoETB = "!";
	private static String[] arrayEgoData = {"", ""};
	private static String egoControlPassword = "CONTROL_PASSWORD";
	public static String receivedDataType = "Asset Data";

	/**
	 * Serial number of the last record parsed by ReadWriteThread; the upload code and both
	 * AsyncTasks put it in their MESSAGE_SERIAL_SENT bundles, so a task that finishes late reports
	 * whichever serial arrived most recently.
	 */
	public String SerialNumberSave;
	/**
	 * Outgoing asset data shared as statics; in AssetData mode part two is sent only after the
	 * device answers, and both parts are cleared once nothing is left to send.
	 */
	public static String egodataPartOne = "", egodataPartTwo = "";
	/**
	 * Default adapter, used to open the listening socket and to stop discovery before an outgoing
	 * connect.
	 */
	private final BluetoothAdapter bluetoothAdapter =
			BluetoothAdapter.getDefaultAdapter();
	private final Handler handler;
	/**
	 * At most one of each worker is kept; the synchronized methods cancel and null them under the
	 * instance lock before replacing them.
	 */
	private AcceptThread acceptThread;
	private ConnectThread connectThread;
	private ReadWriteThread connectedThread;
	// 0 = none, 1 = listening, 2 = connecting, 3 = connected
	private int state = 0;

	// Handle Bluetooth failure to connect
	private void connectionFailed() {
		// A failed outgoing connect falls back to listening for incoming connections.
		start();
	}

	// Handle Bluetooth disconnection
	private void connectionLost() {
		// start() also cancels the ReadWriteThread that reported the loss and opens a new
		// AcceptThread only if none is running.
		start();
	}

	/**
	 * Sends the text as bytes in the platform default charset; an empty string, or a link that
	 * isn't in state 3, sends nothing.
	 */
	private void sendMessage(String message) {
		if (getState() != 3) {
			return;
		}

		if (message.length() > 0) {
			byte[] send = message.getBytes();
			write(send);
		}
	}

	/**
	 * Sends the single byte 0x17 after a data block, and nothing unless the link is in state 3.
	 */
	private void sendEtb() {
		byte[] buf = intToByteArray(0x17);

		if (getState() != 3) {
			return;
		}

		write(buf);
	}

	/**
	 * The cast keeps only the low eight bits, so 0x17 stays 0x17 while 0x117 would also become
	 * 0x17.
	 */
	public byte[] intToByteArray(int value) {
		return new byte[]
				{(byte) value};
	}

	/**
	 * ReadWriteThread reads the mode once when it starts, so a change after connecting doesn't
	 * affect that link.
	 */
	public String getMode() {
		return EgotoolsActivity.BTConnType;
	}

	/**
	 * Posts MESSAGE_STATE_CHANGE with the new state in arg1 and -1 in arg2; callers already hold
	 * the lock, so the stored state and the message order match.
	 */
	private synchronized void setState(int state) {
		this.state = state;
		handler.obtainMessage(EgotoolsActivity.MESSAGE_STATE_CHANGE, state, -1)
				.sendToTarget();
	}

	/**
	 * Lists the Cloudlink folder and starts one upload task per .csv file. list() returns null
	 * when the folder can't be read, so the folder must exist. Files stay on storage until their
	 * own upload succeeds, so each call retries everything left over from earlier failures.
	 */
	public void bulkUploadFiles() {
		String path = Environment.getExternalStorageDirectory() + "/Cloudlink";
		File directory = new File(path);
		ArrayList<String> fileList = new ArrayList<>(Arrays.asList(directory.list()));

		for (int i = 0; i < fileList.size(); i++) {
			String filename = fileList.get(i);
			if (filename.endsWith(".csv")) {
				// Since endsWith(".csv") was already checked, this matches exactly the names
				// starting with a lowercase l: l12-345.csv goes to the multipart log upload,
				// p12-345.csv to the JSON packet upload.
				Pattern p = Pattern.compile("^l.*csv");
				Matcher m = p.matcher(filename);
				if (m.find()) {
					Log.i(ChatController.LOG, "bulkupload a log file");
					ChatController.OkHttpHandler task = new ChatController.OkHttpHandler();
					task.execute(filename);
				} else {
					Log.i(ChatController.LOG, "bulkupload a packet");
					ChatController.OkHttpHandlerPacket task = new ChatController.OkHttpHandlerPacket();
					task.execute(filename);
				}
			}
		}
	}

	/**
	 * Starts an outgoing connection. A pending connect is dropped only while in state 2, an
	 * existing link is always closed, and the AcceptThread is left running, so an incoming link
	 * can still be taken while connecting.
	 */
	public synchronized void connect(BluetoothDevice device) {
		if (state == 2) {
			if (connectThread != null) {
				connectThread.cancel();
				connectThread = null;
			}
		}
		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}

		connectThread = new ConnectThread(device);
		connectThread.start();
		setState(2);
	}

	/**
	 * Takes over an open socket from either worker. All three workers are cancelled first so only
	 * one link exists, and the device goes to the handler before state 3 is set. AcceptThread
	 * calls this while holding the lock, so cancelling acceptThread closes its own server socket,
	 * and its loop then stops on state 3.
	 */
	public synchronized void connected(BluetoothSocket socket,
									   BluetoothDevice device) {
		if (connectThread != null) {
			connectThread.cancel();
			connectThread = null;
		}
		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}
		if (acceptThread != null) {
			acceptThread.cancel();
			acceptThread = null;
		}

		// The new thread is assigned before setState(3) inside this synchronized method, so
		// write() never finds state 3 with a null thread.
		connectedThread = new ReadWriteThread(socket);
		connectedThread.start();
		Message msg = handler.obtainMessage(EgotoolsActivity.MESSAGE_DEVICE_OBJECT);
		Bundle bundle = new Bundle();
		bundle.putParcelable(EgotoolsActivity.DEVICE_OBJECT, device);
		msg.setData(bundle);
		handler.sendMessage(msg);

		setState(3);
	}

	public synchronized int getState() {
		return state;
	}

	/**
	 * Returns to listening: outgoing and connected workers are closed, but an AcceptThread that is
	 * already running is kept rather than restarted.
	 */
	public synchronized void start() {
		if (connectThread != null) {
			connectThread.cancel();
			connectThread = null;
		}

		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}

		setState(1);
		if (acceptThread == null) {
			acceptThread = new AcceptThread();
			acceptThread.start();
		}
	}

	/**
	 * Closes every worker and sets state 0; closing the server socket makes the pending accept()
	 * throw, which ends the AcceptThread.
	 */
	public synchronized void stop() {
		if (connectThread != null) {
			connectThread.cancel();
			connectThread = null;
		}

		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}

		if (acceptThread != null) {
			acceptThread.cancel();
			acceptThread = null;
		}

		setState(0);
	}

	/**
	 * The thread is copied under the lock and written to outside it, so a blocking socket write
	 * doesn't hold the lock that start(), connect() and the workers need. A failed write inside
	 * ReadWriteThread.write() calls connectionLost().
	 */
	public void write(byte[] out) {
		ReadWriteThread r;
		synchronized (this) {
			if (state != 3) {
				return;
			}
			r = connectedThread;
		}
		r.write(out);
	}

	/**
	 * Listens through listenUsingInsecureRfcommWithServiceRecord under APP_NAME and MY_UUID; if
	 * that call throws, serverSocket stays null and run() returns at once.
	 */
	private class AcceptThread extends Thread {
		private final BluetoothServerSocket serverSocket;

		public AcceptThread() {
			BluetoothServerSocket temporaryServerSocket = null;
			try {
				temporaryServerSocket =
						bluetoothAdapter
								.listenUsingInsecureRfcommWithServiceRecord(
										APP_NAME, MY_UUID);
			} catch (IOException e) {
				e.printStackTrace();
			}
			serverSocket = temporaryServerSocket;
		}

		/**
		 * Closing the server socket makes a blocked accept() throw, which ends run().
		 */
		public void cancel() {
			try {
				if (serverSocket != null) serverSocket.close();
			} catch (IOException e) {
			}
		}

		public void run() {
			setName("AcceptThread");
			BluetoothSocket socket = null;

			// no server socket when listening failed, for example with Bluetooth off
			while (serverSocket != null && state != 3) {
				try {
					// Blocks until a device connects or the server socket is closed; an
					// IOException ends the loop.
					socket = serverSocket.accept();
				} catch (IOException e) {
					break;
				}

				// Once a connection is accepted
				if (socket != null) {
					synchronized (ChatController.this) {
						// Decided under the controller lock so the state can't change between the
						// check and connected(): states 1 and 2 take the socket, and states 0 and
						// 3 close it because no link is wanted or one already exists.
						switch (state) {
							case 1:
							case 2:
								connected(socket, socket.getRemoteDevice());
								break;
							case 0:
							case 3:
								try {
									socket.close();
								} catch (IOException e) {
								}
								break;
						}
					}
				}
			}
		}
	}

	/**
	 * Opens an outgoing RFCOMM socket to one device for MY_UUID; the socket is created in the
	 * constructor and connected in run().
	 */
	private class ConnectThread extends Thread {
		private final BluetoothSocket socket;
		private final BluetoothDevice device;

		public ConnectThread(BluetoothDevice device) {
			this.device = device;
			BluetoothSocket temporarySocket = null;
			try {
				temporarySocket =
						device.createInsecureRfcommSocketToServiceRecord(MY_UUID);
			} catch (IOException e) {
				e.printStackTrace();
			}
			socket = temporarySocket;
		}

		/**
		 * Closing the socket makes a blocking connect() throw, and run() then reports the failure
		 * through connectionFailed().
		 */
		public void cancel() {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}

		public void run() {
			setName("ConnectThread");

			// Discovery is cancelled first because an active scan slows the connection attempt.
			bluetoothAdapter.cancelDiscovery();
			try {
				// Blocks until the link is up or fails; on failure the socket is closed and
				// start() resumes listening.
				socket.connect();
			} catch (IOException e) {
				try {
					socket.close();
				} catch (IOException closeException) {
				}
				connectionFailed();
				return;
			}

			// reset the ConnectThread because we're done
			synchronized (ChatController.this) {
				// Cleared first so that connected() doesn't cancel this thread and close the very
				// socket it is about to hand over.
				connectThread = null;
			}
			// Start the connected thread
			connected(socket, device);
		}
	}

	/**
	 * Owns the connected socket: run() reads and parses input according to the mode, writes
	 * replies, stores files and uploads them, while write() serves ChatController.write().
	 */
	private class ReadWriteThread extends Thread {
		private final BluetoothSocket bluetoothSocket;
		private final InputStream inputStream;
		private final OutputStream outputStream;

		/**
		 * Both streams come from the socket; if getting them throws, the fields stay null.
		 */
		public ReadWriteThread(BluetoothSocket socket) {
			bluetoothSocket = socket;
			InputStream temporaryInputStream = null;
			OutputStream temporaryOutputStream = null;

			try {
				temporaryInputStream = bluetoothSocket.getInputStream();
				temporaryOutputStream = bluetoothSocket.getOutputStream();
			} catch (IOException e) {
			}

			inputStream = temporaryInputStream;
			outputStream = temporaryOutputStream;
		}

		/**
		 * Time-stamp prefix for ###-terminated records; the pattern ends in a comma, so the result
		 * goes straight in front of the record's first field.
		 */
		private String getDateTime() {
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss,", Locale.getDefault());
			Date date = new Date();
			return dateFormat.format(date);
		}

		/**
		 * Minute-resolution stamp for file names. Two records from one serial in the same minute
		 * get the same name, and the later one replaces the earlier.
		 */
		private String getDateTimeFileName() {
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd-HH-mm", Locale.getDefault());
			Date date = new Date();
			return dateFormat.format(date);
		}

		/**
		 * True only when the canonical parent of file is the canonical folder, so a serial or
		 * model number containing a separator or .. that would place the file elsewhere is
		 * refused; a canonicalisation error also gives false.
		 */
		private boolean isDirectlyInFolder(File folder, File file) {
			try {
				return folder.getCanonicalFile().equals(file.getCanonicalFile().getParentFile());
			} catch (IOException e) {
				return false;
			}
		}

		/**
		 * Closing the socket makes the pending read in run() throw, which leads to
		 * connectionLost() and a return to listening; run() calls this itself after handling a
		 * record.
		 */
		public void cancel() {
			try {
				bluetoothSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Returns true once the upload host name resolves and false when the lookup throws; no
		 * connection to the host is opened.
		 */
		public boolean isInternetAvailable() {
			try {
				InetAddress ipAddr = InetAddress.getByName("cloud-upload.example");
				return !ipAddr.equals("");
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		public void run() {
			int bytes;
			// Each read fills at most 1024 bytes; readBuf collects the decoded text across reads
			// until a terminator appears, because one record can span several reads.
			byte[] buffer = new byte[1024];
			StringBuilder readBuf = new StringBuilder();

			// Loop to process data while we're connected
			String connectionType = getMode();
			Log.i(LOG, "Mode = " + connectionType);

			// Only the Cloudlink and AssetData modes do any work; parse errors in Cloudlink mode
			// are answered with NAK and reading goes on.
			while (true) {
				try {
					if (connectionType.compareTo("Cloudlink") == 0) {

						while (-1 != (bytes = inputStream.read(buffer))) {
							readBuf.append(new String(buffer, 0, bytes, Charset.forName("UTF-8")));

							int ego4End = readBuf.indexOf(",ETB,");
							int ego3End = readBuf.indexOf(",###");

							// At most one record is taken per read, and the ETB terminator is
							// checked first, so a buffer that holds both terminators is handled as
							// an ETB record.
							if (ego4End != -1) {

								// The record runs through the five characters of ",ETB," and is
								// cut from readBuf, so later data starts the next record.
								String cloudlinkMsg = readBuf.substring(0, ego4End + 5);
								readBuf.delete(0, ego4End + 5);
								Log.i(LOG, "Bluetooth string received :" + cloudlinkMsg);

								// After ### is dropped and \r\r\n is folded to \r\n, the text
								// splits at EOP into contents and a trailing part. contents must
								// hold EOT followed by its own length: for A,B,EOT,7, the number 7
								// is checked against the length of A,B,EOT, which is 7.
								String string = cloudlinkMsg.replace("###", "");
								string = string.replace("\r\r\n", "\r\n");
								String[] parts = string.split("EOP");

								String contents = parts[0];
								String editedcontents = parts[1];
								if (editedcontents.startsWith(",")) {
									editedcontents = editedcontents.substring(1);
								}
								String checkEOPNumberString = contents.split("EOT")[1];
								checkEOPNumberString = checkEOPNumberString.replace(",", "");
								int checkNumberIntEOP = Integer.parseInt(checkEOPNumberString);

								String eopString = contents.split("EOT")[0] + "EOT";
								int eopStringLength = eopString.length();

								// The trailing part ends with a comma field giving the length of
								// the text before that comma: for xyz,3,ETB, the text xyz has
								// length 3, so the check passes.
								String etbContents = editedcontents.split(",ETB")[0];
								String checkETBLengthNumberString = etbContents.substring(etbContents.lastIndexOf(",")).replace(",", "");

								String lengthcorrect = etbContents.substring(0, etbContents.lastIndexOf(","));
								int lengthcorrectlength = lengthcorrect.length();
								int checkETBIntLength = Integer.parseInt(checkETBLengthNumberString);

								// Either length mismatch answers NAK, and continue goes back to
								// reading with the link still open, so the device can resend.
								if ((checkETBIntLength != lengthcorrectlength) || (checkNumberIntEOP != eopStringLength)) {
									outputStream.write("NAK\r".getBytes());
									continue;
								} else {
									// Fields come from the comma-split contents: field 0 is the
									// time stamp, field 1 the serial number and field 45 the model
									// number. Fewer than 46 fields throws
									// IndexOutOfBoundsException, which the outer catch answers
									// with NAK.
									String connectionString = contents.split(",", 2)[1];
									String serialNumberString = contents.split(",")[1];
									String timeDateString = contents.split(",")[0];
									timeDateString = timeDateString.replace(":", ".");
									String modelNumber = contents.split(",")[45];
									SerialNumberSave = serialNumberString;
									String editedpacketContents = contents.split(",EOT")[0] + ",EOT";
									Log.i(LOG, "packet - " + editedpacketContents);

									// p<model>-<serial>.csv gets the contents up to EOT, and
									// l<model>-<serial>.csv gets the text before the length field.
									// Both names are checked before either file is written, and
									// FileWriter replaces any earlier file with the same name.
									File root1 = new File(Environment.getExternalStorageDirectory(), "/Cloudlink");
									File pFile = new File(root1, "p" + modelNumber + "-" + serialNumberString + ".csv");
									String pFileName = "p" + modelNumber + "-" + serialNumberString + ".csv";

									if (!isDirectlyInFolder(root1, pFile)
											|| !isDirectlyInFolder(root1, new File(root1, "l" + modelNumber + "-" + serialNumberString + ".csv"))) {
										outputStream.write("NAK\r".getBytes());
										continue;
									}

									// stored turns false on any append, flush or close failure of
									// either file. A failure to open a file sends NAK at once, but
									// other failures send NAK only after both files were
									// attempted, so a partly written file can remain.
									boolean stored = true;
									FileWriter pWriter = null;
									try {
										pWriter = new FileWriter(pFile);
									} catch (IOException e) {
										e.printStackTrace();
										outputStream.write("NAK\r".getBytes());
										continue;
									}

									try {
										pWriter.append(editedpacketContents);
									} catch (IOException e) {
										e.printStackTrace();
										stored = false;
									}
									try {
										pWriter.flush();
									} catch (IOException e) {
										e.printStackTrace();
										stored = false;
									}
									try {
										pWriter.close();
									} catch (IOException e) {
										e.printStackTrace();
										stored = false;
									}

									File root = new File(Environment.getExternalStorageDirectory(), "/Cloudlink");
									File logFile = new File(root, "l" + modelNumber + "-" + serialNumberString + ".csv");
									String filenamelog = "l" + modelNumber + "-" + serialNumberString + ".csv";

									FileWriter lWriter = null;
									try {
										lWriter = new FileWriter(logFile);
									} catch (IOException e) {
										e.printStackTrace();
										outputStream.write("NAK\r".getBytes());
										continue;
									}

									try {
										lWriter.append(lengthcorrect);
									} catch (IOException e) {
										e.printStackTrace();
										stored = false;
									}
									try {
										lWriter.flush();
									} catch (IOException e) {
										e.printStackTrace();
										stored = false;
									}
									try {
										lWriter.close();
									} catch (IOException e) {
										e.printStackTrace();
										stored = false;
									}

									if (!stored) {
										outputStream.write("NAK\r".getBytes());
										continue;
									}
									// ACK follows only a complete write of both files, so an
									// acknowledged record is on storage for a later upload.
									Log.i(LOG, "Packet and Logs Good - Send ACK");
									outputStream.write("ACK\r".getBytes());

									Message msgCloudLink = handler.obtainMessage(CloudlinkActivity.MESSAGE_SERIAL);
									Bundle bundleCloudLink = new Bundle();
									bundleCloudLink.putString("serial", serialNumberString);
									msgCloudLink.setData(bundleCloudLink);
									handler.sendMessage(msgCloudLink);

									// When the host resolves, both files are uploaded on this
									// thread before cancel(); otherwise they stay in the folder
									// for a later bulkUploadFiles(), and the handler is told an
									// upload is pending.
									if (isInternetAvailable()) {
										handler.obtainMessage(CloudlinkActivity.MESSAGE_PENDING).sendToTarget();
										handler.obtainMessage(CloudlinkActivity.MESSAGE_DATESTAMP_RECEIVED).sendToTarget();
										handler.obtainMessage(CloudlinkActivity.MESSAGE_PENDING).sendToTarget();

										uploadEgo4Files(pFileName, filenamelog);
									} else {
										handler.obtainMessage(CloudlinkActivity.MESSAGE_UPLOAD_TRY).sendToTarget();
										handler.obtainMessage(CloudlinkActivity.MESSAGE_DATESTAMP_RECEIVED).sendToTarget();
										handler.obtainMessage(CloudlinkActivity.MESSAGE_PENDING).sendToTarget();
										try {
											Thread.sleep(1000);
										} catch (InterruptedException e) {
										}
									}


								}
								// Reached only after an acknowledged record; closing the socket
								// ends the session, the next read throws, and connectionLost()
								// returns the controller to listening.
								cancel();

							} else if (ego3End != -1) {

								Log.i(LOG, "eGO2/3?");
								// The record runs through ",###". After ### is removed, its first
								// comma field is the serial number, and it is saved with the local
								// time stamp in front and 0 at the end, so 12345,abc,### becomes
								// <time>,12345,abc,0.
								String ego3string = readBuf.substring(0, ego3End + 4);

								readBuf.delete(0, ego3End  + 4);
								Log.i(LOG, "Bluetooth ego3 received :" + ego3string);

								ego3string = ego3string.replace("###", "");
								String connectionString = ego3string.split(",", 2)[1];
								String serialNumberString = ego3string.split(",")[0];
								SerialNumberSave = serialNumberString;

								String timeDateString = getDateTime();
								String timeDateFileNameString = getDateTimeFileName();

								ego3string = timeDateString + ego3string + "0";

								File root1 = new File(Environment.getExternalStorageDirectory(), "/Cloudlink");
								File logFile = new File(root1, serialNumberString + "-" + timeDateFileNameString + ".csv");
								String filenamelog  = serialNumberString + "-" + timeDateFileNameString + ".csv";

								// A serial that would put the file outside the folder closes the
								// link instead of answering; this path sends neither ACK nor NAK.
								if (!isDirectlyInFolder(root1, logFile)) {
									Log.i(LOG, "Invalid serial number received");
									cancel();
									continue;
								}

								Message msgBT = handler.obtainMessage(CloudlinkActivity.MESSAGE_SERIAL);
								Bundle bundleBT = new Bundle();
								bundleBT.putString("serial", serialNumberString);
								msgBT.setData(bundleBT);
								handler.sendMessage(msgBT);

								// Unlike the ETB path, write failures here are only logged, and
								// the upload still runs.
								FileWriter lWriter = null;
								try {
									lWriter = new FileWriter(logFile);
								} catch (IOException e) {
									e.printStackTrace();
									cancel();
									continue;
								}

								try {
									lWriter.append(ego3string);
								} catch (IOException e) {
									e.printStackTrace();
								}
								try {
									lWriter.flush();
								} catch (IOException e) {
									e.printStackTrace();
								}
								try {
									lWriter.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
								// The upload runs before the handler hears of the pending state;
								// when the host doesn't resolve, the file waits for
								// bulkUploadFiles().
								if (isInternetAvailable()) {
									uploadFiles(filenamelog);

									handler.obtainMessage(CloudlinkActivity.MESSAGE_PENDING).sendToTarget();
									handler.obtainMessage(CloudlinkActivity.MESSAGE_DATESTAMP_RECEIVED).sendToTarget();

								} else {
									handler.obtainMessage(CloudlinkActivity.MESSAGE_UPLOAD_TRY).sendToTarget();
									handler.obtainMessage(CloudlinkActivity.MESSAGE_DATESTAMP_RECEIVED).sendToTarget();
									handler.obtainMessage(CloudlinkActivity.MESSAGE_PENDING).sendToTarget();
									try {
										Thread.sleep(1000);
									} catch (InterruptedException e) {
									}
								}

								cancel();

							}
						}
					} else if (connectionType.compareTo("AssetData") == 0) {
						// Read from the InputStream
						bytes = inputStream.read(buffer);
						// One read is treated as one reply and decoded in the platform default
						// charset.
						String strReceived = new String(buffer, 0, bytes);

						Log.i(LOG, "received from ego : " + strReceived);

						// Any reply other than exactly # counts as an acknowledgement; a lone # is
						// ignored, and the loop reads again.
						if (!strReceived.equals("#")) {
							Log.i(LOG, "Got ACK from ego");
							// check to see if more data to send
							if (!egodataPartTwo.isEmpty()) {
								Log.i(LOG, "more data to send!");
								// Part two goes out as its text, then !, then the 0x17 byte. It is
								// cleared afterwards so the next acknowledgement falls through to
								// the finishing branch.
								sendMessage(egodataPartTwo);
								sendMessage("!");
								sendEtb();

								egodataPartTwo = "";
								if (ChatController.this.getState() != 3) {
									return; // a write failed and dropped the link: nothing was updated
								}

								Message msgBT = handler.obtainMessage(EgotoolsActivity.MESSAGE_TOAST);
								Bundle bundleBT = new Bundle();
								bundleBT.putString("toast", "eGO! Asset Data updated");
								msgBT.setData(bundleBT);
								handler.sendMessage(msgBT);
								handler.obtainMessage(EgotoolsActivity.MESSAGE_EGOUPDATED).sendToTarget();

							} else {

								Log.i(LOG, "nothing left to do, waiting for disconnect by ego");

								// Both parts are cleared so a later connection starts with nothing
								// pending.
								egodataPartOne = "";
								egodataPartTwo = "";

								Message msgBT = handler.obtainMessage(EgotoolsActivity.MESSAGE_TOAST);
								Bundle bundleBT = new Bundle();
								bundleBT.putString("toast", "eGO! Asset Data updated");
								msgBT.setData(bundleBT);
								handler.sendMessage(msgBT);
								handler.obtainMessage(EgotoolsActivity.MESSAGE_EGOUPDATED).sendToTarget();

								// The link is closed from this side after the final update; the
								// read then throws, and connectionLost() restarts listening.
								cancel();
							}
						}
					}
				} catch (IOException e) {
					// This also catches the exception raised when cancel() closes the socket under
					// a blocking read, so every session ends here with a return to listening.
					connectionLost();
					return;
				} catch (NumberFormatException | IndexOutOfBoundsException e) {
					// an eGO4 packet without its markers, its 46 fields or a numeric length is refused
					if (connectionType.compareTo("Cloudlink") != 0) throw e;
					// The NAK goes through ChatController.write(), which sends only while the
					// state is still 3; the bad record was already cut from readBuf, so reading
					// resumes with the data after it.
					write("NAK\r".getBytes());
				}
			}
		}

		/**
		 * Uploads one record in two blocking requests on the calling thread: first the packet file
		 * as JSON text, then the log file as a multipart form. Each file is deleted only when its
		 * response reports success as true, and the log request is made whatever the packet
		 * result.
		 */
		public void uploadEgo4Files(String packetFileName, String logFileName) {
			File file = new File(Environment.getExternalStorageDirectory(), "/Cloudlink/" + packetFileName);
			Log.i(LOG, "eGO4 Packet to send: " + file);

			StringBuilder text = new StringBuilder();

			try {
				// readLine() drops line breaks, so the lines are joined without separators; a read
				// failure leaves whatever was read so far, possibly nothing, as the packet text.
				BufferedReader br = new BufferedReader(new FileReader(file));
				String line;

				while ((line = br.readLine()) != null) {
					text.append(line);

				}
				br.close();
			} catch (IOException e) {
			}

			OkHttpClient client = new OkHttpClient();
			final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
			Map<String, String> jsonParamsResult = new HashMap<>();
			jsonParamsResult.put("user", CloudlinkActivity.stringValueItagUser);
			jsonParamsResult.put("pass", CloudlinkActivity.stringValueItagPass);
			jsonParamsResult.put("version", "1.0");
			jsonParamsResult.put("scannerNumber", "");
			jsonParamsResult.put("simNumber", "");
			jsonParamsResult.put("appVersion", "");
			jsonParamsResult.put("filename", packetFileName);
			jsonParamsResult.put("packet", String.valueOf(text));
			jsonParamsResult.put("gpsLatitude", null);
			jsonParamsResult.put("gpsLongitude", null);
			jsonParamsResult.put("networkLatitude", null);
			jsonParamsResult.put("networkLongitude", null);

			JSONObject jsonObject = new JSONObject(jsonParamsResult);
			RequestBody body = RequestBody.create(JSON, jsonObject.toString());

			Request request = new Request.Builder()
					.url("https://www.cloud-upload.example/papi/cloudlink/data/upload")
					.post(body)
					.addHeader("content-type", "application/json; charset=utf-8")
					.build();

			// keep the password out of the log
			JSONObject loggedJson = new JSONObject(jsonParamsResult);
			loggedJson.remove("pass");
			Log.i(LOG, "Upload eGO packet json packet  :" + loggedJson);

			try {
				// execute() blocks this reading thread until the response arrives; network and
				// JSON errors are only logged, so the record's files stay for a later retry.
				Response response = client.newCall(request).execute();
				String resString = response.body().string();
				JSONObject resJson = new JSONObject(resString);
				String success = resJson.getString("success");
				Log.i(LOG, "Upload eGO4 packet API response :" + resJson);

				// Only the text true in the success field deletes the file; any other answer
				// leaves it in the folder.
				if (success.equals("true")) {

					File filePacket = new File(Environment.getExternalStorageDirectory(), "/Cloudlink/" + packetFileName);
					boolean deletedPacket = filePacket.delete();

					Log.i(LOG, "sent packet file deleted :" + deletedPacket);

					handler.obtainMessage(CloudlinkActivity.MESSAGE_UPLOAD_SUCCESS).sendToTarget();
					handler.obtainMessage(CloudlinkActivity.MESSAGE_DATESTAMP_SENT).sendToTarget();
					handler.obtainMessage(CloudlinkActivity.MESSAGE_PENDING).sendToTarget();

					Message msgCloudLink = handler.obtainMessage(CloudlinkActivity.MESSAGE_SERIAL_SENT);
					Bundle bundleCloudLink = new Bundle();
					bundleCloudLink.putString("serial", SerialNumberSave);
					msgCloudLink.setData(bundleCloudLink);
					handler.sendMessage(msgCloudLink);

				} else {
					handler.obtainMessage(CloudlinkActivity.MESSAGE_UPLOAD_FAILED).sendToTarget();
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				}


			} catch (IOException e) {

				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			File fileLog = new File(Environment.getExternalStorageDirectory(), "/Cloudlink/" + logFileName);

			OkHttpClient clientLog = new OkHttpClient();

			// The log file is sent as text/csv under the form field filedata, with the credentials
			// as plain form fields.
			RequestBody requestBodyLog = new MultipartBody.Builder()
					.setType(MultipartBody.FORM)
					.addFormDataPart("user", CloudlinkActivity.stringValueItagUser)
					.addFormDataPart("pass", CloudlinkActivity.stringValueItagPass)
					.addFormDataPart("version", "1.0")
					.addFormDataPart("creationDate", "")
					.addFormDataPart("modifiedDate", "")
					.addFormDataPart("filedata", fileLog.getName(), RequestBody.create(MediaType.parse("text/csv"), fileLog))
					.build();

			Request requestLog = new Request.Builder()
					.url("https://www.cloud-upload.example/papi/cloudlink/file/upload_data")
					.post(requestBodyLog)
					.build();

			try {
				Response response = clientLog.newCall(requestLog).execute();
				String resString = response.body().string();
				JSONObject resJson = new JSONObject(resString);
				String success = resJson.getString("success");
				Log.i(LOG, "Upload eGO4 Log File API response :" + resJson);

				if (success.equals("true")) {
					File fileLogDel = new File(Environment.getExternalStorageDirectory(), "/Cloudlink/" + logFileName);
					boolean deletedLog = fileLogDel.delete();
					Log.i(LOG, "sent log file deleted :" + deletedLog);

					// After a successful log upload, the other CSV files still in the folder are
					// queued through bulkUploadFiles().
					bulkUploadFiles();

					handler.obtainMessage(CloudlinkActivity.MESSAGE_UPLOAD_SUCCESS).sendToTarget();
					handler.obtainMessage(CloudlinkActivity.MESSAGE_DATESTAMP_SENT).sendToTarget();
					handler.obtainMessage(CloudlinkActivity.MESSAGE_PENDING).sendToTarget();

					Message msgCloudLink = handler.obtainMessage(CloudlinkActivity.MESSAGE_SERIAL_SENT);
					Bundle bundleCloudLink = new Bundle();
					bundleCloudLink.putString("serial", SerialNumberSave);
					msgCloudLink.setData(bundleCloudLink);
					handler.sendMessage(msgCloudLink);

				} else {
					handler.obtainMessage(CloudlinkActivity.MESSAGE_UPLOAD_FAILED).sendToTarget();
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				}

			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Sends the same JSON request as the packet half of uploadEgo4Files, applied to the
		 * ###-record file. On success the file is deleted and bulkUploadFiles() retries the rest;
		 * the one-second pause follows either outcome.
		 */
		public void uploadFiles(String packetFileName) {
			File file = new File(Environment.getExternalStorageDirectory(), "/Cloudlink/" + packetFileName);
			Log.i(LOG, "eGO3 Packet to send: " + packetFileName);

			StringBuilder text = new StringBuilder();

			try {
				BufferedReader br = new BufferedReader(new FileReader(file));
				String line;

				while ((line = br.readLine()) != null) {
					text.append(line);

				}
				br.close();
			} catch (IOException e) {
			}

			OkHttpClient client = new OkHttpClient();
			final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
			Map<String, String> jsonParamsResult = new HashMap<>();
			jsonParamsResult.put("user", CloudlinkActivity.stringValueItagUser);
			jsonParamsResult.put("pass", CloudlinkActivity.stringValueItagPass);
			jsonParamsResult.put("version", "1.0");
			jsonParamsResult.put("scannerNumber", "");
			jsonParamsResult.put("simNumber", "");
			jsonParamsResult.put("appVersion", "");
			jsonParamsResult.put("filename", packetFileName);
			jsonParamsResult.put("packet", String.valueOf(text));
			jsonParamsResult.put("gpsLatitude", null);
			jsonParamsResult.put("gpsLongitude", null);
			jsonParamsResult.put("networkLatitude", null);
			jsonParamsResult.put("networkLongitude", null);
			JSONObject jsonObject = new JSONObject(jsonParamsResult);

			RequestBody body = RequestBody.create(JSON, jsonObject.toString());

			Request request = new Request.Builder()
					.url("https://www.cloud-upload.example/papi/cloudlink/data/upload")
					.post(body)
					.addHeader("content-type", "application/json; charset=utf-8")
					.build();

			// keep the password out of the log
			JSONObject loggedJson = new JSONObject(jsonParamsResult);
			loggedJson.remove("pass");
			Log.i(LOG, "Upload eGO3 json packet  :" + loggedJson);

			try {
				Response response = client.newCall(request).execute();
				String resString = response.body().string();
				JSONObject resJson = new JSONObject(resString);
				String success = resJson.getString("success");
				Log.i(LOG, "Upload eGO3 Packet API response :" + resJson);

				if (success.equals("true")) {

					File filePacketEGO3 = new File(Environment.getExternalStorageDirectory(), "/Cloudlink/" + packetFileName);
					boolean deletedPacketEGO3 = filePacketEGO3.delete();

					Log.i(LOG, "sent file deleted :" + deletedPacketEGO3);

					handler.obtainMessage(CloudlinkActivity.MESSAGE_UPLOAD_SUCCESS).sendToTarget();
					handler.obtainMessage(CloudlinkActivity.MESSAGE_DATESTAMP_SENT).sendToTarget();
					handler.obtainMessage(CloudlinkActivity.MESSAGE_PENDING).sendToTarget();

					Message msgCloudLink = handler.obtainMessage(CloudlinkActivity.MESSAGE_SERIAL_SENT);
					Bundle bundleCloudLink = new Bundle();
					bundleCloudLink.putString("serial", SerialNumberSave);
					msgCloudLink.setData(bundleCloudLink);
					handler.sendMessage(msgCloudLink);

					bulkUploadFiles();

				} else {
					handler.obtainMessage(CloudlinkActivity.MESSAGE_UPLOAD_FAILED).sendToTarget();
					handler.obtainMessage(CloudlinkActivity.MESSAGE_DATESTAMP_SENT).sendToTarget();
					handler.obtainMessage(CloudlinkActivity.MESSAGE_PENDING).sendToTarget();
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}

			} catch (IOException e) {

				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Writes on the caller's thread and echoes the bytes to the handler as MESSAGE_WRITE; an
		 * IOException calls connectionLost(), which cancels this thread and listens again.
		 */
		public void write(byte[] buffer) {
			try {
				outputStream.write(buffer);
				handler.obtainMessage(EgotoolsActivity.MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
			} catch (IOException e) {
				connectionLost();
			}
		}
	}

	/**
	 * Background multipart upload of one log file, given in files[0] as a name inside the
	 * Cloudlink folder; only the first argument is read.
	 */
	private class OkHttpHandler extends AsyncTask<String, Void, byte[]> {

		OkHttpClient client = new OkHttpClient();

		@Override
		protected byte[] doInBackground(String... files) {

			Log.i(ChatController.LOG, "eGO4 Log file to send: " + files[0]);

			File fileLog = new File(Environment.getExternalStorageDirectory(), "/Cloudlink/" + files[0]);

			RequestBody requestBodyLog = new MultipartBody.Builder()
					.setType(MultipartBody.FORM)
					.addFormDataPart("user", CloudlinkActivity.stringValueItagUser)
					.addFormDataPart("pass", CloudlinkActivity.stringValueItagPass)
					.addFormDataPart("version", "1.0")
					.addFormDataPart("creationDate", "")
					.addFormDataPart("modifiedDate", "")
					.addFormDataPart("filedata", fileLog.getName(), RequestBody.create(MediaType.parse("text/csv"), fileLog))
					.build();

			Request requestLog = new Request.Builder()
					.url("https://www.cloud-upload.example/papi/cloudlink/file/upload_data")
					.post(requestBodyLog)
					.build();

			try {
				Response response = client.newCall(requestLog).execute();
				String resString = response.body().string();
				JSONObject resJson = new JSONObject(resString);
				String success = resJson.getString("success");
				Log.i(LOG, "Upload eGO4 Log File API response :" + resJson);

				// On success the file is deleted, and the serial last received on the link is
				// reported, which need not be the serial in this file's name.
				if (success.equals("true")) {
					Log.i(LOG, "Upload Log File Success");
					File fileLogDel = new File(Environment.getExternalStorageDirectory(), "/Cloudlink/" + files[0]);
					boolean deletedLog = fileLogDel.delete();
					Log.i(LOG, "sent log file deleted :" + deletedLog);

					handler.obtainMessage(CloudlinkActivity.MESSAGE_UPLOAD_SUCCESS).sendToTarget();

					Message msgCloudLink = handler.obtainMessage(CloudlinkActivity.MESSAGE_SERIAL_SENT);
					Bundle bundleCloudLink = new Bundle();
					bundleCloudLink.putString("serial", SerialNumberSave);
					msgCloudLink.setData(bundleCloudLink);
					handler.sendMessage(msgCloudLink);

				} else {
					Log.i(LOG, "Upload Log File Failed");
					handler.obtainMessage(CloudlinkActivity.MESSAGE_UPLOAD_FAILED).sendToTarget();
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}

			} catch (IOException e) {

				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}


			return new byte[0];
		}
	}

	/**
	 * Background JSON upload of one packet file named in files[0]; unlike the direct uploads, it
	 * sends empty strings for the location fields and adds legacyCloudlink set to True.
	 */
	private class OkHttpHandlerPacket extends AsyncTask<String, Void, byte[]> {

		OkHttpClient client = new OkHttpClient();

		@Override
		protected byte[] doInBackground(String... files) {

			Log.i(ChatController.LOG, "eGO Packet to send: " + files[0]);

			String serializedFilePacket = files[0];
			File file = new File(Environment.getExternalStorageDirectory(), "/Cloudlink/" + serializedFilePacket);

			StringBuilder text = new StringBuilder();

			try {
				BufferedReader br = new BufferedReader(new FileReader(file));
				String line;

				while ((line = br.readLine()) != null) {
					text.append(line);

				}
				br.close();
			} catch (IOException e) {
			}

			final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
			Map<String, String> jsonParamsResult = new HashMap<>();
			jsonParamsResult.put("user", CloudlinkActivity.stringValueItagUser);
			jsonParamsResult.put("pass", CloudlinkActivity.stringValueItagPass);
			jsonParamsResult.put("version", "1.0");
			jsonParamsResult.put("scannerNumber", "");
			jsonParamsResult.put("simNumber", "");
			jsonParamsResult.put("appVersion", "");
			jsonParamsResult.put("filename", serializedFilePacket);
			jsonParamsResult.put("packet", String.valueOf(text));
			jsonParamsResult.put("gpsLatitude", "");
			jsonParamsResult.put("gpsLongitude", "");
			jsonParamsResult.put("networkLatitude", "");
			jsonParamsResult.put("networkLongitude", "");
			jsonParamsResult.put("legacyCloudlink", "True");

			JSONObject jsonObject = new JSONObject(jsonParamsResult);
			RequestBody body = RequestBody.create(JSON, jsonObject.toString());

			Request requestBulkUpload = new Request.Builder()
					.url("https://www.cloud-upload.example/papi/cloudlink/data/upload")
					.post(body)
					.addHeader("content-type", "application/json; charset=utf-8")
					.build();

			// keep the password out of the log
			JSONObject loggedJson = new JSONObject(jsonParamsResult);
			loggedJson.remove("pass");
			Log.i(LOG, "Upload eGO packet json packet  :" + loggedJson);

			try {
				Response response = client.newCall(requestBulkUpload).execute();
				String resString = response.body().string();
				JSONObject resJson = new JSONObject(resString);
				String success = resJson.getString("success");
				Log.i(LOG, "Upload eGO Packet API response :" + resJson);

				if (success.equals("true")) {
					Log.i(LOG, "Upload Packet Success");
					File filePacket = new File(Environment.getExternalStorageDirectory(), "/Cloudlink/" + files[0]);
					boolean deletedPacket = filePacket.delete();
					Log.i(LOG, "sent packet deleted :" + deletedPacket);

					handler.obtainMessage(CloudlinkActivity.MESSAGE_UPLOAD_SUCCESS).sendToTarget();

					Message msgCloudLink = handler.obtainMessage(CloudlinkActivity.MESSAGE_SERIAL_SENT);
					Bundle bundleCloudLink = new Bundle();
					bundleCloudLink.putString("serial", SerialNumberSave);
					msgCloudLink.setData(bundleCloudLink);
					handler.sendMessage(msgCloudLink);

				} else {
					Log.i(LOG, "Upload Packet Failed!");
					handler.obtainMessage(CloudlinkActivity.MESSAGE_UPLOAD_FAILED).sendToTarget();
				}
				try {
					// The one-second pause holds this task's worker after either outcome, before
					// the empty result is returned.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}

			} catch (IOException e) {

				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}


			return new byte[0];
		}
	}
}

/*
 * Sends cloud agent commands to a peer over one of two transports, and parses incoming byte
 * payloads back into commands on a dedicated handler thread. An outgoing command is cloned and
 * stamped with the current uid, then registered with a request manager. While requests are
 * pending, a sweep on the handler thread clears expired ones about once per second. Incoming data
 * is posted by huzzaDataHandler and parsed on that thread. A payload that fails TLV parsing is
 * buffered by an inner recoverer keyed by peer id and component id, which joins fragments once
 * their total length matches the length announced in the first fragment's header.
 */
package com.elvefen.huzza.plugin;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.elvefen.huzza.data.Connectivity;
import com.elvefen.huzza.manager.HuzzaManager;
import com.elvefen.huzza.plugin.callback.SendCommandCallback;
import com.elvefen.huzza.plugin.callback.SendDataCallback;
import com.elvefen.huzza.utility.Log;
import com.elvefen.huzza.utility.TLV;
import com.elvefen.huzza.utility.Util;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CloudAgent {
	private final static boolean DEBUG = false;
	private final static String TAG = "CloudAgent";

	private static final String THREAD_NAME = "CloudAgentThread";
	/**
	 * Message codes handled by the handler's switch; each public trigger posts one of them so the
	 * work runs on CloudAgentThread.
	 */
	private static final int ACTION_PARSE_DATA = 0;
	private static final int ACTION_SHOW_COMMAND_RECOVER_INFO = 1;
	private static final int ACTION_CHECK_REQUEST_TIMEOUT = 2;
	
	/**
	 * No-op callback used when the constructor receives null, so mCallback can be invoked without
	 * null checks everywhere.
	 */
	private static Callback DEFAULT_CALLBACK = new Callback() {
		
		@Override
		public void onParseCloudAgentCommandSuccess(String peerId, int componentId, CloudAgentCommand cloudAgentCommand) {}
		
		@Override
		public void onParseCloudAgentCommandFailure(String peerId, int componentId, byte[] data) {}
	};
	
	private Callback mCallback;
	private CloudAgentCommandFragmentRecover mCloudAgentCommandRecover = new CloudAgentCommandFragmentRecover();
	/**
	 * Pending requests: added in sendCommand, popped by serial when a send fails, and pruned by
	 * the periodic timeout sweep.
	 */
	public CloudAgentRequestManager mRequestManager = new CloudAgentRequestManager();
	public Set<String> mResponseSerialSet = new HashSet<String>();

	private HandlerThread mThread;
	private Handler mHandler;
	/**
	 * Age limit handed to clearTimeoutRequest on each sweep, 10 * 1000 = 10,000 ms.
	 */
	private long mTimeoutMilliseconds = 10 * 1000;
	/**
	 * True while a timeout-check message chain is scheduled, so sendCommand starts a new chain
	 * only when none is running.
	 */
	private boolean isStartCheckRequestTimeout = false;
	
	@SuppressLint("HandlerLeak")
	public CloudAgent(Callback callback) {
		mCallback = callback == null ? DEFAULT_CALLBACK : callback;
		
		mThread = new HandlerThread(THREAD_NAME);
		mThread.start();
		// The handler is bound to the new thread's looper, so parsing, recovery, logging and
		// timeout sweeps all run one at a time on that thread.
		mHandler = new Handler(mThread.getLooper()) {
			
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
					case ACTION_PARSE_DATA: {
						HuzzaData data = (HuzzaData)msg.obj;
						parseData(data.peerId, data.componentId, data.data);
					}break;

					case ACTION_SHOW_COMMAND_RECOVER_INFO: {
						mCloudAgentCommandRecover.showTaskList();
						mCloudAgentCommandRecover.showFragmentDataList();
					}break;
					
					// Prunes expired requests, then calls checkRequestTimeout, which either
					// schedules the next sweep or ends the chain when no requests remain.
					case ACTION_CHECK_REQUEST_TIMEOUT: {
						mRequestManager.clearTimeoutRequest(mTimeoutMilliseconds);
						checkRequestTimeout();
					}break;
					
					default: Log.d(TAG, "Unknown Action " + msg.what);
				}
			}
		};
	}
	
	/** 
	 * send command to peer.
	 * @param peerId is target peer id.
	 * @param command is command sent to peer, a clone of it is sent with the current uid as user.
	 * @param sendCommandCallback,
	 * 		onSendOut or onError will be called when operate finish.
	 * 		Notice the onSendOut only means data has sent out, never mean peer has received it.
	 * @param libraryType is Library Type, ex: Bee or Huzza.
	 */
	public void sendCommand(String peerId, CloudAgentCommand command, SendCommandCallback sendCommandCallback, Connectivity.Library_Type libraryType) {
		Log.d(TAG, "send data to " + peerId);
		
		// Falls back to the default callback so the error paths below can always report, even when
		// the caller passed null.
		SendCommandCallback sendDataCallback = sendCommandCallback == null ? SendCommandCallback.DEFAULT : sendCommandCallback;
		// A null or empty peer id is rejected with code -1 before anything is registered or sent.
		if (peerId == null || peerId.equals("")) {
			Log.d(TAG, "Peer ID shoud not be null or empty");
			sendDataCallback.onError(peerId, command, -1);
		}
		else if (command == null) {
			Log.d(TAG, "Cloud Agent Command should not be null");
			sendDataCallback.onError(peerId, command, -1);
		}
		else {
			// The uid stamp and all later bookkeeping use the result of clone() rather than the
			// caller's object.
			final CloudAgentCommand cloneCommand = command.clone();
			cloneCommand.user = HuzzaManager.mHuzza.getUid();
			final SendCommandCallback callbackForSend = sendDataCallback;
			// Registered before sending so that the failure callbacks can find and pop the request
			// by its serial.
			mRequestManager.add(peerId, cloneCommand, sendDataCallback);
			if (!isStartCheckRequestTimeout) { 
				checkRequestTimeout();
			}
			// The serialized command buffer is built from the clone's fields, so it carries the
			// stamped uid.
			final byte[] cloudAgentCommandBuffer = CloudAgentCommand.builder(
				cloneCommand.cmdType,
				cloneCommand.classes,
				cloneCommand.cmd,
				cloneCommand.val,
				cloneCommand.pid,
				cloneCommand.time,
				cloneCommand.user,
				cloneCommand.nonce,
				cloneCommand.serial,
				cloneCommand.code);
					
			if (libraryType.equals(Connectivity.Library_Type.BEE)) {
				HuzzaManager.mHuzza.sendBeeData(peerId, cloudAgentCommandBuffer, new SendDataCallback() {
					
					@Override
					public void onSuccess(String peerId, int componentId, byte[] beeCooperativeBuffer) {
						try {
							callbackForSend.onSendOut(peerId, cloneCommand);
						} catch (Exception e) {
							Log.d(TAG, "SendCommandCallback.onSendOut " + e.toString());
						}
					}
					
					@Override
					public void onFailure(String peerId, int componentId, byte[] data, int errorCode) {
						// The pending request is popped by serial before the error is reported, so
						// the failed send leaves no entry for the timeout sweep.
						mRequestManager.popRequsetBySerial(cloneCommand.serial);
						callbackForSend.onError(peerId, cloneCommand, errorCode);
					}
				});
			}
			else if (libraryType.equals(Connectivity.Library_Type.HUZZA)) {
				HuzzaManager.mHuzza.sendData(peerId, cloudAgentCommandBuffer, new SendDataCallback() {
					
					@Override
					public void onSuccess(String peerId, int componentId, byte[] data) {
						try {
							callbackForSend.onSendOut(peerId, cloneCommand);
						} catch (Exception e) {
							Log.d(TAG, "SendCommandCallback.onSendOut " + e.toString());
						}
					}
					
					@Override
					public void onFailure(String peerId, int componentId, byte[] data, int errorCode) {
						mRequestManager.popRequsetBySerial(cloneCommand.serial);
						callbackForSend.onError(peerId, cloneCommand, errorCode);
					}
				});
			}
			else {
				Log.d(TAG, "Library type shoud not be unknown");
				sendDataCallback.onError(peerId, command, -1);
			}
		}
	}

	/**
	 * Reschedules itself 1000 ms later through the handler while the manager holds requests. With
	 * an empty manager it clears the flag and schedules nothing, so the next sendCommand restarts
	 * the chain.
	 */
	private void checkRequestTimeout() {
		if (mRequestManager.isEmpty()) {
			isStartCheckRequestTimeout = false;
			return;
		}
		isStartCheckRequestTimeout = true;
						
		Message msg = Message.obtain();
		msg.what = ACTION_CHECK_REQUEST_TIMEOUT;
		mHandler.sendMessageDelayed(msg, 1000);
	}
	
	/**
	 * Can be called from any thread; it only wraps the payload and posts it, so payloads are
	 * parsed in posting order on the handler thread. A null peerId or data makes the HuzzaData
	 * constructor throw IllegalArgumentException on the caller's thread.
	 */
	public void huzzaDataHandler(String peerId, int componentId, byte[] data) {
		Message msg = Message.obtain();
		msg.what = ACTION_PARSE_DATA;
		msg.obj = new HuzzaData(peerId, componentId, data);
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Immutable holder that carries one incoming payload through Message.obj to the handler.
	 */
	private class HuzzaData {
		public final String peerId;
		public final int componentId;
		public final byte[] data;
		
		HuzzaData(String peerId, int componentId, byte[] data) {
			if (peerId == null) {
				Log.e(TAG, "peerId shoud not be null");
				throw new IllegalArgumentException("peerId shoud not be null");
			}
			if (data == null) {
				Log.e(TAG, "data shoud not be null");
				throw new IllegalArgumentException("data shoud not be null");
			}
			
			this.peerId = peerId;
			this.componentId = componentId;
			this.data = data;
		}
	}
	
	/**
	 * Posted after any queued parse messages, so the dump reflects their effect on the recoverer.
	 */
	public void showCommandRecoverInfo() {
		Message msg = Message.obtain();
		msg.what = ACTION_SHOW_COMMAND_RECOVER_INFO;
		mHandler.sendMessage(msg);
	}
	
	/**
	 * If the whole payload parses, any pending fragments for the same peer and component are
	 * flushed as failures and each parsed command is delivered. On a TLV failure, the payload
	 * either continues an existing task, starts a new one if it looks like a command header, or is
	 * reported as a failure.
	 */
	private void parseData(String peerId, int componentId, byte[] data) {
		try {
			List<CloudAgentCommand> cloudAgentCommandList = CloudAgentCommand.parser(data);
			
			// A complete packet for this key means earlier buffered fragments are flushed before
			// the new commands are delivered.
			mCloudAgentCommandRecover.removeTaskAndReturnFailureCallback(peerId, componentId);
			for (CloudAgentCommand cloudAgentCommand : cloudAgentCommandList) {
				mCallback.onParseCloudAgentCommandSuccess(peerId, componentId, cloudAgentCommand);
			}
		} catch (TLV.TlvException e) {
			if (mCloudAgentCommandRecover.taskIsExist(peerId, componentId)){
				mCloudAgentCommandRecover.add(peerId, componentId, data);
			} else if (isFirstFragmentDataOfCloudAgentCommand(data)) {
				mCloudAgentCommandRecover.add(peerId, componentId, data);
			} else {
				mCallback.onParseCloudAgentCommandFailure(peerId, componentId, data);
			}
		}
	}
	
	/**
	 * True only when the data is at least 6 bytes, its first two bytes read as 0xFFFF, it is not
	 * TLV as a whole, and the 4-byte length at offset 2 is positive but exceeds the bytes present.
	 * For example, an 8-byte slice whose length field reads 40 gives 40 + 6 = 46 > 8, so it is
	 * true; a length field of 2 in 8 bytes gives 8 > 8, so it is false.
	 */
	private boolean isFirstFragmentDataOfCloudAgentCommand(byte[] data) {
		boolean result = false;
		if (data == null) {
			Log.w(TAG, "Data should not be null");
		} else {
			if (data.length >= 6) {
				int cloudagentVersion = Util.byteToInt(new byte[] { data[0], data[1]});
				if (cloudagentVersion == 0xFFFF && !TLV.isTlvFormat(data)) {
					// Bytes 2 to 5 are copied into a 4-byte array so Util.byteToInt can read them
					// as the value length that follows the 6-byte header.
					int valueLength = Util.byteToInt(ByteBuffer.allocate(4).put(data, 2, 4).array());
					if (valueLength > 0 && valueLength + 6 > data.length) {
						result = true;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Exercises the receive pipeline with one built packet: whole, three copies back to back,
	 * 8-byte slices, duplicated slices, empty payloads and interleaving with another component id.
	 * Outcomes appear only through the callback and the recoverer dumps; nothing is asserted.
	 */
	public void unitTest() {
		byte[] header = {};

		byte[] packet = CloudAgentCommand.builder(0, 0, "test", "test", null, null, null, null, null, -1);
		
		Util.showByteArray(packet, "test");
		huzzaDataHandler("", 0, packet);						/// normal
		showCommandRecoverInfo();
		
		byte[] packet3 = ByteBuffer.allocate(packet.length * 3).put(packet).put(packet).put(packet).array();
		huzzaDataHandler("", 0, packet3);						/// normal
		showCommandRecoverInfo();

		final int sliceSize = 8;
		// The loop runs sliceNumber + 1 times and the last slice takes the remainder. A 27-byte
		// packet gives three 8-byte slices and one 3-byte slice; a length divisible by 8 makes the
		// last slice 0 bytes.
		int sliceNumber = packet.length / sliceSize;
		for (int i = 0; i <= sliceNumber; i++) {
			int bufferLength = sliceSize;
			if (i == sliceNumber) {
				bufferLength = packet.length % sliceSize;
			}
			byte[] sliceBuffer = ByteBuffer.allocate(bufferLength).put(packet, i * sliceSize, bufferLength).array();
			huzzaDataHandler("", 0, sliceBuffer);				/// test fragment
		}
		showCommandRecoverInfo();
				
		for (int i = 0; i <= sliceNumber; i++) {
			int bufferLength = sliceSize;
			if (i == sliceNumber) {
				bufferLength = packet.length % sliceSize;
			}
			byte[] sliceBuffer = ByteBuffer.allocate(bufferLength).put(packet, i * sliceSize, bufferLength).array();
			huzzaDataHandler("", 0, sliceBuffer);				/// test fragment and response data
			huzzaDataHandler("", 0, sliceBuffer);				/// test fragment and response data
		}
		showCommandRecoverInfo();

		// An empty payload is shorter than 6 bytes, so it can never start a recover task; it can
		// only join a task that already exists for this key.
		huzzaDataHandler("", 0, header);					/// test header
		huzzaDataHandler("", 0, header);					/// test header
		huzzaDataHandler("", 0, header);					/// test header
		huzzaDataHandler("", 0, header);					/// test header
		huzzaDataHandler("", 0, header);					/// test header
		huzzaDataHandler("", 0, header);					/// test header
		huzzaDataHandler("", 0, header);					/// test header
		huzzaDataHandler("", 0, header);					/// test header
		
		for (int i = 0; i <= sliceNumber; i++) {
			int bufferLength = sliceSize;
			if (i == sliceNumber) {
				bufferLength = packet.length % sliceSize;
			}
			byte[] sliceBuffer = ByteBuffer.allocate(bufferLength).put(packet, i * sliceSize, bufferLength).array();
			huzzaDataHandler("", 0, sliceBuffer);				/// test fragment
		}
		showCommandRecoverInfo();

		huzzaDataHandler("", 0, header);					/// test header
		for (int i = 0; i <= sliceNumber; i++) {
			int bufferLength = sliceSize;
			if (i == sliceNumber) {
				bufferLength = packet.length % sliceSize;
			}
			byte[] sliceBuffer = ByteBuffer.allocate(bufferLength).put(packet, i * sliceSize, bufferLength).array();
			huzzaDataHandler("", 0, sliceBuffer);				/// test fragment
		}						

		huzzaDataHandler("", 0, packet);						/// normal
		showCommandRecoverInfo();
		
		for (int i = 0; i <= sliceNumber; i++) {
			int bufferLength = sliceSize;
			if (i == sliceNumber) {
				bufferLength = packet.length % sliceSize;
			}
			byte[] sliceBuffer = ByteBuffer.allocate(bufferLength).put(packet, i * sliceSize, bufferLength).array();
			huzzaDataHandler("", 0, sliceBuffer);				/// test fragment (different componentId interleaved)
			if (i == 3) {
				// Uses component id 99, so these bytes fall under a separate key and do not mix
				// with the fragments of component 0 in progress.
				huzzaDataHandler("", 99, ByteBuffer.allocate(packet.length * 3).put(packet).put(packet).put(packet).array());
			}
		}
		showCommandRecoverInfo();
	}
	
	/**
	 * Keeps two lists: fragments in arrival order, and at most one task per peer id and component
	 * id. A task expects the header length field plus 6 bytes, read from the earliest buffered
	 * fragment of its key.
	 */
	private class CloudAgentCommandFragmentRecover {
		private List<RecoverTask> mTaskList = new ArrayList<RecoverTask>();
		private List<FragmentData> mFragmentDataList = new ArrayList<FragmentData>();
		
		public void add(String peerId, int componentId, byte[] data) {
			if (peerId == null) {
				throw new IllegalArgumentException("peerId should not be null");
			}
			if (data == null) {
				throw new IllegalArgumentException("data should not be null");
			}
			
			// The fragment must be in the list before the task is created, because the RecoverTask
			// constructor reads its expected length from that list and throws if nothing is found.
			FragmentData fragmentData = new FragmentData(peerId, componentId, data);
			mFragmentDataList.add(fragmentData);

			boolean isExist = taskIsExist(peerId, componentId);
			// The first fragment only opens a task; recovery is attempted on each later fragment
			// for the same key.
			if (!isExist) {
				mTaskList.add(new RecoverTask(peerId, componentId));
			} else {
				recover(peerId, componentId);
			}
		}
		
		/**
		 * Sums the lengths of this key's fragments. On an exact match it joins them in arrival
		 * order and parses them; if short it waits; if too long it drops data up to the next
		 * header and tries again.
		 */
		private void recover(String peerId, int componentId) {
			int taskLocation = getTaskLocation(peerId, componentId);
			if (taskLocation < 0) {
				Log.w(TAG, "recover(): task is not exist");
				return;
			}
			
			RecoverTask task = mTaskList.get(taskLocation);
			
			int mergeDataLength = 0;
			for (int i = 0; i < mFragmentDataList.size(); i++) {
				FragmentData fragmentData = mFragmentDataList.get(i);
				if (fragmentData.peerId.equals(peerId) && fragmentData.componentId == componentId) {
					mergeDataLength += fragmentData.data.length;
				}
			}
			if (mergeDataLength == 0) {
				Log.w(TAG, "recover(): is no fragment data in list");
				return;
			}
			
			// For example, a first fragment whose length field reads 20 sets the expectation to
			// 26, and fragments of 8 + 8 + 10 bytes trigger the parse.
			if (mergeDataLength == task.mExpectRecoverDataLength){
				try {
					ByteBuffer byteBuffer = ByteBuffer.allocate(task.mExpectRecoverDataLength);
					for (FragmentData fragmentData : mFragmentDataList) {
						if (fragmentData.peerId.equals(peerId) && fragmentData.componentId == componentId) {
							byteBuffer.put(fragmentData.data);
						}
					}
					
					List<CloudAgentCommand> cloudAgentCommandList = CloudAgentCommand.parser(byteBuffer.array());
					for (CloudAgentCommand cloudAgentCommand : cloudAgentCommandList) {
						mCallback.onParseCloudAgentCommandSuccess(peerId, componentId, cloudAgentCommand);
					}
				} catch (TLV.TlvException e) {
					for (FragmentData fragmentData : mFragmentDataList) {
						if (fragmentData.peerId.equals(peerId) && fragmentData.componentId == componentId) {
							mCallback.onParseCloudAgentCommandFailure(peerId, componentId, fragmentData.data);
						}
					}
				}
				// After each removal the index steps back, so the element that shifted into slot i
				// is not skipped.
				for (int i = 0; i < mFragmentDataList.size(); i++) {
					FragmentData fragmentData = mFragmentDataList.get(i);
					if (fragmentData.peerId.equals(peerId) && fragmentData.componentId == componentId) {
						mFragmentDataList.remove(i);
						i--;
					}
				}
				mTaskList.remove(taskLocation);
			} else if (mergeDataLength < task.mExpectRecoverDataLength) {
				return;
			} else if (mergeDataLength > task.mExpectRecoverDataLength) {
				// drop data until the next command header, then retry with the remaining fragments
				boolean result = task.dropPerviousDataUtilFindNextCloudAgentCommandHeader();
				// False means no fragments of this key remain after the drop, so the task is
				// removed; otherwise the task now points at the next header fragment.
				if (!result) {
					mTaskList.remove(taskLocation);
				} else {
					// The recursive call recomputes the total from the trimmed list against the
					// refreshed expected length.
					if (mergeDataLength > task.mExpectRecoverDataLength) {
						recover(peerId, componentId);
					}
				}
			}
		}
			
		/**
		 * Reports every buffered fragment of the key as a failure, removes those fragments, then
		 * removes the task. It does nothing when no task exists for the key.
		 */
		public void removeTaskAndReturnFailureCallback(String peerId, int componentId) {
			if (peerId == null) {
				Log.w(TAG, "removeTaskAndReturnFailureCallback(): peerId shoud not be null");
			} else {
				int taskLoaction = getTaskLocation(peerId, componentId);
				if (taskLoaction >= 0) {
					for (int i = 0; i < mFragmentDataList.size(); i++) {
						FragmentData fragmentData = mFragmentDataList.get(i);
						if (fragmentData.peerId.equals(peerId) && fragmentData.componentId == componentId) {
							mCallback.onParseCloudAgentCommandFailure(peerId, componentId, fragmentData.data);
							mFragmentDataList.remove(i);
							i--;
						}
					}
					mTaskList.remove(taskLoaction);
				}
			}
		}

		public boolean taskIsExist(String peerId, int componentId) {
			return getTaskLocation(peerId, componentId) >= 0;
		}

		/**
		 * Linear search over the tasks; returns -1 for a null peerId or when no task matches.
		 */
		public int getTaskLocation(String peerId, int componentId) {
			if (peerId == null) {
				Log.w(TAG, "getTaskLocation(): peerId should not be null.");
				return -1;
			}
			for (int i = 0; i < mTaskList.size(); i++) {
				RecoverTask task = mTaskList.get(i);
				if (task.mPeerId.equals(peerId) && task.mComponentId == componentId) {
					return i;
				}
			}
			return -1;
		}

		/** logs the pending recover tasks. **/
		public void showTaskList() {
			Log.i(TAG, "====== CloudAgentCommand RecoverTask List =======");
			if (mTaskList.isEmpty()) {
				Log.i(TAG, "Task List is Empty");
			} else {
				int i = 0;
				for (RecoverTask task : mTaskList) {
					// Each line shows index, peer id, component id, expected bytes and the
					// creation time in epoch milliseconds.
					Log.i(TAG, String.format("%3d. %10s,%3d,%4d bytes, %d ms",
							i++,
							task.mPeerId,
							task.mComponentId,
							task.mExpectRecoverDataLength,
							task.mCreateTime));
				}
			}
		}

		/** logs the buffered fragment data. **/
		public void showFragmentDataList() {
			Log.i(TAG, "====== CloudAgentCommand FragmentData List ======");
			if (mFragmentDataList.isEmpty()) {
				Log.i(TAG, "Fragment Data List is Empty");
			} else {
				int i = 0;
				for (FragmentData fragmentData : mFragmentDataList) {
					Log.i(TAG, String.format("%3d. %10s,%3d,%4d bytes", i++,
							fragmentData.peerId,
							fragmentData.componentId,
							fragmentData.data.length));
				}
			}
		}
		
		/**
		 * Tracks one reassembly: its key, the total byte count expected, and the arrival time of
		 * the fragment that defined that count.
		 */
		private class RecoverTask {
			public final String mPeerId;
			public final int mComponentId;
			private long mCreateTime;
			private int mExpectRecoverDataLength;

			public RecoverTask(String peerId, int componentId) {
				if (peerId == null) {
					throw new IllegalArgumentException("peerId should not be null.");
				}
				mPeerId = peerId;
				mComponentId = componentId;
				
				// A task cannot exist without a buffered fragment of its key; the constructor
				// throws instead of leaving the expected length unset.
				boolean result = updateTaskInfo();
				if (!result) {
					throw new IllegalArgumentException("data is not found, please ensure data has added to mFragmentDataList.");
				}
			}

			private boolean updateTaskInfo() {
				boolean result = false;
				boolean foundData = false;
				for (FragmentData fragmentData : mFragmentDataList) {
					if (fragmentData.peerId.equals(mPeerId) && fragmentData.componentId == mComponentId) {
						foundData = true;
						// Uses the first matching fragment in list order. A task is only opened
						// from parseData for data that passed the header check, and a refresh
						// after a drop stops at a header fragment, so bytes 2 to 5 are present.
						mExpectRecoverDataLength = Util.byteToInt(ByteBuffer.allocate(4).put(fragmentData.data, 2, 4).array()) + 6;
						mCreateTime = fragmentData.createTime;
						result = true;
						break;
					}
				}
				if (!foundData) {
					Log.e(TAG, "fragmentData is not found in the list, you can remove this task");
				}
				return result;
			}
			
			/**
			 * Reports and removes the earliest fragment of this key, then reports and removes the
			 * following fragments of the key until one passes the header check. It finally
			 * re-reads the expected length from whatever remains.
			 */
			public boolean dropPerviousDataUtilFindNextCloudAgentCommandHeader() {
				for (int i = 0; i < mFragmentDataList.size(); i++) {
					FragmentData fragmentData = mFragmentDataList.get(i);
					// This check runs on every fragment the loop visits and only logs a diagnostic
					// dump; the removal below happens regardless of its result.
					if (!isFirstFragmentDataOfCloudAgentCommand(fragmentData.data)) {
						Log.e(TAG, "First drop data is not cloud agent command header, "
								+ "it should not be happened.\n"
								+ "Please help to report this bug to author, thanks.");
						Log.e(TAG, "peerId = " + mPeerId + ", componentId = " + mComponentId);
						Util.showByteArray(fragmentData.data, "ErrorData");
						showTaskList();
						showFragmentDataList();
					}
					if (fragmentData.peerId.equals(mPeerId) && fragmentData.componentId == mComponentId) {
						mCallback.onParseCloudAgentCommandFailure(mPeerId, mComponentId, fragmentData.data);
						mFragmentDataList.remove(i);
						break;
					}
				}
				for (int i = 0; i < mFragmentDataList.size(); i++) {
					FragmentData fragmentData = mFragmentDataList.get(i);
					if (fragmentData.peerId.equals(mPeerId) && fragmentData.componentId == mComponentId) {
						if (isFirstFragmentDataOfCloudAgentCommand(fragmentData.data)) {
							break;
						}
						mCallback.onParseCloudAgentCommandFailure(mPeerId, mComponentId, fragmentData.data);
						mFragmentDataList.remove(i);
						i--;
					}
				}
				return updateTaskInfo();
			}
		}

		/**
		 * One received chunk, stamped with its arrival time, which a task later copies as its
		 * creation time for the logs.
		 */
		private class FragmentData {
			public final String peerId;
			public final int componentId;
			public final byte[] data;
			public final long createTime;
	
			public FragmentData(String peerId, int componentId, byte[] data) {
				this.peerId = peerId;
				this.componentId = componentId;
				this.data = data;
				this.createTime = System.currentTimeMillis();
			}
		}
	}
	
	/**
	 * Both methods are invoked on the handler thread. A failure can be reported once per buffered
	 * fragment, so one broken command may produce several failure calls.
	 */
	public interface Callback {
		/** parse data as CloudAgentCommand and success. */
		public void onParseCloudAgentCommandSuccess(String peerId, int componentId, CloudAgentCommand cloudAgentCommand);

		/** example, you send a partial (garbage) of CloudAgentCommand. */
		public void onParseCloudAgentCommandFailure(String peerId, int componentId, byte[] data);
	}
}

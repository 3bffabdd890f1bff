/*
 * Runs an Android background service that queues and throttles message posts, media uploads and
 * media downloads, each tracked by an id made of a context type name and a message id. Callers use
 * the static helpers, which pack a request into an intent; onStartCommand decodes it on the main
 * thread and either hands post preparation to one of two thread pools or adds the id to a queue
 * guarded by that kind's lock. Three worker threads take ids from those queues while fewer than a
 * set number are active (and, for posts and uploads, only while connected), and completion intents
 * free the slots. A connectivity thread probes a configured URL on request and wakes waiting
 * workers; ids still unfinished at shutdown are saved to shared preferences and reported as failed
 * when the service is next created.
 */
package com.zalrebex.message.service;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.zalrebex.media.db.MediaFileInfoTableManager;
import com.zalrebex.media.db.tuple.MediaFileInfoTuple;
import com.zalrebex.media.db.tuple.MediaFileInfoTuple.MediaStatus;
import com.zalrebex.media.message.MediaInfo;
import com.zalrebex.media.message.MediaMessage;
import com.zalrebex.media.message.client.ClientMediaFileInfo;
import com.zalrebex.media.message.server.ServerMediaFileInfo;
import com.zalrebex.media.utils.MediaUtils.MessageContextType;
import com.zalrebex.message.MessageExtractor;
import com.zalrebex.message.post.handler.MessagePostHandler;
import com.zalrebex.message.post.handler.MessagePostHandlerFactory;
import com.zalrebex.message.post.initiator.MessagePostInitiatorFactory;
import com.zalrebex.message.post.params.MessagePostParams;
import com.zalrebex.message.post.params.MessagePostParamsFactory;
import com.zalrebex.message.receive.handler.MessageReceiveHandler;
import com.zalrebex.message.receive.handler.MessageReceiveHandlerFactory;
import com.zalrebex.message.state.MessageStateEventReceiver;
import com.zalrebex.replyall.Configuration;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class MessageService extends Service {
	
	/**
	 * Binding is not offered; all requests arrive as start intents built by the static helpers
	 * below.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	/**
	 * onStartCommand values for the 'requestType' bundle key.
	 *
	 */
	private enum RequestType {
		/**
		 * Each value travels as its ordinal in the requestType extra, and onStartCommand indexes
		 * values() with it, so the order of these constants is what sender and receiver agree on.
		 */
		Start,
		InitiateMessagePost,
		PostMessage,
		OnPostComplete,
		InitiateUpload,
		OnUploadComplete,
		InitiateDownload,
		OnDownloadComplete,
		ConnectivityStateChange
	}
	
	/**
	 * Cleared first in onDestroy so the worker and connectivity loops stop at their next check and
	 * the receiver ignores late broadcasts.
	 */
	private volatile boolean isRunning;
	/**
	 * Runs post initiator runnables; non-file posts and file-based posts have separate pools of
	 * two threads each, so file work cannot occupy the threads of the other kind.
	 */
	private ExecutorService postInitiatorService;
	private ExecutorService fileBasedPostInitiatorService;
	private MediaUploadInitiator uploadInitiatorThread;
	private MediaDownloadInitiator downloadInitiatorThread;
	private PostMessageTask postMessageThread;
	 
	/**
	 * Post ids waiting for PostMessageTask, in arrival order; this and the two sets below are read
	 * and changed only while holding postLock, and are null before onCreate and after onDestroy.
	 */
	private LinkedList<String> postQ;
	/**
	 * Ids handed to the post handler and not yet reported complete; its size caps concurrent posts
	 * at four.
	 */
	private HashSet<String> currentActivePostIds;
	/**
	 * Ids queued or active and not yet completed or failed; used to reject duplicate requests and
	 * saved by storePendingActionIds on shutdown.
	 */
	private HashSet<String> unfinishedPostIds;
	private final Object postLock = new Object(); //should be final always
	
	/**
	 * The same queue, active and unfinished triple for uploads, guarded by uploadLock, with at
	 * most two active uploads.
	 */
	private LinkedList<String> uploadQ;
	private HashSet<String> currentActiveUploadIds;
	private HashSet<String> unfinishedUploadIds;
	private final Object uploadLock = new Object(); //should be final always
	
	/**
	 * The same triple for downloads, guarded by downloadLock, with at most two active downloads.
	 */
	private LinkedList<String> downloadQ;
	private HashSet<String> currentActiveDownloadIds;
	private HashSet<String> unfinishedDownloadIds;
	private final Object downloadLock = new Object(); //should be final always
	
	/**
	 * Makes storePendingActionIds do its work at most once per instance, since onTaskRemoved and
	 * onDestroy can both call it.
	 */
	private volatile boolean isPendingIdsStored;
	
	/**
	 * Request flag for NetworkConnectivityChecker: set by checkIsConnected and consumed under
	 * connectivityLock.
	 */
	private volatile boolean checkIsConnected;
	/**
	 * Latest known reachability; written by the checker, the receiver and ConnectivityStateChange
	 * intents, and read by the post and upload workers before they take an id.
	 */
	private volatile boolean isConnected;
	private final Object connectivityLock = new Object(); //should be final always
	private NetworkConnectivityReceiver ncReceiver;
	private NetworkConnectivityChecker netConnectivityChecker;
	
	/**
	 * Handles incomplete Ids in the background  
	 *
	 */
	private final class IncompleteActionIdsHandler extends Thread {
		/**
		 * Replays ids saved by an earlier instance, first the post and upload ids and then the
		 * receive ids; it runs once from onCreate and then ends.
		 */
		IncompleteActionIdsHandler() {
			super("IncompleteActionIdsHandler");
		}
		
		@Override
		public final void run() {
			String pendingPostIds = null;
			
			try {
				//Incomplete post actions
				pendingPostIds = SharedPrefrencesUtils.getStringSharedPreferences(getBaseContext(), "pending_messages_post");
				
				// A missing or whitespace-only stored value means nothing was pending.
				if (pendingPostIds != null && !"".equals(pendingPostIds.trim())) {
					//Reset the ids in a destructive mode - old ids lost if failure 
					try {
						SharedPrefrencesUtils.insertOrUpdateSharedPreferences(getBaseContext(), "pending_messages_post", "");
					} catch(Exception ex) {
						Log.e("MediaInfo", "Could not reset incomplete post ids", ex);
					}
					
					// Stored ids are comma joined by stringifyActionIds, so NAME_3,NAME_7 gives
					// two ids; upload ids are saved under this same key, so they are replayed as
					// posts here.
					String[] postIds = pendingPostIds.trim().split(",");
					
					// Each id has its own try, so a malformed or unknown id is logged and the loop
					// moves on to the next.
					for(String postId : postIds) {
						try {
							String[] idParts = postId.trim().split("_");
							
							// The part before the underscore must be an exact MessageContextType
							// name, or valueOf throws; the part after must parse as an int.
							final MessageContextType type = MessageContextType.valueOf(idParts[0]);
							final int messageId = Integer.parseInt(idParts[1]);
							
							MessagePostHandler mph = MessagePostHandlerFactory.getPostHandler(type);
							MessageExtractor message = mph.getMessage(getBaseContext(), messageId);
							
							// Only messages the handler still reports as unsuccessful are failed;
							// a message that cannot be loaded or that already succeeded is left
							// alone.
							if(message != null && !message.isSuccessful()) {
								if(message.isMediaMessage()) {
									MediaMessage mm = message.getClientMediaMessage(false);
									
									// For file-based media each attached file row is set to
									// UPLOAD_ERROR in the media table, so the stored state matches
									// the failure reported below.
									if(mm.isFileBasedMediaType()) {
										//Reset the status of media based on file
										MediaFileInfoTableManager mitm = new MediaFileInfoTableManager(getBaseContext());
										
										for(MediaInfo mi : mm.getMediaInfoList()) {
											ClientMediaFileInfo cmfi = (ClientMediaFileInfo) mi;
											MediaFileInfoTuple mit = cmfi.getMediaFileInfo();
											
											mit.setStatus(MediaStatus.UPLOAD_ERROR);
											
											mitm.updateStatus(mit.getClientId(), mit.getStatus());
										}
									}
								}
								
								// onFailure runs for every unsuccessful message, whether it
								// carries media or not.
								mph.onFailure(getBaseContext(), message.getMessageGroupId(), message);
							}
						}
						catch(Exception ex) {
							Log.e("MediaInfo", "Could not handle incomplete post id: " + postId, ex);
						}
					}
				}
			}
			catch(Exception ex) {
				Log.e("MediaInfo", "Could not handle incomplete post ids: " + pendingPostIds, ex);
			}
			
			//Incomplete receive actions
			handleIncompleteReceiveIds();
		}
		
		/**
		 * Handles incomplete receive ids
		 */
		private void handleIncompleteReceiveIds() {
			String incompleteReceiveIds = null;
			
			try {
				// Receive ids are saved under their own key by storePendingActionIds, taken from
				// the download set.
				incompleteReceiveIds = SharedPrefrencesUtils.getStringSharedPreferences(getBaseContext(), "pending_messages_receive");
				
				if(incompleteReceiveIds != null && !"".equals(incompleteReceiveIds.trim())) {
					//Reset the ids in a destructive mode - old ids lost if failure 
					try {
						SharedPrefrencesUtils.insertOrUpdateSharedPreferences(getBaseContext(), "pending_messages_receive", "");
					} catch(Exception ex) {
						Log.e("MediaInfo", "Could not reset incomplete receive ids", ex);
					}
					
					String[] receiveIds = incompleteReceiveIds.trim().split(",");
					
					for(String receiveId : receiveIds) {
						try {
							String[] idParts = receiveId.trim().split("_");
							
							final MessageContextType messageContextType = MessageContextType.valueOf(idParts[0]);
							final int messageId = Integer.parseInt(idParts[1]);
							
							MessageReceiveHandler mrh = MessageReceiveHandlerFactory.getReceiveHandler(messageContextType);
							MessageExtractor message = mrh.getMessage(getBaseContext(), messageId);
							
							if(message != null) {
								boolean receiveFailed = false;
								
								MediaFileInfoTableManager mitm = new MediaFileInfoTableManager(getBaseContext());
								
								for(MediaInfo mi : message.getServerMediaMessage(false).getMediaInfoList()) {
									ServerMediaFileInfo smi = (ServerMediaFileInfo) mi;
									
									// Looks up each server media item's local row by server id;
									// items with no row are skipped and do not count as a failure.
									MediaFileInfoTuple mit = mitm.get(smi.getServerId());
									
									if(mit != null) {
										// A row already at DOWNLOAD_COMPLETE keeps its status; any
										// other status becomes DOWNLOAD_ERROR, and the row is
										// attached to the server item so onFailure sees the local
										// file info.
										if(mit.getStatus() != MediaStatus.DOWNLOAD_COMPLETE) {
											//Existing media
											//Reset status to failure
											mit.setStatus(MediaStatus.DOWNLOAD_ERROR);
											mitm.updateStatus(mit.getClientId(), mit.getStatus());
											
											smi.setClientMediaFileInfo(mit);
											
											receiveFailed = true;
										}
									}
								}
								
								// onFailure runs once per message, and only if at least one item
								// was reset; for example, two items, one complete and one pending,
								// give one reset and one call.
								if(receiveFailed) {
									mrh.onFailure(getBaseContext(), message.getMessageGroupId(), message);
								}
							}
							
						}
						catch(Exception ex) {
							Log.e("MediaInfo", "Could not handle incomplete receive id: " + receiveId, ex);
						}
					}
				}
			}
			catch(Exception ex) {
				Log.e("MediaInfo", "Could not handle incomplete receive ids: " + incompleteReceiveIds, ex);
			}
			
		}
	}
	
	/**
	 * Media initiator thread - Media post, upload and download utility.
	 *
	 */
	private abstract class MediaActionInitiator extends Thread {
		
		/**
		 * Shared loop for the three queue workers: a subclass blocks in getActionId until an id
		 * may start, then initiateAction hands it to a handler; the thread name tags the log
		 * lines.
		 */
		MediaActionInitiator(String threadName) {
			super(threadName);
		}
		
		@Override
		public void run() {
			
			// isRunning is rechecked only between ids; the interrupt from onDestroy is what frees
			// a thread blocked in wait.
			while(isRunning) {
				String actionId = null;
				
				try {
					actionId = getActionId();
					
					// Ids have the form built by getId; for example, NAME_42 gives type NAME and
					// message id 42.
					String[] idParts = actionId.split("_");
					
					final MessageContextType messageContextType = MessageContextType.valueOf(idParts[0]);
					final int messageId = Integer.parseInt(idParts[1]);
					
					initiateAction(actionId, messageContextType, messageId);
				}
				catch(InterruptedException irEx) {
					// An interrupt during wait ends the thread; any other exception, such as a bad
					// id, is logged and the loop goes on to the next id.
					break;
				}
				catch(Exception ex) {
					Log.e(getName(), "Could not initiate media action Id: " + actionId, ex);
				}
			}
		}
		
		/**
		 * Gets an action Id
		 * @return the action id - format of the id - <messageContextType_messageId>
		 * @throws InterruptedException
		 */
		abstract String getActionId() throws InterruptedException;
		
		/**
		 * Performs the action associated with the actionId.
		 * @param actionId the action Id - the format of the id - <messageContextType_messageId>
		 * @param messageContextType the message context type
		 * @param messageId the messageId
		 * @return true, if successfully initiated
		 */
		abstract boolean initiateAction(String actionId, MessageContextType messageContextType, int messageId);
	}
	
	/**
	 * Media uploading thread.
	 *
	 */
	private final class MediaUploadInitiator extends MediaActionInitiator {
		
		MediaUploadInitiator() {
			super("MediaUploadInitiator");
		}
		
		@Override
		final String getActionId() throws InterruptedException {
			String uploadId;
			
			// Waits on uploadLock until the service is connected, fewer than two uploads are
			// active and the queue holds an id; the loop rechecks after every wake, so an
			// unrelated wake just waits again.
			synchronized(uploadLock) {
				while(true) {
					// For example, with two uploads active a third id stays queued until
					// onActionComplete removes one and calls notifyAll on this lock.
					if(isConnected && currentActiveUploadIds.size() < 2) {
						uploadId = uploadQ.poll();
						
						if(uploadId != null) {
							break;
						}
					}
					
					// Woken by a new enqueue, by a completion, and by notifyConnectivityWaiters
					// when connectivity returns.
					uploadLock.wait();
				}
			}
			
			return uploadId;
		}
		
		@Override
		final boolean initiateAction(String uploadId, MessageContextType messageContextType, int messageId) {
			Log.i("MediaInfo", "Initiating upload of media. uploadId: " + uploadId);
			
			// The id becomes active before the handler runs, so a completion intent that arrives
			// quickly finds it in the active set; otherwise onActionComplete would ignore it and
			// the slot would stay taken.
			synchronized(uploadLock) {
				currentActiveUploadIds.add(uploadId);
			}
			
			boolean status = false;
			
			MessagePostHandler mph = MessagePostHandlerFactory.getPostHandler(messageContextType);
			MessageExtractor message = mph.getMessage(getBaseContext(), messageId);
			
			if(message != null) {
				status = mph.initiateUpload(getBaseContext(), message.getMessageGroupId(), message);
			}
			
			// A failed start removes the id from both sets, freeing its slot and allowing the same
			// id to be requested again; this thread rechecks the limit when it next calls
			// getActionId.
			if(!status) {
				synchronized(uploadLock) {
					currentActiveUploadIds.remove(uploadId);
					unfinishedUploadIds.remove(uploadId);
				}
				
				Log.e("MediaInfo", "Initiating upload of media FAILED. uploadId: " + uploadId);
				
				// When the message could be loaded, every attached file row is set to UPLOAD_ERROR
				// before the handler's onFailure runs; with no message there is nothing to mark.
				if(message != null) {
					MediaFileInfoTableManager mitm = new MediaFileInfoTableManager(getBaseContext());
					
					for(MediaInfo mi : message.getClientMediaMessage(false).getMediaInfoList()) {
						ClientMediaFileInfo cmfi = (ClientMediaFileInfo) mi;
						MediaFileInfoTuple mit = cmfi.getMediaFileInfo();
						
						mit.setStatus(MediaStatus.UPLOAD_ERROR);
						
						mitm.updateStatus(mit.getClientId(), mit.getStatus());
					}
					
					mph.onFailure(getBaseContext(), message.getMessageGroupId(), message);
				}
			}
			
			return status;
		}
	}
	
	/**
	 * Media download thread.
	 *
	 */
	private final class MediaDownloadInitiator extends MediaActionInitiator {
		
		MediaDownloadInitiator() {
			super("MediaDownloadInitiator");
		}
		
		@Override
		final String getActionId() throws InterruptedException {
			String downloadId;
			
			synchronized(downloadLock) {
				while(true) {
					// Allows two active downloads; this condition does not read isConnected, so
					// only enqueues and completions wake this wait.
					if(currentActiveDownloadIds.size() < 2) {
						downloadId = downloadQ.poll();
						
						if(downloadId != null) {
							break;
						}
					}
					
					downloadLock.wait();
				}
			}
			
			return downloadId;
		}
		
		@Override
		final boolean initiateAction(String downloadId, MessageContextType messageContextType, int messageId) {
			Log.i("MediaInfo", "Initiating download of media. downloadId: " + downloadId);
			
			// Marked active before initiateDownload for the same reason as uploads: a quick
			// completion intent must find the id.
			synchronized(downloadLock) {
				currentActiveDownloadIds.add(downloadId);
			}
			
			boolean status = false;
			
			MessageReceiveHandler mrh = MessageReceiveHandlerFactory.getReceiveHandler(messageContextType);
			MessageExtractor message = mrh.getMessage(getBaseContext(), messageId);
			
			if(message != null) {
				status = mrh.initiateDownload(getBaseContext(), message.getMessageGroupId(), message);
			}
			
			if(!status) {
				synchronized(downloadLock) {
					currentActiveDownloadIds.remove(downloadId);
					unfinishedDownloadIds.remove(downloadId);
				}
				
				Log.e("MediaInfo", "Initiating download of media FAILED. downloadId: " + downloadId);
				
				// Each server media item's attached local row is set to DOWNLOAD_ERROR, then the
				// receive handler's onFailure runs.
				if(message != null) {
					MediaFileInfoTableManager mitm = new MediaFileInfoTableManager(getBaseContext());
					
					for(MediaInfo mi : message.getServerMediaMessage(false).getMediaInfoList()) {
						ServerMediaFileInfo smi = (ServerMediaFileInfo) mi;
						MediaFileInfoTuple mit = smi.getClientMediaFileInfo();
						
						mit.setStatus(MediaStatus.DOWNLOAD_ERROR);
						
						mitm.updateStatus(mit.getClientId(), mit.getStatus());
					}
					
					mrh.onFailure(getBaseContext(), message.getMessageGroupId(), message);
				}
			}
			
			return status;
		}
	}
	
	/**
	 * Post initiation thread.
	 *
	 */
	private final class PostMessageTask extends MediaActionInitiator {
		
		PostMessageTask() {
			super("PostMessageTask");
		}
		
		@Override
		final String getActionId() throws InterruptedException {
			String postId;
			
			synchronized(postLock) {
				while(true) {
					// Up to four posts may be active at once, and only while connected.
					if(isConnected && currentActivePostIds.size() < 4) {
						postId = postQ.poll();
						
						if(postId != null) {
							break;
						}
					}
					
					postLock.wait();
				}
			}
			
			return postId;
		}
		
		@Override
		final boolean initiateAction(String postId, MessageContextType messageContextType, int messageId) {
			Log.i("MediaInfo", "Posting message. postId: " + postId);
			
			synchronized(postLock) {
				currentActivePostIds.add(postId);
			}
			
			boolean status = false;
			
			MessagePostHandler mph = MessagePostHandlerFactory.getPostHandler(messageContextType);
			MessageExtractor message = mph.getMessage(getBaseContext(), messageId);
			
			// postMessage gets the stored message text and true; its result decides whether the id
			// stays active until OnPostComplete arrives or is failed right away.
			if(message != null) {
				status = mph.postMessage(message.getMessageText(), true, getBaseContext(), message.getMessageGroupId(), message);
			}
			
			// A failed post frees its slot and clears the id so it can be requested again, then
			// the handler is told of the failure.
			if(!status) {
				synchronized(postLock) {
					currentActivePostIds.remove(postId);
					unfinishedPostIds.remove(postId);
				}
				
				Log.e("MediaInfo", "Posting message FAILED. postId: " + postId);
				
				if(message != null) {
					if(message.isMediaMessage()) {
						message.getClientMediaMessage(false);
					}
					
					mph.onFailure(getBaseContext(), message.getMessageGroupId(), message);
				}
			}
			
			return status;
		}
	}
	
	/**
	 * Network connectivity receiver - responsible for receiving information about connectivity status.
	 *
	 */
	private final class NetworkConnectivityReceiver extends BroadcastReceiver {
		
		private NetworkConnectivityReceiver() {}
		
		@Override
		public final void onReceive(Context context, Intent intent) {
			// Broadcasts that arrive after onDestroy has started are ignored.
			if(isRunning) {
				try {
					boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
					
					// Loss of connectivity is applied at once without a probe, and workers see it
					// at their next limit check; any other change only requests a probe, so
					// isConnected keeps its value until the checker answers.
					if(noConnectivity) {
						isConnected = false;
						
						String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
						
						if(reason != null) {
							Log.e("MediaInfo", reason);
						}
					}
					else {
						checkIsConnected();
					}
				}
				catch(Exception ex) {
					Log.e("MediaInfo", "Could not handle network connectivity event", ex);
				}
			}
		}
	}
	
	/**
	 * Network connectivity checker - checks and tracks connectivity status.
	 *
	 */
	private final class NetworkConnectivityChecker extends Thread {
		NetworkConnectivityChecker() {
			super("NetworkConnectivityChecker");
		}
		
		/**
		 * Loops: waits for a check request, probes, publishes the result, and wakes the post and
		 * upload workers if connected.
		 */
		@Override
		public final void run() {
			while(isRunning) {
				// Starts false each round, so no active network, a non-200 reply or any exception
				// publishes not connected.
				boolean isConnected = false;
				
				try {
					//Wait until a connectivity check is requested
					synchronized(connectivityLock) {
						// The flag is rechecked under the lock, and checkIsConnected sets it
						// before taking this lock to notify, so a request made while this thread
						// is between the check and wait is not lost.
						while(!checkIsConnected) {
							connectivityLock.wait();
						}
						
						// Consumed before probing, so a request made during the probe causes one
						// more probe afterwards.
						checkIsConnected = false;
					}
					
					ConnectivityManager cm = (ConnectivityManager) getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
					
					// An active network is not enough; the configured URL must answer 200 within
					// the timeouts.
					if(activeNetwork != null && activeNetwork.isConnected()) {
						//Verify actual internet reachability
						HttpURLConnection urlc = (HttpURLConnection) (new URL(Configuration.getPrivateConnectivityUrl()).openConnection());
						urlc.setRequestProperty("Connection", "close");
						// The 4-second limit applies to connecting and to reading.
						urlc.setConnectTimeout(4 * 1000);
						urlc.setReadTimeout(4 * 1000);
						urlc.connect();
						
						isConnected = (urlc.getResponseCode() == 200);
					}
				}
				catch(InterruptedException irEx) {
					// An interrupt from onDestroy ends the loop without publishing a result.
					break;
				}
				catch(Exception ex) {
					Log.e("MediaInfo", "Could not determine if network is connected", ex);
				}
				
				// The result is published before the waiters are woken, so woken threads see the
				// new value.
				MessageService.this.isConnected = isConnected;
				
				notifyConnectivityWaiters();
			}
		}
	}
	
	/**
	 * Startup order: replay saved ids, start the checker and request a first probe, register for
	 * system connectivity broadcasts, create the pools, then build each queue triple before
	 * starting its worker.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		isRunning = true;
		// Reset so this instance can save its pending ids once at shutdown.
		isPendingIdsStored = false;
		
		new IncompleteActionIdsHandler().start();
		
		netConnectivityChecker = new NetworkConnectivityChecker();
		netConnectivityChecker.start();
		
		// isConnected starts false, so post and upload workers wait until this first probe
		// succeeds.
		checkIsConnected();
		
		ncReceiver = new NetworkConnectivityReceiver();
		
		registerReceiver(ncReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		  
		postInitiatorService = Executors.newFixedThreadPool(2);
		fileBasedPostInitiatorService = Executors.newFixedThreadPool(2);
		
		// The collections are built under their lock and before the worker starts, so the worker
		// sees them when it first takes the lock.
		synchronized(postLock) {
			postQ = new LinkedList<String>();
			
			currentActivePostIds = new HashSet<String>();
			
			unfinishedPostIds = new HashSet<String>();
		}
		
		postMessageThread = new PostMessageTask();
		
		postMessageThread.start();
		
		synchronized(uploadLock) {
			
			uploadQ = new LinkedList<String>();
			
			currentActiveUploadIds = new HashSet<String>();
			
			unfinishedUploadIds = new HashSet<String>();
		}
		
		uploadInitiatorThread = new MediaUploadInitiator();
		
		uploadInitiatorThread.start();
		
		synchronized(downloadLock) {
			downloadQ = new LinkedList<String>();
			
			currentActiveDownloadIds = new HashSet<String>();
			
			unfinishedDownloadIds = new HashSet<String>();
		}
		
		downloadInitiatorThread = new MediaDownloadInitiator();
		
		downloadInitiatorThread.start();
	}
	
	/**
	 * Shutdown order: stop the loops, save unfinished ids while the sets still exist, unregister
	 * the receiver, then stop each thread and pool with a bounded wait before nulling its
	 * collections under the lock.
	 */
	@Override
	public void onDestroy() {
		isRunning = false;
		
		// Must run before the sets are nulled below; it does nothing if onTaskRemoved already
		// saved.
		storePendingActionIds();
		
		unregisterReceiver(ncReceiver);
		ncReceiver = null;
		
		try {
			// interrupt frees the thread from wait; join waits at most one second and returns even
			// if the thread is still running.
			netConnectivityChecker.interrupt();
			
			netConnectivityChecker.join(1 * 1000);
		}
		catch(Exception ex) {
			Log.e("MediaInfo", "Could not stop net Connectivity checker", ex);
		}
		
		netConnectivityChecker = null;
		
		try {
			postInitiatorService.shutdown();
			
			// shutdown lets queued post initiators finish; awaitTermination gives each pool up to
			// five seconds.
			postInitiatorService.awaitTermination(5, TimeUnit.SECONDS);
		}
		catch(Exception ex) {
			Log.e("MediaInfo", "Could not stop post initiator threads", ex);
		}
		
		postInitiatorService = null;
		
		try {
			fileBasedPostInitiatorService.shutdown();
			
			fileBasedPostInitiatorService.awaitTermination(5, TimeUnit.SECONDS);
		}
		catch(Exception ex) {
			Log.e("MediaInfo", "Could not stop file based post initiator threads", ex);
		}
		
		fileBasedPostInitiatorService = null;
		
		try {
			postMessageThread.interrupt();
			
			postMessageThread.join(1 * 1000);
		}
		catch(Exception ex) {
			Log.e("MediaInfo", "Could not stop message post thread", ex);
		}
		
		postMessageThread = null;
		
		// Nulled under the lock after the worker was asked to stop; a later intent that reaches
		// the static helpers with these null fields throws and is logged in onStartCommand.
		synchronized(postLock) {
			postQ = null;
			currentActivePostIds = null;
			unfinishedPostIds = null;
		}
		
		try {
			uploadInitiatorThread.interrupt();
			
			uploadInitiatorThread.join(1 * 1000);
		}
		catch(Exception ex) {
			Log.e("MediaInfo", "Could not stop upload thread", ex);
		}
		
		uploadInitiatorThread = null;
		
		synchronized(uploadLock) {
			uploadQ = null;
			currentActiveUploadIds = null;
			unfinishedUploadIds = null;
		}
		
		try {
			downloadInitiatorThread.interrupt();
			
			downloadInitiatorThread.join(1 * 1000);
		}
		catch(Exception ex) {
			Log.e("MediaInfo", "Could not stop download thread", ex);
		}
		
		downloadInitiatorThread = null;
		
		synchronized(downloadLock) {
			downloadQ = null;
			currentActiveDownloadIds = null;
			unfinishedDownloadIds = null;
		}
		
		super.onDestroy();
	}

	@Override
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void onTaskRemoved(Intent rootIntent) {
		// Saves pending ids when the app's task is removed; isPendingIdsStored keeps a later
		// onDestroy from saving again.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			storePendingActionIds();
			super.onTaskRemoved(rootIntent);
		}
	}
	
	/**
	 * Stores pending action Ids.
	 */
	private void storePendingActionIds() {
		// Saves post and upload ids together under pending_messages_post and download ids under
		// pending_messages_receive; a group with no ids leaves its key untouched. For example,
		// unfinished posts {NAME_1} and uploads {NAME_2} store NAME_1,NAME_2.
		if(!isPendingIdsStored) {
			StringBuilder ids = new StringBuilder();
			try {
				stringifyActionIds(postLock, unfinishedPostIds, ids);
				stringifyActionIds(uploadLock, unfinishedUploadIds, ids);
				
				if(ids.length() > 0) {
					//Update in one shot	
					SharedPrefrencesUtils.insertOrUpdateSharedPreferences(getBaseContext(), "pending_messages_post", ids.toString());
					
					Log.i("MediaInfo", "Stored post ids: " + ids.toString());
				}
			}
			catch(Exception ex) {
				Log.e("MediaInfo", "Could not store post ids: " + ids.toString(), ex);
			}
			
			// A fresh buffer keeps download ids out of the post key.
			ids = new StringBuilder();
			try {
				stringifyActionIds(downloadLock, unfinishedDownloadIds, ids);
				
				if(ids.length() > 0) {
					//Update in one shot	
					SharedPrefrencesUtils.insertOrUpdateSharedPreferences(getBaseContext(), "pending_messages_receive", ids.toString());
					
					Log.i("MediaInfo", "Stored receive ids: " + ids.toString());
				}
			}
			catch(Exception ex) {
				Log.e("MediaInfo", "Could not store receive ids: " + ids.toString(), ex);
			}
			
			// Set even if a write failed, so a second call never retries.
			isPendingIdsStored = true;
		}
	}
	
	/**
	 * Stringifies the different kinds of action Ids.
	 * @param actionLock the lock to be used
	 * @param pendingActionIds the pending ids to be processed
	 * @param actionIds the buffer to which the stringify process happens
	 */
	private static void stringifyActionIds(Object actionLock, HashSet<String> pendingActionIds, StringBuilder actionIds) {
		synchronized(actionLock) {
			for(String actionId : pendingActionIds) {
				// A comma is added only when the buffer is already non-empty, so ids from a second
				// set continue the list of the first; HashSet iteration order is unspecified.
				actionIds.append(actionIds.length() > 0 ? "," : "").append(actionId);
			}
		}
	}
	
	/**
	 * Requests a check of the server connectivity.
	 * 
	 */
	private void checkIsConnected() {
		// The flag is written before notifying, so the checker, which rechecks it in a loop, goes
		// ahead even if it was not yet waiting.
		checkIsConnected = true;
		
		synchronized(connectivityLock) {
			connectivityLock.notifyAll();
		}
	}
	
	/**
	 * Notifies wait/locks for connectivity.
	 */	
	private void notifyConnectivityWaiters() {
		// Only a connected result wakes the post and upload workers; the download worker does not
		// wait on connectivity.
		if(isConnected) {
			synchronized(postLock) {
				postLock.notifyAll();
			}
			
			synchronized(uploadLock) {
				uploadLock.notifyAll();
			}
		}
	}
	
	/**
	 * Starts the service.
	 * @param context the context
	 */
	public static void start(Context context) {
		// Sends a Start request, which onStartCommand accepts without further work; its effect is
		// that the service is created.
		if(context != null) {
			Intent messageServiceIntent = new Intent(context, MessageService.class);
			
			messageServiceIntent.putExtra("requestType", RequestType.Start.ordinal());
			
			context.startService(messageServiceIntent);
		}
	}
	
	/**
	 * Initiates message toPost.
	 * @param messagePostParams the post params
	 * @param context the context
	 */
	public static void initiateMessagePost(MessagePostParams messagePostParams, Context context) {
		if(messagePostParams != null && context != null) {
			
			Intent messageServiceIntent = new Intent(context, MessageService.class);
			
			messageServiceIntent.putExtra("requestType", RequestType.InitiateMessagePost.ordinal());
			
			// The params travel as ContentValues and are rebuilt in onStartCommand by media type
			// through MessagePostParamsFactory.
			messageServiceIntent.putExtra("messagePostParams", messagePostParams.getContentValues());
			
			context.startService(messageServiceIntent);
		}
	}
	
	/**
	 * Posts the message Id.
	 * @param messageContextType the message type of the msgId
	 * @param msgIdToPost the messageId
	 * @param context the context
	 */
	public static void postMessage(MessageContextType messageContextType, int msgIdToPost, Context context) {
		// Wraps one id in a list so single and batch requests share the extra layout of
		// initiateAction.
		ArrayList<Integer> msgIdsToPost = new ArrayList<Integer>(1);
		msgIdsToPost.add(msgIdToPost);
		
		initiateAction(messageContextType, msgIdsToPost, context, RequestType.PostMessage);
	}
	
	/**
	 * Indicates completion of message post.
	 * @param postId the postId
	 * @param context the context
	 */
	public static void onPostComplete(String postId, Context context) {
		onActionComplete(postId, context, RequestType.OnPostComplete);
	}
	
	/**
	 * Initiates media file for uploading
	 * @param messageContextType the message type of the msgId
	 * @param msgIdToUpload the messageId
	 * @param context the context
	 */
	public static void initiateUpload(MessageContextType messageContextType, int msgIdToUpload, Context context) {
		ArrayList<Integer> msgIdsToUpload = new ArrayList<Integer>(1);
		msgIdsToUpload.add(msgIdToUpload);
		
		initiateAction(messageContextType, msgIdsToUpload, context, RequestType.InitiateUpload);
	}
	
	/**
	 * Indicates completion of media file upload
	 * @param uploadId the uploadId
	 * @param context the context
	 */
	public static void onUploadComplete(String uploadId, Context context) {
		onActionComplete(uploadId, context, RequestType.OnUploadComplete);
	}
	
	/**
	 * Initiates media file for downloading
	 * @param messageContextType the message type of the msgId
	 * @param msgIdToDownload the messageId
	 * @param context the context
	 */
	public static void initiateDownload(MessageContextType messageContextType, int msgIdToDownload, Context context) {
		ArrayList<Integer> msgIdsToDownload = new ArrayList<Integer>(1);
		msgIdsToDownload.add(msgIdToDownload);
		
		initiateDownload(messageContextType, msgIdsToDownload, context);
	}
	
	/**
	 * Initiates media file for downloading
	 * @param messageContextType the message type of the msgId
	 * @param msgIdsToDownload the messageIds
	 * @param context the context
	 */
	public static void initiateDownload(MessageContextType messageContextType, ArrayList<Integer> msgIdsToDownload, Context context) {
		initiateAction(messageContextType, msgIdsToDownload, context, RequestType.InitiateDownload);
	}
	
	/**
	 * Indicates completion of media file download
	 * @param downloadId the downloadId
	 * @param context the context
	 */
	public static void onDownloadComplete(String downloadId, Context context) {
		onActionComplete(downloadId, context, RequestType.OnDownloadComplete);
	}
	
	/**
	 * Utility method.
	 * @param messageContextType the message type of the msgIds
	 * @param msgIdsToAction the messageIds
	 * @param context the context
	 * @param requestType the maps to the action initiator that will take care of the messageIds received
	 */
	private static void initiateAction(MessageContextType messageContextType, ArrayList<Integer> msgIdsToAction, Context context, RequestType requestType) {
		// Requests with no type, no ids or no context are dropped silently.
		if(messageContextType != null && msgIdsToAction != null && msgIdsToAction.size() > 0 && context != null) {
			Intent messageServiceIntent = new Intent(context, MessageService.class);
			
			messageServiceIntent.putExtra("requestType", requestType.ordinal());
			
			messageServiceIntent.putExtra("messageType", messageContextType.ordinal());
			
			messageServiceIntent.putExtra("messageIdCount", msgIdsToAction.size());
			
			// Ids are stored as numbered extras; for example, ids [5, 9] give messageIdCount 2,
			// messageId_0 5 and messageId_1 9.
			for(int i = 0; i < msgIdsToAction.size(); i++) {
				messageServiceIntent.putExtra("messageId_" + i, msgIdsToAction.get(i).intValue());
			}
			
			context.startService(messageServiceIntent);
		}
	}
	
	/**
	 * Utility method.
	 * @param actionId the actionId
	 * @param context the context
	 * @param requestType the request type
	 */
	private static void onActionComplete(String actionId, Context context, RequestType requestType) {
		if(actionId != null && context != null) {
			Intent messageServiceIntent = new Intent(context, MessageService.class);
			
			messageServiceIntent.putExtra("requestType", requestType.ordinal());
			
			// A completion carries the full action id string under messageId, not the int message
			// id.
			messageServiceIntent.putExtra("messageId", actionId);
			
			context.startService(messageServiceIntent);
		}
	}
	
	/**
	 * Notifies connectivity state change event.
	 * @param isConnected boolean indicating the connectivity status
	 * @param context the context
	 */
	public static void changeConnectivityState(boolean isConnected, Context context) {
		if(context != null) {
			Intent messageServiceIntent = new Intent(context, MessageService.class);
			
			messageServiceIntent.putExtra("requestType", RequestType.ConnectivityStateChange.ordinal());
			
			// onStartCommand sets isConnected straight from this value, without the HTTP probe.
			messageServiceIntent.putExtra("isConnected", isConnected);
			
			context.startService(messageServiceIntent);
		}
	}
	
	/**
	 * Generates action id - the format of the id is <messageContextType_messageId>.
	 * @param messageContextType the message contex type
	 * @param messageId the messageId
	 * @return the action id
	 */
	public static String getId(MessageContextType messageContextType, int messageId) {
		// For example, a type named NAME and message 42 give NAME_42; MediaActionInitiator splits
		// on the underscore to reverse this.
		return messageContextType.name() + "_" + messageId;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// A null intent can arrive when the system restarts a START_STICKY service; it is ignored.
		if(intent != null) {
			
			RequestType requestType = null;
			
			try {
				// A missing requestType gives -1, an out-of-range index, which is caught below and
				// logged with a null type.
				requestType = RequestType.values()[intent.getIntExtra("requestType", -1)];
				
				switch(requestType) {
				case Start:
				{
					break;
				}
				case InitiateMessagePost:
				{
					ContentValues messagePostParamsValues = (ContentValues) intent.getParcelableExtra("messagePostParams");
					
					// type holds a MediaType ordinal; when it is absent the factory is called with
					// null.
					Integer mediaType = messagePostParamsValues.getAsInteger("type");
					
					MessagePostParams messagePostParams = MessagePostParamsFactory.getMessagePostParams(mediaType != null ? MediaInfo.MediaType.values()[mediaType] : null);
					
					messagePostParams.setFromContentValues(messagePostParamsValues);
					
					messagePostParams.setContext(getBaseContext());
					
					try {
						// The PreprocessStart local broadcast carries the first param as the main
						// key; a failure to send it does not stop the post.
						Intent preprocessIntent = MessageStateEventReceiver.getIntent(messagePostParams.getMessageContextType(), MessageStateEventReceiver.StateEventType.PreprocessStart);
						
						preprocessIntent.putExtra(MessageStateEventReceiver.StateEventTypeParams.MainKeyId.name(), messagePostParams.getParams()[0]);
						
						LocalBroadcastManager.getInstance(messagePostParams.getContext()).sendBroadcast(preprocessIntent);
					}
					catch(Exception ex) {
						Log.e("MediaInfo", "Could not send PreprocessStart event", ex);
					}
					
					Runnable messagePostInitiator = MessagePostInitiatorFactory.getMessagePostInitiator(messagePostParams);
					
					// File-based media go to their own pool; both pools have two threads.
					if(!messagePostParams.getMediaType().isBasedOnFile()) {
						postInitiatorService.execute(messagePostInitiator);
					}
					else {
						fileBasedPostInitiatorService.execute(messagePostInitiator);
					}
					
					break;
				}
				case PostMessage:
				{
					// Each kind passes its own lock and collections to the shared static helpers
					// below.
					initiateAction(intent, postLock, postQ, unfinishedPostIds, "postMessage");
					
					break;
				}
				case OnPostComplete:
				{
					onActionComplete(intent, postLock, currentActivePostIds, unfinishedPostIds, "postMessage");
					
					break;
				}
				case InitiateUpload:
				{
					initiateAction(intent, uploadLock, uploadQ, unfinishedUploadIds, "upload");
					
					break;
				}
				case OnUploadComplete:
				{
					onActionComplete(intent, uploadLock, currentActiveUploadIds, unfinishedUploadIds, "upload");
					
					break;
				}
				case InitiateDownload:
				{
					initiateAction(intent, downloadLock, downloadQ, unfinishedDownloadIds, "download");
					
					break;
				}
				case OnDownloadComplete:
				{
					onActionComplete(intent, downloadLock, currentActiveDownloadIds, unfinishedDownloadIds, "download");
					
					break;
				}
				case ConnectivityStateChange:
				{
					// A missing extra keeps the current value.
					isConnected = intent.getBooleanExtra("isConnected", isConnected);
					
					notifyConnectivityWaiters();
					
					break;
				}
				}
			}
			catch(Exception ex) {
				Log.e("MediaInfo", "Could not handle requestType: " + requestType, ex);
			}
		}
		
		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}
	
	/**
	 * Monitors the incoming action ids and queues them.
	 * @param intent the intent
	 * @param actionLock the lock to be used
	 * @param actionQ the queue that holds the actions
	 * @param unfinishedActionIds the queue that holds the unfinished actions
	 * @param action the action
	 */
	private static void initiateAction(Intent intent, Object actionLock, LinkedList<String> actionQ, HashSet<String> unfinishedActionIds, String action) {
		// A missing messageType gives index -1 and throws; a missing count gives zero and queues
		// nothing.
		MessageContextType messageContextType = MessageContextType.values()[intent.getIntExtra("messageType", -1)];
		int msgIdCount = intent.getIntExtra("messageIdCount", 0);
		
		for(int i = 0; i < msgIdCount; i++) {
			int msgIdToAction = intent.getIntExtra("messageId_" + i, -1);
			
			// -1 is the default for an absent numbered extra, so that entry is skipped.
			if(msgIdToAction != -1) {
				boolean status = false;
				boolean duplicate = false;
				
				String actionId = getId(messageContextType, msgIdToAction);
				
				synchronized(actionLock) {
					// An id already unfinished, whether queued or active, is not queued again; for
					// example, requesting NAME_4 twice before it completes queues it once and logs
					// a prevented duplicate.
					if(!unfinishedActionIds.contains(actionId)) {
						status = actionQ.add(actionId);
						
						if(status) {
							unfinishedActionIds.add(actionId);
							// Wakes the worker waiting on this lock so it can take the new id.
							actionLock.notifyAll();
						}
					}
					else {
						duplicate = true;
					}
				}
				
				if(duplicate) {
					Log.i("MediaInfo", "Prevented duplicate " + action + " of media. actionId: " + actionId);
				}
				else if(status) {
					Log.i("MediaInfo", "Enqueued new " + action + " of media. actionId: " + actionId);
				}
			}
		}
	}
	
	/**
	 * Monitors and registers complete events.
	 * @param intent the intent
	 * @param actionLock the lock to be used
	 * @param currentActiveActionIds the active actions queue
	 * @param unfinishedActionIds the unfinished action queue
	 * @param action the action
	 */
	private static void onActionComplete(Intent intent, Object actionLock, HashSet<String> currentActiveActionIds, HashSet<String> unfinishedActionIds, String action) {
		String actionId = intent.getStringExtra("messageId");
		boolean status;
		
		synchronized(actionLock) {
			// Only an id that is currently active is completed; a completion for an unknown or
			// already finished id changes nothing and logs nothing.
			status = currentActiveActionIds.remove(actionId);
			
			if(status) {
				unfinishedActionIds.remove(actionId);
				// Freeing a slot can let a worker blocked on the active limit take the next queued
				// id.
				actionLock.notifyAll();
			}
		}
		
		if(status) {
			Log.i("MediaInfo", "Completed " + action + " of media. actionId: " + actionId);
		}
	}
	
}

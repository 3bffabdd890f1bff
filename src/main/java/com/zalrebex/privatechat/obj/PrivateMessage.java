/*
 * Represents one chat message as a ContentValues map plus two cached media views, and exposes it
 * to media code through MessageExtractor. The constructors fill different key sets: a local draft
 * (text, room, status, client date), a server copy, or a server copy that also carries a client id
 * and status. Status decides the media path. A message whose status is not SUCCESS is read as a
 * client-format media message, and a SUCCESS one as a server-format one; each is parsed lazily
 * from the text JSON and then cached. copyClientInfo carries the client-side keys and the parsed
 * client media onto another copy of the message.
 */
package com.zalrebex.privatechat.obj;

import android.content.ContentValues;
import android.util.Log;

import com.zalrebex.media.message.MediaMessage;
import com.zalrebex.media.utils.MediaUtils;
import com.zalrebex.message.MessageExtractor;

import org.json.JSONObject;

public final class PrivateMessage implements MessageExtractor
{
  public static final String DEFAULT_MESSAGE_TYPE = MediaUtils.MessageType.TEXT.getType();
	public static final String MEDIA_MESSAGE_TYPE = MediaUtils.MessageType.MEDIA.getType();
  private MediaMessage clientMediaMessage;
  private MediaMessage serverMediaMessage;
	  
	/**
	 * Backing store for every field: the getters read keys from it and the setters write into it
	 * directly.
	 */
	private ContentValues cv;
	
	public PrivateMessage(ContentValues cv) {
		this.cv = new ContentValues();
		// A null argument leaves an empty map. Otherwise the caller's map itself is kept, so later
		// setters also change that map.
		if(cv!=null){
		 this.cv = cv;
		}
	}
	public PrivateMessage(String text,String roomId,String status,long clientCreateDate){
		cv = new ContentValues();
		cv.put( "text" , text );
		cv.put( "roomId" , roomId );
		cv.put( "clientCreateDate" , clientCreateDate );
		cv.put( "status" , status );
	}
	public PrivateMessage(String id, String text, String fromPhone,
			String roomId, long createDate, long clientCreateDate,String initiator,String type) {
		
		cv = new ContentValues();
		
		cv.put( "_id" , id );
  		cv.put( "text" , text );
  		cv.put( "fromPhone" , fromPhone );
  		cv.put( "roomId" , roomId );
  		cv.put( "createDate" , createDate );
  		cv.put( "clientCreateDate" , clientCreateDate );
  		cv.put( "initiator" , initiator );
  		cv.put( "type" , type );
		
	}

  public PrivateMessage( String id, String ClientId, String status, String text, String fromPhone,
          String roomId, long createDate, long clientCreateDate,String initiator,String type) {
		
		cv = new ContentValues();
		
		cv.put( "_id" , id );
  		cv.put( "text" , text );
  		cv.put( "fromPhone" , fromPhone );
  		cv.put( "roomId" , roomId );
  		cv.put( "createDate" , createDate );
  		cv.put( "clientCreateDate" , clientCreateDate );
  		cv.put( "clientId" , ClientId );
  		cv.put( "status" , status );
  		cv.put( "initiator" , initiator );
  		cv.put( "type" , type );
		
	}
	
	/**
	 * True only for the text and media type strings. The comparison is exact, unlike
	 * isMediaMessage, and a null type gives false.
	 */
	public static boolean isMediaOrTextMessage(String msgType) {
	  return (DEFAULT_MESSAGE_TYPE.equals(msgType) || MEDIA_MESSAGE_TYPE.equals(msgType));
	}
	
	public final String getStatus(){
		return cv.getAsString( "status" );	
	}
	 public final void setStatus(String status){
			 cv.put("status" , status);  
	 }
	 	
	public final int getClientId(){
		// Unboxes the stored value, so clientId must have been set before this is called.
		return cv.getAsInteger( "clientId" );	
	}
	 public final void setClientId(int clientId){
			 cv.put("clientId" , clientId);  
	 }
	 
	public final int getRetryCount(){
		return cv.getAsInteger( "retryCount" );	
	}
	public final void setRetryCount(int retryCount){
			cv.put("retryCount" , retryCount);  
	}
	
	public final String getServerId(){
		return cv.getAsString( "_id" );	
	}
	
	 public final void setServerId(String id){
			 cv.put("_id" , id );  
	 }
	 
	@Override
	public final String getMessageText(){
		return cv.getAsString( "text" );	
	}
	 public final void setText(String text){
		 cv.put( "text" , text ); 
	 }
	 
	 public final String getType(){
			return cv.getAsString( "type" );	
		}
		 public final void setType(String messageType){
			 cv.put( "type" , messageType ); 
		 }
	 public final String getFromPhone(){
			return cv.getAsString( "fromPhone" );	
		}
		 public final void setFromPhone(String from){
			 cv.put( "fromPhone" , from ); 
		 }
		  
	public final String getGroupId(){
			return cv.getAsString( "roomId" );	
		}
	
	public final long getServerDate(){
		return cv.getAsLong( "createDate");
	}
	public final void setServeDate(long sender){
		 cv.put( "createDate", sender ); 
	}
	 
	public final long getClientDate(){
			return cv.getAsLong( "clientCreateDate");
	}
	 
	
	public final String getInitiator(){
		  return cv.getAsString("initiator");
	  }
	
	public final boolean isDelivered(){
		// A missing key reads as not delivered, and any positive stored value counts as delivered.
		return cv.containsKey("deliveryStatus") && 
				cv.getAsInteger("deliveryStatus") > 0;
		
	}
	
	public final void setDelivered(boolean b){
		if(b)
			 cv.put("deliveryStatus", 1); 
		else
			 cv.put("deliveryStatus", 0); 
	}
	public final boolean isAckd(){
		return cv.containsKey("ackd") && 
				cv.getAsInteger("ackd") > 0;
		
	}
	public final void setAckd(boolean b){
		if(b)
			 cv.put("ackd", 1); 
		else
			 cv.put("ackd", 0); 
	}
	public final ContentValues getContent(){
		return cv;
	}
	public final void setContent(ContentValues content){
		if(content!=null){
			// A null content is ignored and the current map is kept.
			cv = content;
		}
	}

	/**
	 * prevMessage must hold a clientId, since getClientId unboxes it. The parsed client media
	 * object is shared by reference, not copied.
	 */
	public final void copyClientInfo(PrivateMessage prevMessage){
	  cv.put("clientId", prevMessage.getClientId());
	  cv.put("status", prevMessage.getStatus());
	  cv.put("clientCreateDate", prevMessage.getClientDate());
    this.clientMediaMessage = prevMessage.clientMediaMessage;
	}
	
	public final boolean isSentByMe(String myPhone){
		String from = getFromPhone();
		return from.equals(myPhone);
	}
    @Override
    public final boolean isSuccessful() {
      return "SUCCESS".equals(getStatus());
    }
    @Override
    public final int getMessageId() {
      return getClientId();
    }
    @Override
    public final String getMessageGroupId() {
      return getGroupId();
    }
    @Override
    public final MediaUtils.MessageContextType getMessageContextType() {
      return MediaUtils.MessageContextType.ROOM;
    }
    @Override
    public final boolean isMediaMessage() {
      return MEDIA_MESSAGE_TYPE.equalsIgnoreCase(getType());
    }
    @Override
    public final boolean isMediaMessageInClientFormat() {
      // Anything not marked SUCCESS, including a null status, is treated as still being in client
      // format.
      return !isSuccessful();
    }
    @Override
    public final MediaMessage getClientMediaMessage(boolean getCurrentState) {
      // When getCurrentState is true, the cached value is returned as it is, possibly null,
      // without parsing. A non-null cache is also returned at once.
      if (getCurrentState || (clientMediaMessage != null)) {return clientMediaMessage;}
      
      // Status is compared ignoring case here, whereas isSuccessful compares it exactly.
      if (isMediaMessage() && !"SUCCESS".equalsIgnoreCase(getStatus())) {
        try {
          MediaMessage cmm = new MediaMessage(false);
          cmm.fromJSON(new JSONObject(getMessageText()));
          clientMediaMessage = cmm;
        }
        catch(Exception e) {
          // On bad JSON the cache stays null, so the next call with getCurrentState false tries to
          // parse again.
          Log.e("PrivateMessage", "Could not get as client media message: " + getClientId(), e);
        }
      }
      
      return clientMediaMessage;
    }
    @Override
    public final MediaMessage getServerMediaMessage(boolean getCurrentState) {
      if (getCurrentState || (serverMediaMessage != null)) {return serverMediaMessage;}
      
      // Mirrors the client path: only media messages whose status is SUCCESS parse the text as
      // server-format JSON.
      if (isMediaMessage() && "SUCCESS".equalsIgnoreCase(getStatus())) {
        try {
          MediaMessage smm = new MediaMessage(true);
          smm.fromJSON(new JSONObject(getMessageText()));
          serverMediaMessage = smm;
        }
        catch(Exception e) {
          Log.e("PrivateMessage", "Could not get as server media message: " + getClientId(), e);
        }
      }
      
      return serverMediaMessage;
    }
    }

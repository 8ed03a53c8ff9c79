/*
 * Calls a set of PHP endpoints under one base URL with HTTP GET and maps their JSON replies onto
 * FriendData, PlazaData, PageData and DetailData objects, or onto a single rm string. Each public
 * method builds its own DefaultHttpClient and sends one request built from its arguments. It
 * parses the body only on status 200 and shuts the client's connection manager down in a finally
 * block, so no connection state survives between calls. Transport and parse failures are logged
 * rather than thrown: the list methods then return null, the page methods null or a partly filled
 * page, and the set methods an empty string. Every call blocks the calling thread until the reply
 * has been read.
 */
package cn.jaltatia.unity.android.yk;

import android.app.Activity;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlatformMod {
	
	/**
	 * friendList, plazaList and detailList each hold the result of the latest call of the method
	 * that fills them. That method sets its field to null first, so a failed call never hands back
	 * the previous call's list.
	 */
	private ArrayList<FriendData> friendList;
	private ArrayList<PlazaData> plazaList;
	private ArrayList<PageData> pageList;
	private ArrayList<DetailData> detailList;
    public Activity parent = null;
    
    /**
     * Copies each map entry into a new JSONObject, casting both key and value to String, so a map
     * holding any non-String value fails with ClassCastException. An empty map gives an empty
     * object.
     */
    private static JSONObject getJsonObjectFromMap(Map params) throws JSONException {     
        JSONObject jsonObj = new JSONObject();
        
        Iterator iter = params.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            
            Object key = entry.getKey();
            String val = (String) entry.getValue();
            jsonObj.put((String)key, val);
            
        }
        return jsonObj;  
    } 
	
	/**
	 * Base for every endpoint: the yk.server system property, or the built-in host when it is
	 * unset, followed by "/api/" appended as is, so the property value needs no trailing slash.
	 * For example, getFriendData("7") requests <base>/api/frdpage.php?mid=7.
	 */
	private String ServerUrl = System.getProperty("yk.server", "http://www.appserver.example") + "/api/";
	//FrdPage
	public ArrayList<FriendData> getFriendData(String id)
	{
		// Reset before the request so that every early exit below (non-200 status, missing body,
		// network error) returns null.
		friendList = null;
		
		// A fresh client for this call only; the finally block shuts it down, and that block also
		// runs for the early return on a missing entity.
		DefaultHttpClient mHttpClient = new DefaultHttpClient(); 
    	
    	HttpGet request = new HttpGet(ServerUrl + "frdpage.php?mid=" + id);
    	
    	try {  
    		// Blocks the calling thread until the server replies.
    		HttpResponse response = mHttpClient.execute(request);
    		// Any status other than 200 skips parsing and leaves friendList null.
    		if(response.getStatusLine().getStatusCode()==200)
    		{
    			HttpEntity entity = response.getEntity();
    			if(entity==null) return friendList;
    			// Reads the whole body into memory as one string before any parsing starts.
    			String info = EntityUtils.toString(entity);	

    			// Created before parsing, so a reply of [] yields an empty list rather than null:
    			// empty means no entries, null means the call failed.
    			friendList = new ArrayList<FriendData>();
    			try {
					JSONArray jsonArray = new JSONArray(info);
					for(int n=0; n<jsonArray.length(); n++)
					{
						FriendData friendData = new FriendData();
						// getJSONObject and each getString below throw JSONException when an
						// element is not an object or lacks one of the eleven keys, so one
						// incomplete element discards the whole list.
						JSONObject jsonObject = jsonArray.getJSONObject(n);
						
						friendData.comit  = jsonObject.getString("vmcomtimes");
						friendData.cool   = jsonObject.getString("vmcooltimes");
						friendData.fans   = jsonObject.getString("fannum");
						friendData.id     = jsonObject.getString("list_mid");
						friendData.nick   = jsonObject.getString("list_mnick");
						friendData.pic    = jsonObject.getString("list_mpic");
						friendData.share  = jsonObject.getString("share");
						friendData.time   = jsonObject.getString("ctime");	
						friendData.vid    = jsonObject.getString("vmid");
						friendData.vimage = jsonObject.getString("vmview");
						friendData.vlocate= jsonObject.getString("vmlocate");
						
						friendList.add(friendData);
					}
					
				} catch (JSONException e) {
					Log.e("JSONException", e.getMessage());
					e.printStackTrace();
					// a reply that does not read whole gives no list, as a failed request does
					friendList = null;
				}
			}
		}
		catch (ClientProtocolException e) {
			// ClientProtocolException is a subclass of IOException, so its clause must come before
			// the IOException one. Both clauses only log, and the result stays null.
			Log.e("ClientProtocolException", e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("IOException", e.getMessage());
			e.printStackTrace();
		} finally {
			// Releases the client's connections whether the call succeeded, failed or returned
			// early.
			mHttpClient.getConnectionManager().shutdown();
		}
		return friendList;
	}
	//Plaza
	public ArrayList<PlazaData> getPlazaData(String id, String type)
	{
		// Same flow as getFriendData: null on any failure, and an empty list for an empty array.
		plazaList = null;
		
		DefaultHttpClient mHttpClient = new DefaultHttpClient(); 
		// The type argument is sent as type2 while type is fixed at 1; getDetailData uses the same
		// script with type=2.
		HttpGet request = new HttpGet(ServerUrl + "square.php?mid=" + id + "&type=1&type2=" + type);
		
		try {  
    		HttpResponse response = mHttpClient.execute(request);
    		if(response.getStatusLine().getStatusCode()==200)
    		{
    			HttpEntity entity = response.getEntity();
    			if(entity==null) return plazaList;
    			String info = EntityUtils.toString(entity);	

    			plazaList = new ArrayList<PlazaData>();
    			try {
					JSONArray jsonArray = new JSONArray(info);
					for(int n=0; n<jsonArray.length(); n++)
					{
						PlazaData plazaData = new PlazaData();
						JSONObject jsonObject = jsonArray.getJSONObject(n);
						
						plazaData.cool    = jsonObject.getString("cools");
						plazaData.id      = jsonObject.getString("mid");
						plazaData.nick    = jsonObject.getString("mnick");
						plazaData.pic     = jsonObject.getString("mpic");
						plazaData.vid     = jsonObject.getString("vmid");
						plazaData.vimage  = jsonObject.getString("vmview");
						plazaData.vlocate = jsonObject.getString("vmlocate");
						plazaData.vmdes   = jsonObject.getString("vmdes");
						// vmcover reads the vmecover2 key, while the detail entries elsewhere read
						// vmecover1.
						plazaData.vmcover = jsonObject.getString("vmecover2");
						plazaData.vmetid  = jsonObject.getString("vmetid");
						plazaData.name    = jsonObject.getString("mname");
						
						plazaList.add(plazaData);
					}
					
				} catch (JSONException e) {
					Log.e("JSONException", e.getMessage());
					e.printStackTrace();
					// a reply that does not read whole gives no list, as a failed request does
					plazaList = null;
				}
			}
		}
		catch (ClientProtocolException e) {
			Log.e("ClientProtocolException", e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("IOException", e.getMessage());
			e.printStackTrace();
		} finally {
			mHttpClient.getConnectionManager().shutdown();
		}
		return plazaList;
	}
	//Focus
	public String setFocus(String id, String fid)
	{
		// The empty string is returned for every failure: non-200 status, no body, network error,
		// or a reply that is not a JSON object with an rm key.
		String rm = "";
		
		DefaultHttpClient mHttpClient = new DefaultHttpClient(); 
		// fid is sent as focus_mid, and the reply's rm field is the whole result.
		HttpGet request = new HttpGet(ServerUrl + "mmfocus.php?mid=" + id + "&focus_mid=" + fid);
		
		try {  
    		HttpResponse response = mHttpClient.execute(request);
    		if(response.getStatusLine().getStatusCode()==200)
    		{
    			HttpEntity entity = response.getEntity();
    			if(entity==null) return rm;
    			
    			String info = EntityUtils.toString(entity);
    			
    			try {
    				JSONObject object = new JSONObject(info);
    				rm = object.getString("rm");
    			} catch (JSONException e) {
					Log.e("JSONException", e.getMessage());
					e.printStackTrace();
				}   
			}
		}
		catch (ClientProtocolException e) {
			Log.e("ClientProtocolException", e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("IOException", e.getMessage());
			e.printStackTrace();
		} finally {
			mHttpClient.getConnectionManager().shutdown();
		}
		return rm;
	}
	//Otherpage
	public PageData getOtherPageData(String id, String type, String vid)
	{
		// Stays null only when no 200 reply with a body arrives; once a body has been read, a
		// PageData is always returned.
		PageData pageData = null;
		
		DefaultHttpClient mHttpClient = new DefaultHttpClient(); 
		HttpGet request = new HttpGet(ServerUrl + "otherpage.php?mid=" + id + "&type=" + type + "&mid2=" + vid);
		
		try {  
    		HttpResponse response = mHttpClient.execute(request);
    		if(response.getStatusLine().getStatusCode()==200)
    		{
    			HttpEntity entity = response.getEntity();
    			if(entity==null) return pageData;
    			
    			String info = EntityUtils.toString(entity);	

    			// Created before parsing with an empty detailList. A JSONException partway through
    			// therefore leaves a page holding the fields read so far and any entries added
    			// before the failure.
    			pageData = new PageData();
    			pageData.detailList = new ArrayList<DetailData>();
    			try {
    				JSONObject pageObject = new JSONObject(info);
    				// Header fields are read first, so a missing header key stops parsing before
    				// any list entry is added.
    				pageData.rm    = pageObject.getString("rm");
    				pageData.nick  = pageObject.getString("mnick");
    				pageData.sex   = pageObject.getString("msex");
    				pageData.pic   = pageObject.getString("mpic");
    				pageData.focus = pageObject.getString("focusnum");
    				pageData.fans  = pageObject.getString("fannum");
    				pageData.videos= pageObject.getString("vdnum");
    				
    				// type must be non-null and is also sent to the server. It picks the array to
    				// read: "1" reads vmetvd, "2" reads focus, "3" reads fans, and any other value
    				// fills only the header fields.
    				if(type.equals("1"))
    				{
    					JSONArray jsonArray = pageObject.getJSONArray("vmetvd");
    					for(int n=0; n<jsonArray.length(); n++)
    					{
    						DetailData detailData = new DetailData();
    						JSONObject jsonObject = jsonArray.getJSONObject(n);
    						
    						detailData.comit     = jsonObject.getString("vmcomtimes");
    						detailData.cool      = jsonObject.getString("vmcooltimes");
    						// For this array the entry id is the video id (vmid); the other two
    						// arrays put a member id in the same field.
    						detailData.id        = jsonObject.getString("vmid");
    						detailData.share     = jsonObject.getString("share");
    						detailData.time      = jsonObject.getString("ctime");		
    						detailData.vmdes     = jsonObject.getString("vmdes");
    						detailData.vimage    = jsonObject.getString("vmview");
    						detailData.vlocate   = jsonObject.getString("vmlocate");
    						detailData.vmecover1 = jsonObject.getString("vmecover1");
    					
    						pageData.detailList.add(detailData);
    					}
    				}
    				else if(type.equals("2"))
    				{
    					JSONArray jsonArray = pageObject.getJSONArray("focus");
    					for(int n=0; n<jsonArray.length(); n++)
    					{
    						DetailData detailData = new DetailData();
    						JSONObject jsonObject = jsonArray.getJSONObject(n);
    						
    						detailData.id       = jsonObject.getString("list_mid");
    						detailData.nick     = jsonObject.getString("list_mnick");
    						detailData.pic    = jsonObject.getString("list_mpic");
    						// hyfocus takes the server's list_rm value for each listed member.
    						detailData.hyfocus = jsonObject.getString("list_rm");
    					
    						pageData.detailList.add(detailData);
    					}
    				}
    				else if(type.equals("3"))
    				{
    					JSONArray jsonArray = pageObject.getJSONArray("fans");
    					for(int n=0; n<jsonArray.length(); n++)
    					{
    						DetailData detailData = new DetailData();
    						JSONObject jsonObject = jsonArray.getJSONObject(n);
    						
    						detailData.id        = jsonObject.getString("list_mid");
    						detailData.nick     = jsonObject.getString("list_mnick");
    						detailData.pic    = jsonObject.getString("list_mpic");
    						detailData.hyfocus = jsonObject.getString("list_rm");

    						pageData.detailList.add(detailData);
    					}
    				}
				} catch (JSONException e) {
					Log.e("JSONException", e.getMessage());
					e.printStackTrace();
				}   
			}
		}
		catch (ClientProtocolException e) {
			Log.e("ClientProtocolException", e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("IOException", e.getMessage());
			e.printStackTrace();
		} finally {
			mHttpClient.getConnectionManager().shutdown();
		}
		return pageData;
	}
	//mypage
	public PageData getMyPageData(String id, String type)
	{
		// Follows getOtherPageData, but the header and lists are read only when rm equals "11".
		// Any other rm returns a PageData with an empty detailList and none of the fields set
		// here, and rm itself is never stored on the page.
		PageData pageData = null;
		
		DefaultHttpClient mHttpClient = new DefaultHttpClient(); 
		HttpGet request = new HttpGet(ServerUrl + "mypage.php?mid=" + id + "&type=" + type);
		
		try {  
    		HttpResponse response = mHttpClient.execute(request);
    		if(response.getStatusLine().getStatusCode()==200)
    		{
    			HttpEntity entity = response.getEntity();
    			if(entity==null) return pageData;
    			
    			String info = EntityUtils.toString(entity);	

    			pageData = new PageData();
    			pageData.detailList = new ArrayList<DetailData>();
    			try {
    				// A reply lacking rm throws at the check below, leaving the page with its
    				// empty list and no fields set.
    				JSONObject pageObject = new JSONObject(info);
    				
    				//rm，11正常
    				if( pageObject.getString("rm").equals("11") )
    				{
	    				pageData.nick  = pageObject.getString("mnick");
	    				pageData.sex   = pageObject.getString("msex");
	    				pageData.pic   = pageObject.getString("mpic");
	    				pageData.focus = pageObject.getString("focusnum");
	    				pageData.fans  = pageObject.getString("fannum");
	    				pageData.videos= pageObject.getString("vdnum");
	    				
	    				if(type.equals("1"))
	    				{
	    					JSONArray jsonArray = pageObject.getJSONArray("vmetvd");
	    					for(int n=0; n<jsonArray.length(); n++)
	    					{
	    						DetailData detailData = new DetailData();
	    						JSONObject jsonObject = jsonArray.getJSONObject(n);
	    						
	    						detailData.comit     = jsonObject.getString("vmcomtimes");
	    						detailData.cool      = jsonObject.getString("vmcooltimes");
	    						detailData.id        = jsonObject.getString("vmid");
	    						detailData.share     = jsonObject.getString("share");
	    						detailData.time      = jsonObject.getString("ctime");		
	    						detailData.vmdes     = jsonObject.getString("vmdes");
	    						detailData.vimage    = jsonObject.getString("vmview");
	    						detailData.vlocate   = jsonObject.getString("vmlocate");
	    						detailData.vmecover1 = jsonObject.getString("vmecover1");
	    					
	    						pageData.detailList.add(detailData);
	    					}
	    				}
	    				else if(type.equals("2"))
	    				{
	    					JSONArray jsonArray = pageObject.getJSONArray("focus");
	    					for(int n=0; n<jsonArray.length(); n++)
	    					{
	    						DetailData detailData = new DetailData();
	    						JSONObject jsonObject = jsonArray.getJSONObject(n);
	    						
	    						detailData.id        = jsonObject.getString("list_mid");
	    						detailData.nick      = jsonObject.getString("list_mnick");
	    						detailData.pic       = jsonObject.getString("list_mpic");
	    						// Entries of this focus list get hyfocus fixed to "2" instead of a
	    						// value from the reply, unlike the fans list below, which reads
	    						// list_rm.
	    						detailData.hyfocus   = "2";
	    						
	    						pageData.detailList.add(detailData);
	    					}
	    				}
	    				else if(type.equals("3"))
	    				{
	    					JSONArray jsonArray = pageObject.getJSONArray("fans");
	    					for(int n=0; n<jsonArray.length(); n++)
	    					{
	    						DetailData detailData = new DetailData();
	    						JSONObject jsonObject = jsonArray.getJSONObject(n);
	    						
	    						detailData.id        = jsonObject.getString("list_mid");
	    						detailData.nick      = jsonObject.getString("list_mnick");
	    						detailData.pic       = jsonObject.getString("list_mpic");
	    						detailData.hyfocus   = jsonObject.getString("list_rm");

	    						pageData.detailList.add(detailData);
	    					}
	    				}
    				}
				} catch (JSONException e) {
					Log.e("JSONException", e.getMessage());
					e.printStackTrace();
				}   
			}
		}
		catch (ClientProtocolException e) {
			Log.e("ClientProtocolException", e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("IOException", e.getMessage());
			e.printStackTrace();
		} finally {
			mHttpClient.getConnectionManager().shutdown();
		}
		return pageData;
	}
	//detail
	public ArrayList<DetailData> getDetailData(String id, String vmid)
	{
		// Same failure rules as the other list methods: null for any failed request or unreadable
		// reply.
		detailList = null;
		
		DefaultHttpClient mHttpClient = new DefaultHttpClient(); 
		// square.php with type=2 answers with one JSON object rather than an array, so no loop
		// follows.
		HttpGet request = new HttpGet(ServerUrl + "square.php?mid=" + id + "&type=2&vmid=" + vmid);
		
		try {  
    		HttpResponse response = mHttpClient.execute(request);
    		if(response.getStatusLine().getStatusCode()==200)
    		{
    			HttpEntity entity = response.getEntity();
    			if(entity==null) return detailList;
    			String info = EntityUtils.toString(entity);	

    			// On success the list always holds exactly one entry.
    			detailList = new ArrayList<DetailData>();
    			try {
						DetailData detailData = new DetailData();
						JSONObject jsonObject = new JSONObject(info);
						
						detailData.comit     = jsonObject.getString("vmcomtimes");
						detailData.cool      = jsonObject.getString("vmcooltimes");
						detailData.hyfocus   = jsonObject.getString("hyfocus");
						// Member fields come from vm_-prefixed keys and the time from vmctime,
						// unlike the keys read by the list endpoints.
						detailData.id        = jsonObject.getString("vm_mid");
						detailData.nick      = jsonObject.getString("vm_mnick");
						detailData.pic       = jsonObject.getString("vm_mpic");
						detailData.share     = jsonObject.getString("share");
						detailData.time      = jsonObject.getString("vmctime");		
						detailData.vmdes     = jsonObject.getString("vmdes");
						detailData.vimage    = jsonObject.getString("vmview");
						detailData.vlocate   = jsonObject.getString("vmlocate");
						detailData.vmecover1 = jsonObject.getString("vmecover1");
						
						detailList.add(detailData);
					
				} catch (JSONException e) {
					Log.e("JSONException", e.getMessage());
					e.printStackTrace();
					// a reply that does not read whole gives no list, as a failed request does
					detailList = null;
				}
			}
		}
		catch (ClientProtocolException e) {
			Log.e("ClientProtocolException", e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("IOException", e.getMessage());
			e.printStackTrace();
		} finally {
			mHttpClient.getConnectionManager().shutdown();
		}
		return detailList;
	}
	/**
	 * Sends fid as the vmid of the item to delete and returns the reply's rm, or an empty string
	 * on any failure, as setFocus does.
	 */
	public String setDel(String id, String fid)
	{
		String rm = "";
		
		DefaultHttpClient mHttpClient = new DefaultHttpClient(); 
		HttpGet request = new HttpGet(ServerUrl + "delvm.php?mid=" + id + "&vmid=" + fid);
		
		try {  
    		HttpResponse response = mHttpClient.execute(request);
    		if(response.getStatusLine().getStatusCode()==200)
    		{
    			HttpEntity entity = response.getEntity();
    			if(entity==null) return rm;
    			
    			String info = EntityUtils.toString(entity);
    			
    			try {
    				JSONObject object = new JSONObject(info);
    				rm = object.getString("rm");
    			} catch (JSONException e) {
					Log.e("JSONException", e.getMessage());
					e.printStackTrace();
				}   
			}
		}
		catch (ClientProtocolException e) {
			Log.e("ClientProtocolException", e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("IOException", e.getMessage());
			e.printStackTrace();
		} finally {
			mHttpClient.getConnectionManager().shutdown();
		}
		return rm;
	}
	/**
	 * Same request and reply handling as setDel, but against mmvcool.php, with fid again sent as
	 * vmid.
	 */
	public String setCool(String id, String fid)
	{
		String rm = "";
		
		DefaultHttpClient mHttpClient = new DefaultHttpClient(); 
		HttpGet request = new HttpGet(ServerUrl + "mmvcool.php?mid=" + id + "&vmid=" + fid);
		
		try {  
    		HttpResponse response = mHttpClient.execute(request);
    		if(response.getStatusLine().getStatusCode()==200)
    		{
    			HttpEntity entity = response.getEntity();
    			if(entity==null) return rm;
    			
    			String info = EntityUtils.toString(entity);
    			
    			try {
    				JSONObject object = new JSONObject(info);
    				// A reply without rm throws here, and the empty string set at the start is
    				// returned.
    				rm = object.getString("rm");
    			} catch (JSONException e) {
					Log.e("JSONException", e.getMessage());
					e.printStackTrace();
				}   
			}
		}
		catch (ClientProtocolException e) {
			Log.e("ClientProtocolException", e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("IOException", e.getMessage());
			e.printStackTrace();
		} finally {
			mHttpClient.getConnectionManager().shutdown();
		}
		return rm;
	}
}

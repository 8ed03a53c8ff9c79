/*
 * Uploads a video file, a snapshot image and JSON metadata as one multipart POST, off the UI
 * thread. doInBackground runs uploadFile, which sets the result and share fields from the JSON
 * reply. onPostExecute then passes both to the callback on the UI thread. Callers must set
 * callback before execute to learn the outcome, and they judge success by result, because the
 * boolean from uploadFile is dropped.
 */
package cn.jaltatia.unity.android.yk;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadAsync extends AsyncTask<String, Void, Void>
{
	public Activity parent;
	private boolean downloadFail = true;
	private String tags;//标签
	private String vmdes;//上传文件的描述
	public String upLoadServerUri ="http://www.videoapp.example/app/upload/mm/vmt/";//上传文件的服务器路径
	private File pic;
	private File video;
	private String id;
	
	private String vmetid;
	
	private Context context;
	private String basePath;
	private String returnCode;
	
	
	/**
	 * Set from the reply's rm and share fields; when no 200 reply arrives, both keep whatever they
	 * held before.
	 */
	public String result;
	public String share;
	public MyCallback callback;
	private String errMsg;
	
	public UploadAsync(File _video,File _pic,String _vmdes,String _id,String _vmetid)
	{
		vmdes = _vmdes;
		pic = _pic;
		video = _video;
		id = _id;
		vmetid = _vmetid;
	}
    @Override
    protected void onPreExecute()
    {
    	super.onPreExecute();    
    }

    /**
     * Arguments passed to execute are ignored; the values given to the constructor are uploaded.
     */
    @Override
    protected Void doInBackground(String... params)
    {
    	try 
    	{
			uploadFile(video,pic,id,vmdes,vmetid);
		} 
    	catch (IOException e) 
        {
			e.printStackTrace();
		}
       return null;
    }

    /**
     * Runs on the UI thread after doInBackground, and reports nothing when callback is null.
     */
    @Override
    protected void onPostExecute(Void result) 
    {
    	if (null != this.callback)
    	{
    		this.callback.callbackCall(this.result,share);
    	}
    }
  
	private String transFileName(String orgName)
	{
		return orgName.toLowerCase();
	}
	
	/**
	 * Returns true for any 200 reply, even one with no body, and false for another status or an
	 * I/O error.
	 */
	public boolean uploadFile(File video,File pic,String id,String vmdes,String vmetid) throws IOException 
	{
	  DefaultHttpClient mHttpClient = new DefaultHttpClient();
	  //HttpPost请求
	  HttpPost request = new HttpPost(System.getProperty("yk.server", "http://www.videoapp.example") + "/app/api/vmet2.php");
	        
	  MultipartEntity mpEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
	       
	  //填充json对象
	  JSONObject obj = new JSONObject();
	  try
	  {
			obj.put("mid",id);
			obj.put("type","4");
			obj.put("vmdes",vmdes);//视频描述
			obj.put("vmetid",vmetid);
		} 
	    catch (JSONException e) 
	    {
			e.printStackTrace();
		}
	 	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("jsonInput",obj.toString()));
		
		ContentBody body = new FileBody(video);
		mpEntity.addPart("vmlocate", body);
		
		// The snapshot is always sent as snap.jpg with type image/jpeg, whatever the local file is
		// called.
		ContentBody picbody = new FileBody(pic,"snap.jpg","image/jpeg","UTF-8");
		mpEntity.addPart("vmview", picbody);

		try 
		{
			// The same metadata JSON goes as a UTF-8 text part named jsonInput beside the two file
			// parts.
			mpEntity.addPart("jsonInput",new StringBody(obj.toString(),Charset.forName("UTF-8")));
		} 
		catch (UnsupportedEncodingException e1) 
		{
			e1.printStackTrace();
		}

		request.setEntity(mpEntity);
		    try
		    {
			       HttpResponse response = mHttpClient.execute(request);

				   int res = response.getStatusLine().getStatusCode();
		           if (res == 200)
		           {
		        	   HttpEntity entity = response.getEntity();
		        	   if (entity != null)
		        	   {
		        		   String info = EntityUtils.toString(entity);
		        		   try
		        		   {
		        			   // If rm or share is missing, a JSONException is thrown and result
		        			   // becomes "10", even when rm was already read; share then keeps its
		        			   // earlier value.
		        			   JSONObject jsonObject = new JSONObject(info);
		        			   result = jsonObject.getString("rm");
		        			   share = jsonObject.getString("share");
		        		   } 
		        		   catch (JSONException e) 
						   {
							   Log.e("JSONException",e.getMessage());
							   e.printStackTrace();
							   result = "10";
		        		   }
		        	   }
		        	   return true;
		           }
		      }
		      catch (ClientProtocolException e) 
		      {
		        Log.e("ClientProtocolException",e.getMessage());
		        e.printStackTrace();
		      }
		      catch (IOException ioException)
		      {
		         Log.e("IOException",ioException.getMessage());
		         ioException.printStackTrace();
		      }
		      finally
		      {
		         // The client is shut down on every path, including the return true above.
		         mHttpClient.getConnectionManager().shutdown();
		      }
		      return false;
	}
	
    /**
     * Called with result null when no parsable reply ever set it, so implementations must handle a
     * null result and share.
     */
    public interface MyCallback
    {
        public void callbackCall(String result,String share);
    }	
}

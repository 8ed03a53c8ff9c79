/*
 * Uploads a picture file together with an id, nick name and sex to a server endpoint as one
 * multipart POST, off the UI thread. The constructor stores the four values, doInBackground passes
 * them to uploadFile, and onPostExecute hands the shared result field to the callback on the UI
 * thread. The endpoint base is read from the "yk.server" system property, with a built-in default.
 * Set callback before calling execute, or the outcome is only left in result.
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

public class UploadHead extends AsyncTask<String, Void, Void> {
	private String tags;
	private Context context;
	private String basePath;
	private File video;
	private String returnCode;
	public Activity parent;
	private boolean downloadFail = true;
	private String errMsg;
	public String result;
	public String share;

	public interface MyCallback {
		void callbackCall(String result);
	}

	/**
	 * Called from onPostExecute with result; while this is null, nothing is told that the upload
	 * has finished.
	 */
	public MyCallback callback;
	public String upLoadServerUri = "http://upload.app.example/upload/mm/vmt/";

	private File pic;
	private String id;
	private String nick;
	private String sex;

	/**
	 * doInBackground reads these fields and ignores its varargs, so any strings passed to execute
	 * have no effect.
	 */
	public UploadHead(File pic, String id, String nick, String sex) {
		this.pic = pic;
		this.id = id;
		this.nick = nick;
		this.sex = sex;

	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(String... arg0) {
		try {
			uploadFile(this.pic, this.id, this.nick, this.sex);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;

	}

	@Override
	protected void onPostExecute(final Void unused) {
		// result is still null here when the request failed or the status was not 200.
		if (callback != null) {
			callback.callbackCall(this.result);
		}
	}

	private String transFileName(String orgName) {
		return orgName.toLowerCase();
	}

	/**
	 * Returns true only when the server answers with HTTP 200; every other status or exception
	 * returns false and leaves result untouched.
	 */
	public boolean uploadFile(File pic, String id, String mnic, String msex)
			throws IOException {
		DefaultHttpClient mHttpClient = new DefaultHttpClient();
		HttpPost request = new HttpPost(
				System.getProperty("yk.server", "http://upload.app.example") + "/api/myedit.php");
		
		MultipartEntity mpEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE); // 文件传输
		JSONObject obj = new JSONObject();
		try {
			obj.put("mid", id);
			obj.put("mnick", mnic);
			obj.put("msex", msex);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs
				.add(new BasicNameValuePair("jsonInput", obj.toString()));

		// The file goes out under part name mpic with the fixed name pic.jpg and type image/jpeg,
		// whatever the file is really called.
		ContentBody picbody = new FileBody(pic, "pic.jpg", "image/jpeg",
				"UTF-8");

		mpEntity.addPart("mpic", picbody);

		try {
			// The same JSON text is also sent as the UTF-8 text part jsonInput.
			mpEntity.addPart("jsonInput", new StringBody(obj.toString(), Charset
					.forName("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		request.setEntity(mpEntity); // 这里会自动为请求头的Content-Type设置值

		HttpResponse response;

		try {
			response = mHttpClient.execute(request);
			int res = response.getStatusLine().getStatusCode();
			if (res == 200) {
				// SUCCESS
				HttpEntity resEntity = response.getEntity();
				if (resEntity != null) {
					String info = EntityUtils.toString(resEntity);
					try {
						JSONObject jsonObject = new JSONObject(info);
						// result takes the rm string of the reply, so a body {"rm":"0"} gives "0";
						// a body that is not JSON or has no rm gives "10".
						result = jsonObject.getString("rm");
					} catch (JSONException e) {
						Log.e("JSONException", e.getMessage());
						e.printStackTrace();

						result = "10";
					}

				}

				// A 200 with no entity still returns true, with result unchanged.
				return true;
			}
		} catch (ClientProtocolException e) {
			Log.e("ClientProtocolException", e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("IOException", e.getMessage());
			e.printStackTrace();
		} finally {
			// Runs on every path, including the early return true, so the client's connections are
			// always released.
			mHttpClient.getConnectionManager().shutdown();
		}
		return false;
	}

}
